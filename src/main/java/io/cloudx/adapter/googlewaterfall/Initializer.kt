/*
 * Checks the host app's manifest meta-data for a Google application ID or the ad-manager flag,
 * then initializes MobileAds and, inside its completion callback, builds a GooglePrefetchWorker
 * over the provisioned waterfall placements. The worker gets a loader factory keyed on each
 * placement's format. The running worker is kept in WorkerHolder. A process lifecycle observer
 * pauses the worker's loaders when the app goes to the background and resumes them when it returns
 * to the foreground. Each initialize call first tears down any observer and worker left by an
 * earlier call, so only one set is active at a time.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlewaterfall.prefetch.AdViewLoader
import io.cloudx.adapter.googlewaterfall.prefetch.FullscreenLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GoogleAdSource
import io.cloudx.adapter.googlewaterfall.prefetch.NativeLoader
import io.cloudx.adapter.googlewaterfall.prefetch.adSource
import io.cloudx.adapter.googlewaterfall.prefetch.appOpenLoadCallback
import io.cloudx.adapter.googlewaterfall.prefetch.rewardedLoadCallback
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Wires `MobileAds.initialize`, then starts [GooglePrefetchWorker] for the
 * provisioned waterfall placements.
 *
 * The loader factory receives a [PlacementConfig]:
 * - Banner / Mrec: `AdViewLoader` around an ad view built by [buildAdView].
 * - Interstitial: `FullscreenLoader` loading through `source.loadInterstitial`.
 * - Rewarded: `FullscreenLoader` loading through `RewardedAd.load`.
 * - Native: `NativeLoader`.
 * - App-open: `FullscreenLoader` loading through `AppOpenAd.load`.
 */
internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Manifest meta-data keys read in initialize; either one is enough to pass the configuration
     * check.
     */
    private const val APP_ID_META_KEY = "com.google.android.gms.ads.APPLICATION_ID"
    private const val AD_MANAGER_APP_META_KEY = "com.google.android.gms.ads.AD_MANAGER_APP"

    /**
     * Observer currently handed to ProcessLifecycleOwner, or null. It is volatile because it is
     * written on the calling thread while the add or remove it drives may be posted to the main
     * thread.
     */
    @Volatile private var lifecycleObserver: DefaultLifecycleObserver? = null

    override fun initialize(params: CloudXAdapterInitParams) {
        val context: Context = params.context
        val logger = params.logger
        val listener = params.listener
        val serverExtras = params.serverExtras

        // A failed package lookup becomes null rather than throwing, so it ends in the
        // configuration failure below instead of escaping initialize.
        val metaData: Bundle? = runCatching {
            context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).metaData
        }.getOrNull()

        val applicationId: String? = metaData?.getString(APP_ID_META_KEY)
        // An absent flag reads as false.
        val isAdManagerApp = metaData?.getBoolean(AD_MANAGER_APP_META_KEY, false) ?: false

        // Passes when the ID is non-blank or the flag is true. For example, an ID of "   " with no
        // flag fails here, before MobileAds is touched.
        if (applicationId.isNullOrBlank() && !isAdManagerApp) {
            logger.e(
                "Google APPLICATION_ID (or AD_MANAGER_APP flag) missing from publisher manifest. " +
                    "See https://developers.google.com/admob/android/quick-start"
            )
            val error = CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(
                "APPLICATION_ID or AD_MANAGER_APP missing from manifest",
            )
            listener.onInitializationFailed(error)
            return
        }

        // Teardown happens before MobileAds.initialize, so from here until the callback runs there
        // is no worker and no observer.
        unwireProcessLifecycle()
        WorkerHolder.get()?.let { existing ->
            logger.w("Existing GooglePrefetchWorker found; shutting down before re-init")
            existing.shutdown()
            WorkerHolder.set(null)
        }

        try {
            // Everything in this lambda runs only after MobileAds reports completion, so no loader
            // is created before the SDK is ready.
            MobileAds.initialize(context) {
                logger.d("MobileAds.initialize complete (${MobileAds.getVersion()})")

                val googlePlacements = serverExtras.getGoogleWaterfallPlacements()
                // With no placements, initialization still reports success, but no worker is
                // started and no lifecycle observer is registered.
                if (googlePlacements.isEmpty()) {
                    logger.d("No googleWaterfallPlacements provisioned; adapter idle")
                    listener.onInitialized()
                    return@initialize
                }

                logger.d("Starting GooglePrefetchWorker with ${googlePlacements.size} placements")

                // SupervisorJob keeps one failed child coroutine from cancelling the rest.
                // Main.immediate runs the work without redispatch when it is already on the main
                // thread.
                val workerScope = CoroutineScope(
                    SupervisorJob() + Dispatchers.Main.immediate
                )
                val worker = GooglePrefetchWorker(
                    placements = googlePlacements,
                    logger = logger,
                    scope = workerScope,
                    loaderFactory = { cfg ->
                        val source = cfg.adSource()
                        when (cfg.format) {
                            PlacementFormat.Banner, PlacementFormat.Mrec -> AdViewLoader(
                                buildAdView(context, cfg, source),
                                logger,
                                source::request,
                            )
                            PlacementFormat.Interstitial -> FullscreenLoader<InterstitialAd>(
                                context,
                                cfg.adUnitId,
                                logger,
                                source::request,
                            ) { c, id, _, done -> source.loadInterstitial(c, id, done) }
                            PlacementFormat.Rewarded -> FullscreenLoader<RewardedAd>(
                                context,
                                cfg.adUnitId,
                                logger,
                                source::request,
                            ) { c, id, req, done -> RewardedAd.load(c, id, req, rewardedLoadCallback(done)) }
                            PlacementFormat.Native -> NativeLoader(
                                context,
                                cfg.adUnitId,
                                logger,
                                source::request,
                            )
                            PlacementFormat.AppOpen -> FullscreenLoader<AppOpenAd>(
                                context,
                                cfg.adUnitId,
                                logger,
                                source::request,
                            ) { c, id, req, done -> AppOpenAd.load(c, id, req, appOpenLoadCallback(done)) }
                        }
                    },
                )

                // The worker is stored before start so WorkerHolder.get() can reach it. The
                // observer is wired only after start, so the first onStart acts on a started
                // worker.
                WorkerHolder.set(worker)
                worker.start()
                wireProcessLifecycle(worker)

                listener.onInitialized()
            }
        } catch (e: Throwable) {
            logger.e("MobileAds.initialize threw", e)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    e.message ?: "MobileAds.initialize failed",
                )
            )
        }
    }

    /**
     * Removes any earlier observer first, so at most one observer drives a worker. The field is
     * set right away, but addObserver may be posted, because lifecycle observers are added on the
     * main thread.
     */
    private fun wireProcessLifecycle(worker: GooglePrefetchWorker) {
        unwireProcessLifecycle()
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                worker.resumeAll()
            }

            override fun onStop(owner: LifecycleOwner) {
                worker.pauseAll()
            }
        }
        lifecycleObserver = observer
        runOnMain {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    private fun unwireProcessLifecycle() {
        // The field is read and cleared before posting, so a repeated call finds null and returns.
        // A failure while removing the observer is swallowed.
        val observer = lifecycleObserver ?: return
        lifecycleObserver = null
        runOnMain {
            runCatching {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            }
        }
    }

    /**
     * Off the main thread the block is posted to the main Looper, which runs posts in order. An
     * unwire followed by a wire therefore removes the old observer before adding the new one.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }

    /**
     * Only Banner and Mrec map to a size. Any other format throws IllegalStateException through
     * error(); the factory calls this only for those two.
     */
    private fun buildAdView(context: Context, cfg: PlacementConfig, source: GoogleAdSource): BaseAdView {
        val adView: BaseAdView = source.bannerView(context)
        adView.adUnitId = cfg.adUnitId
        adView.setAdSize(
            when (cfg.format) {
                PlacementFormat.Banner -> AdSize.BANNER
                PlacementFormat.Mrec -> AdSize.MEDIUM_RECTANGLE
                PlacementFormat.Interstitial,
                PlacementFormat.Rewarded,
                PlacementFormat.Native,
                PlacementFormat.AppOpen -> error("buildAdView called for non-AdView format ${cfg.format}")
            }
        )
        return adView
    }
}
