/*
 * Starts the Moloco SDK. It rejects a missing app key and answers at once when Moloco reports
 * itself initialized. Otherwise it initializes with the application context and the CloudX
 * mediation info, and passes the result to the listener.
 */
package io.cloudx.adapter.moloco

import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitParams
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

/** Initializes the Moloco SDK with the app key of the init data (`app_key`). */
internal object Initializer : CloudXAdapterInitializer() {

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val appKey = params.serverExtras.getString("app_key")
        // Checked before the initialized test, so a missing key fails even when Moloco is already
        // running.
        if (appKey.isNullOrEmpty()) {
            params.logger.e("Moloco app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco app key is null or empty")
            )
            return
        }

        if (Moloco.isInitialized()) {
            listener.onInitialized()
            return
        }

        Moloco.initialize(MolocoInitParams(params.context.applicationContext, appKey, molocoMediationInfo)) { status ->
            if (status.initialization == Initialization.SUCCESS) {
                listener.onInitialized()
            } else {
                params.logger.e("Moloco SDK failed to initialize: ${status.description}")
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError("[Moloco] ${status.description}")
                )
            }
        }
    }
}
