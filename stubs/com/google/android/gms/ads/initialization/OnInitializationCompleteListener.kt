// Stand-in for Google Mobile Ads' initialization listener, which no registry serves.
package com.google.android.gms.ads.initialization

/**
 * Takes no InitializationStatus, unlike the SDK's callback.
 */
fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
