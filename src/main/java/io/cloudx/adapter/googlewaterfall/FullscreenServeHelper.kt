/*
 * Serves fullscreen ads from the prefetch worker's cache. load() reads ad_unit_id from the server
 * extras, requires it to be non-blank, equal to adm and provisioned in a running worker, then
 * calls the supplied acquire function, stores a hit in ad and reports every outcome through emit.
 * Impressions go through an ImpressionLatch on a scope built from the given dispatcher.
 * scheduleFallback arms an empty impression after the grace period, while onImpressionPaid emits a
 * valued one when the latch's win() allows it. releaseSpentAd and destroy both clear ad, and
 * destroy also cancels the scope.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import com.google.android.gms.ads.AdValue
import io.cloudx.adapter.googlecommon.ImpressionLatch
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Common serve logic for cached fullscreen ad paths.
 * Validates `adm` ↔ `serverExtras.ad_unit_id` match, acquires from worker,
 * exposes `load()` / `isAdReady()` / ILRD machinery.
 */
internal class FullscreenServeHelper<T : Any>(
    private val adm: String,
    private val serverExtras: Bundle,
    private val logger: CloudXLogger,
    private val acquire: (String) -> T?,
    private val emit: FullscreenEmit,
    private val fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope the latch
     * uses.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val impressionLatch = ImpressionLatch(scope, fallbackGraceMs)

    /**
     * Set only on a cache hit or through setAdForTest, and cleared by releaseSpentAd and destroy;
     * isAdReady is just a null check on it.
     */
    var ad: T? = null
        private set

    fun load() {
        val adUnitId = getAdUnitId(serverExtras)

        if (adUnitId.isNullOrBlank()) {
            emit.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Google Ads ad_unit_id is null or empty")
            )
            return
        }

        // This is exact string equality, so adm "abc" against ad_unit_id "abc " fails here even
        // though it passed the blank check.
        if (adm != adUnitId) {
            logger.w("Fullscreen.load adm/serverExtras mismatch: adm=$adm ad_unit_id=$adUnitId")
            emit.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bid adm $adm does not match server ad_unit_id $adUnitId"
                )
            )
            return
        }

        val worker = WorkerHolder.get()
        if (worker == null) {
            logger.w("Fullscreen.load called but no GooglePrefetchWorker running")
            emit.onError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("GooglePrefetchWorker not running"))
            return
        }
        // Checked before acquire so that an unknown unit reports invalid server extras rather than
        // no fill.
        if (!worker.hasAdUnit(adUnitId)) {
            logger.w("Fullscreen.load unknown ad_unit_id=$adUnitId (not provisioned)")
            emit.onError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "ad_unit_id $adUnitId not provisioned for prefetch"
                )
            )
            return
        }

        val cached = acquire(adUnitId)
        if (cached == null) {
            logger.d("Fullscreen cache miss for $adUnitId")
            emit.onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No cached fill for $adUnitId"))
            return
        }
        logger.d("Fullscreen cache HIT for $adUnitId")
        // Assigned before onLoaded, so a listener that checks isAdReady inside that callback sees
        // true.
        ad = cached
        emit.onLoaded()
    }

    val isAdReady: Boolean get() = ad != null

    fun scheduleFallbackImpression() {
        impressionLatch.scheduleFallback {
            // Verify ILRD is enabled on the AdMob account.
            logger.w(
                "ILRD OnPaidEvent did not fire within ${fallbackGraceMs}ms; " +
                        "emitting fallback impression. Verify ILRD is enabled on the AdMob account."
            )
            emit.onImpression(Bundle.EMPTY)
        }
    }

    fun onImpressionPaid(adValue: AdValue) {
        // When win() returns false, this paid event emits nothing and leaves the latch untouched.
        if (!impressionLatch.win()) {
            return
        }
        impressionLatch.cancel()
        emit.onImpression(
            Bundle().apply {
                putLong("valueMicros", adValue.valueMicros)
                putString("currencyCode", adValue.currencyCode)
                putInt("precisionType", adValue.precisionType)
                // Reports adm, which load has required to equal ad_unit_id.
                putString("adUnitId", adm)
            }
        )
    }

    fun releaseSpentAd(cancelFallback: Boolean) {
        // With cancelFallback false, a fallback that is already scheduled stays armed and can
        // still emit.
        if (cancelFallback) impressionLatch.cancel()
        ad = null
    }

    fun destroy() {
        impressionLatch.cancel()
        ad = null
        scope.cancel()
    }

    internal fun setAdForTest(value: T) {
        ad = value
    }
}
