// Stand-in for the Mintegral SDK's initialization (com.mbridge.msdk), which no registry serves: the SDK object
// that takes the app id and key and initializes, always successfully, answering on the main thread.
package com.mbridge.msdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.out.SDKInitStatusListener

class MBridgeSDK internal constructor() {
    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> = mapOf("appId" to appId, "appKey" to appKey)

    fun init(configuration: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        // This stub ignores the configuration and never calls onInitFail, unlike Mintegral.
        Handler(Looper.getMainLooper()).post { listener.onInitSuccess() }
    }
}
