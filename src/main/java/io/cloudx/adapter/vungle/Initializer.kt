/*
 * Starts the Vungle SDK. It rejects a missing app id and answers at once when Vungle reports
 * itself initialized. Otherwise it initializes with the application context and reports success or
 * failure to the listener.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Initializes the Vungle SDK with the app id of the init data (`app_id`). */
internal object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val appId = params.serverExtras.getString("app_id")
        // Checked before the initialized test, so a missing id fails even when Vungle is already
        // running.
        if (appId.isNullOrEmpty()) {
            params.logger.e("Vungle app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle app ID is null or empty")
            )
            return
        }

        if (VungleAds.isInitialized()) {
            listener.onInitialized()
            return
        }

        VungleAds.init(params.context.applicationContext, appId, object : InitializationListener {
            override fun onSuccess() = listener.onInitialized()

            override fun onError(vungleError: VungleError) {
                params.logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage}")
                // The failure carries both Vungle's error code and its message.
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Vungle] ${vungleError.code}: ${vungleError.errorMessage}")
                )
            }
        })
    }
}
