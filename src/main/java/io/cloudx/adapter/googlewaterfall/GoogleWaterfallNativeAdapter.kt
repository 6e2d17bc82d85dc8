/*
 * Serves a native ad from a prefetch cache rather than requesting one when load is called. load
 * checks that the bid adm equals the ad_unit_id in server extras and that a running prefetch
 * worker knows that unit. It then takes one cached GwNativeAd and reports it wrapped as
 * GoogleWaterfallCloudXNativeAd. Impression reporting is split between the ad's impression hook
 * and Google's paid-event listener through ImpressionLatch, so a revenue-bearing impression wins
 * and a bare one is emitted only after the grace period.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle

import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal class GoogleWaterfallNativeAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXNativeAdAdapter() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope; the latch's
     * fallback timers run here.
     */
    private val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Built on this scope, so cancelling the scope in destroy also stops any pending fallback.
     */
    private val impressionLatch: ImpressionLatch = ImpressionLatch(scope, fallbackGraceMs)
    /**
     * Set only on a cache hit and kept so destroy can release the Google ad; otherwise stays null.
     */
    private var wrapper: GwNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val adUnitId = getAdUnitId(serverExtras)
        if (adUnitId.isNullOrBlank()) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Google Ads ad_unit_id is null or empty"
                )
            )
            return
        }
        // Each failed check reports exactly one error and returns before any cache entry is
        // consumed; for example, adm "a" with ad_unit_id "b" stops here.
        if (adm != adUnitId) {
            logger.w("Native.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId"
                )
            )
            return
        }
        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("Native.load called but no GooglePrefetchWorker running")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running")
            )
            return
        }
        // An unprovisioned unit is reported as bad server extras, while a provisioned unit with an
        // empty cache becomes a no-fill below.
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("Native.load unknown ad_unit_id=$adUnitId (not provisioned)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch"
                )
            )
            return
        }
        // A null result means no cached ad of this type was available for the unit.
        val ad = worker.acquireForLoad(adUnitId, GwNativeAd::class.java)
        if (ad == null) {
            logger.d("Native cache miss for $adUnitId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId")
            )
            return
        }
        logger.d("Native cache HIT for $adUnitId")
        wrapper = ad

        // On impression, schedule a revenue-less fallback unless the paid event arrives first.
        ad.onImpression = {
            impressionLatch.scheduleFallback {
                logger.w(
                    "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                        "emitting fallback impression. Verify ILRD is enabled on the AdMob account."
                )
                // An empty bundle marks an impression without revenue data.
                listener?.onAdImpression(Bundle.EMPTY)
            }
        }
        ad.onClick = { listener?.onAdClicked() }
        // Only the first caller to win the latch reports, and cancel stops the scheduled fallback,
        // so a paid event gives one impression carrying revenue instead of two.
        ad.ad.setOnPaidEventListener { adValue ->
            if (impressionLatch.win()) {
                impressionLatch.cancel()
                val rev = Bundle().apply {
                    putLong("valueMicros", adValue.valueMicros)
                    putString("currencyCode", adValue.currencyCode)
                    putInt("precisionType", adValue.precisionType)
                    // adm equals the ad unit id here, since the earlier mismatch check returned
                    // otherwise.
                    putString("adUnitId", adm)
                }
                listener?.onAdImpression(rev)
            }
        }
        // Reported only after all hooks are attached, so an impression right after loading is not
        // lost.
        listener?.onNativeAdLoaded(GoogleWaterfallCloudXNativeAd(ad.ad, logger))
    }

    /**
     * The listener is nulled last, so any late Google callback after destroy does nothing.
     */
    override fun destroy() {
        impressionLatch.cancel()
        scope.cancel()
        wrapper?.ad?.destroy()
        wrapper = null
        listener = null
    }
}
