/*
 * Starts the Unity Ads SDK once per process and reports the result to each caller's listener. Two
 * atomic flags guard entry. If a start has already finished, the call reports success at once. If
 * a start is still underway, a concurrent call fails at once instead of waiting. The caller that
 * gets through passes the game ID from server extras and CloudX mediation info to
 * UnityAds.initialize. Its callback always clears the in-progress flag but sets the done flag only
 * on success, so a failed start can be retried.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import java.util.concurrent.atomic.AtomicBoolean

internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Becomes true only in the success branch of the SDK callback; once it is true, later calls go
     * straight to onInitialized.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Claimed with compareAndSet so only one caller gets past the guard. Every exit after the
     * claim resets it to false; otherwise every later call would be rejected as in progress.
     */
    private val initializing = AtomicBoolean(false)

    /** The CloudX SDK version the last initialize call gave, which banners name in their mediation info. */
    @Volatile
    var sdkVersion: String = ""
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        // Stored before any early return, so even a call that finds the SDK already started, or
        // still starting, updates the version.
        sdkVersion = params.sdkVersion
        val listener = params.listener
        val logger = params.logger
        val serverExtras = params.serverExtras
        val testMode = params.testMode

        if (initialized.get()) {
            logger.d("Unity Ads SDK already initialized")
            listener.onInitialized()
            return
        }

        if (!initializing.compareAndSet(false, true)) {
            logger.d("Unity Ads SDK initialization already in progress")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Unity Ads SDK initialization already in progress"
                )
            )
            return
        }

        val gameId = serverExtras.getUnityAdsGameId()

        // A missing or empty ID releases the in-progress claim before failing, so a call with
        // corrected extras can try again.
        if (gameId.isNullOrEmpty()) {
            initializing.set(false)
            logger.e("Unity Ads game ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads game ID is null or empty"
                )
            )
            return
        }

        logger.d("Initializing Unity Ads SDK with game id: $gameId")

        val mediationInfo = MediationInfo(
            /* name = */ "cloudx",
            /* version = */ params.sdkVersion,
            /* adapterVersion = */ "4.19.0.1",
        )

        val initConfig = InitializationConfiguration.Builder(gameId)
            .withTestMode(testMode)
            .withMediationInfo(mediationInfo)
            .build()

        UnityAds.initialize(initConfig) { error ->
            if (error == null) {
                logger.d("Unity Ads SDK v${UnityAds.getVersion()} initialized successfully")
                initialized.set(true)
                initializing.set(false)
                listener.onInitialized()
            } else {
                val errorMessage = error.message
                logger.e("Unity Ads SDK failed to initialize: $errorMessage")
                initialized.set(false)
                initializing.set(false)
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        errorMessage
                    )
                )
            }
        }
    }
}
