/*
 * Starts the Mintegral SDK once per process. It checks the keys first and answers at once when an
 * earlier init succeeded. Otherwise it calls the SDK init and reports the outcome to the listener.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Initializes the Mintegral SDK with the app id and key of the init data (`app_id`, `app_key`). */
internal object Initializer : CloudXAdapterInitializer() {

    @Volatile
    var isInitialized = false
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val appId = params.serverExtras.getString("app_id")
        val appKey = params.serverExtras.getString("app_key")
        // The keys are checked even when the SDK is already up, so missing extras always fail.
        if (appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            params.logger.e("Mintegral app ID or app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral app ID or app key is null or empty")
            )
            return
        }

        if (isInitialized) {
            listener.onInitialized()
            return
        }

        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // The application context is passed on. A failure leaves isInitialized false, so a later
        // initialize tries again.
        sdk.init(sdk.getMBConfigurationMap(appId, appKey), params.context.applicationContext, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                isInitialized = true
                listener.onInitialized()
            }

            override fun onInitFail(errorMsg: String?) {
                params.logger.e("Mintegral SDK failed to initialize: $errorMsg")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Mintegral] $errorMsg")
                )
            }
        })
    }
}
