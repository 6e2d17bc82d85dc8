/*
 * Serves a BaseAdView from the prefetch worker's cache. load() applies the same checks as the
 * fullscreen path: a non-blank ad_unit_id that equals adm, a running worker, and a provisioned
 * unit. It then requests a BaseAdView through acquireForLoad, and a miss reports no fill. On a hit
 * the view is detached from any parent, stored, given serve listeners and handed to onAdLoaded.
 * Those listeners map Google's click, open and close callbacks to clicked, expanded and collapsed.
 * The impression callback arms the latch fallback, and the paid-event callback emits a valued
 * impression when the latch's win() allows it.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.OnPaidEventListener
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Cached `BaseAdView` adapter. [load] reads `serverExtras.ad_unit_id`,
 * validates it against the bid `adm` and the worker's ad-unit-id set, then
 * fetches a warm `BaseAdView` instance from
 * [io.cloudx.adapter.googlecommon.GooglePrefetchWorker]'s in-memory cache.
 *
 * `destroy()` releases the served view's resources but does not refill the
 * cache.
 */
class GoogleWaterfallAdViewAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val fallbackGraceMs: Long = 250L,
) : CloudXAdViewAdapter() {

    /**
     * A SupervisorJob scope so that one failed child coroutine does not cancel the latch's other
     * work; destroy cancels it.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /**
     * Held only so that destroy can release the view that was handed out.
     */
    private var servedAdView: BaseAdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = getAdUnitId(serverExtras)
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Google Ads ad_unit_id is null or empty")
            )
            return
        }
        // Enforce adm == serverExtras.ad_unit_id; this check catches accidental divergence.
        if (adm != adUnitId) {
            logger.w("AdViewAdapter.load adm/serverExtras mismatch: adm=$adm serverExtras.ad_unit_id=$adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId"
                )
            )
            return
        }

        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("AdViewAdapter.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running")
            )
            return
        }
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("AdViewAdapter.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch"
                )
            )
            return
        }

        // Passing BaseAdView::class.java types the result, and null means nothing is cached for
        // this unit, which is reported as no fill.
        val baseAdView = worker.acquireForLoad(adUnitId, BaseAdView::class.java)
        if (baseAdView == null) {
            logger.d("AdViewAdapter cache miss for $adUnitId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId"))
            return
        }
        logger.d("AdViewAdapter cache HIT for $adUnitId")

        // Detach the prefetched ad from its current parent so the SDK's
        // placement container can attach it for show.
        (baseAdView.parent as? ViewGroup)?.removeView(baseAdView)

        // Stored and wired before onAdLoaded, so callbacks fired once the container attaches the
        // view already reach this adapter.
        servedAdView = baseAdView
        installServeListeners(baseAdView)
        listener?.onAdLoaded(baseAdView, Bundle.EMPTY)
    }

    private fun installServeListeners(view: BaseAdView) {
        // Assigning here replaces any AdListener the view carried while it sat in the cache.
        view.adListener = object : AdListener() {
            override fun onAdClicked() {
                listener?.onAdClicked()
            }

            override fun onAdOpened() {
                listener?.onAdExpanded()
            }

            override fun onAdClosed() {
                listener?.onAdCollapsed()
            }

            // Google's impression callback does not report directly; it only arms a fallback that
            // fires if no paid event wins within fallbackGraceMs.
            override fun onAdImpression() {
                // Emit a fallback impression if the paid event does not arrive in time.
                impressionLatch.scheduleFallback {
                    logger.w(
                        "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; emitting fallback impression. Verify ILRD is enabled on the AdMob account."
                    )
                    listener?.onAdImpression(Bundle.EMPTY)
                }
            }
        }
        // The paid event carries the value. If win() returns false it is dropped; otherwise the
        // pending fallback is cancelled and a bundle with micros, currency, precision and adm is
        // emitted.
        view.onPaidEventListener = OnPaidEventListener { adValue ->
            if (!impressionLatch.win()) return@OnPaidEventListener
            impressionLatch.cancel()
            listener?.onAdImpression(
                Bundle().apply {
                    putLong("valueMicros", adValue.valueMicros)
                    putString("currencyCode", adValue.currencyCode)
                    putInt("precisionType", adValue.precisionType)
                    putString("adUnitId", adm)
                }
            )
        }
    }

    /**
     * The latch and scope are cancelled first so that a pending fallback cannot fire after
     * teardown.
     */
    override fun destroy() {
        impressionLatch.cancel()
        scope.cancel()
        // Destroys the served view only; per the class comment, nothing is put back into the
        // cache.
        servedAdView?.destroy()
        servedAdView = null
        // Clearing the listener turns every later listener?. call from still-attached Google
        // callbacks into a no-op.
        listener = null
    }
}
