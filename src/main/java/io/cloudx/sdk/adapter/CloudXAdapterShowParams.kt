/*
 * Gives a full-screen show call the activity to present the ad from.
 */
package io.cloudx.sdk.adapter

import android.app.Activity

/**
 * What a full-screen adapter's `show` receives.
 */
interface CloudXAdapterShowParams {
    val activity: Activity
}
