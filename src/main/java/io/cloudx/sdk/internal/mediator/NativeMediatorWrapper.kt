/*
 * Adapts a partner native-ad mediator to the NativeWrapper contract. load installs a fresh
 * listener on the mediator and then starts a partner load; the listener's loaded or failed
 * callback settles that load at most once. Later partner callbacks for impression, click, expiry
 * and revenue go to the lifecycle tracker and are published as NativeWrapperEvent values on the
 * event flow. The destroyed flag, isPartnerExpired and the loaded-ad fields are written by partner
 * callbacks and by destroy while other threads read them, so they are atomic or volatile. destroy
 * may be called at any time; callbacks that arrive after it are dropped or turned into a load
 * failure.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.ads.nativead.NativeWrapperEvent
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXNativeAdMediator
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Native mediator wrapper.
 *
 * Lifecycle is owned by the wrapper; the partner SDK ([CloudXNativeAdMediator]) is used:
 *  - in [load] to start a load;
 *  - in [destroy] to detach our listener and release partner-side resources.
 */
internal class NativeMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXNativeAdMediator,
    private val tracker: MediatorAdLifecycleTracker,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService,
) : NativeWrapper {
    private val logger = CXLogger.forAdUnit("NativeMediatorWrapper", cloudXAdUnitId)
    /**
     * Passed to destroyMediatorOnce and to runMediatorLoad, and read by the listener's guards, so
     * every path sees the same destroyed state.
     */
    private val destroyed = AtomicBoolean(false)

    override val deadline: BidDeadline? = null

    /**
     * A subscriber that arrives late still receives up to the 16 most recent events, for example
     * the NativeAdLoaded emitted before anyone collected.
     */
    private val _event =
        MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    override val event: SharedFlow<NativeWrapperEvent> = _event

    /**
     * Holds the most recent load failure and is written only when load returns a Failure.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Set in onAdLoaded and cleared by destroy, so toAd attaches the native ad only while the
     * wrapper still holds it.
     */
    @Volatile override var loadedNativeAd: CloudXNativeAd? = null
        private set

    @Volatile override var isPartnerExpired: Boolean = false
        private set

    @Volatile override var loadedAtUptimeMs: Long = 0L
        private set

    /**
     * Captured at load time so trackDestroyed can report the loaded ad's data; it stays null if no
     * load succeeded.
     */
    @Volatile private var loadedData: MediatorAdLifecycleData? = null
    override val isDestroyed: Boolean get() = destroyed.get()
    override val didFireImpression: Boolean get() = tracker.didFireImpression

    override var adQualityRevoker: ((String) -> Unit)? = null
    override var adQualityRequest: CloudXAdQualityRequest? = null

    /**
     * The listener is installed before mediator.load so that a callback fired during or right
     * after the load call has a receiver.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> =
        runMediatorLoad(
            { destroyed.get() },
            { mediator.loadThreadRequirement },
        ) { onSuccess, onFailure ->
            mediator.setListener(createListener(onSuccess, onFailure))
            // When floorRevenuePerImpressionUsd is null, no floor is passed; otherwise the value
            // is wrapped in CloudXMediatorFloor.
            mediator.load(
                MediatorParamsFactory.createNativeLoadParams(
                    params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                    placement,
                    customData,
                )
            )
        }.also { result ->
            if (result is CXResult.Failure) {
                // Each failed result, including one produced by the destroyed-after-load path, is
                // stored here and reported to the tracker.
                _lastErrorEvent.value = result.error
                tracker.trackLoadError(result.error)
            }
        }

    override fun destroy() {
        val sdk = mediator
        // The listener is detached before the partner destroy call, so partner callbacks fired
        // during teardown no longer reach this wrapper.
        destroyMediatorOnce(
            destroyed,
            logger,
            { sdk.setListener(null) },
            { sdk.destroy() },
        )
        // The partner SDK already released partner-side resources via the destroy() call
        // above; drop our retained native ad so the wrapper does not extend its lifetime.
        loadedNativeAd = null
        // Disable public emissions and revenue from now on.
        isPartnerExpired = true
        // Drop the slot reservation.
        tracker.releaseSelection()
    }

    /**
     * If no ad has loaded, loadedData is null and the tracker receives null.
     */
    override fun trackDestroyed(reason: String) = tracker.trackDestroyed(reason, loadedData)

    private fun createListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) = object : CloudXNativeAdMediatorListener {
        /**
         * Ensures exactly one terminal settle (success or failure) reaches the wrapper;
         * duplicate load callbacks from a misbehaving partner are ignored.
         */
        private val settled = AtomicBoolean(false)

        override fun onAdLoaded(
            nativeAd: CloudXNativeAd,
            adInfo: CloudXMediatorAdInfo,
            extras: Bundle
        ) {
            if (!settled.compareAndSet(false, true)) return
            // The load is settled as a failure rather than left pending, and nothing from the late
            // ad is stored or emitted.
            if (destroyed.get()) {
                onFailure(CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError("Mediator wrapper destroyed"))
                return
            }
            // State is stored before the emit and onSuccess calls, so toAd already sees
            // loadedNativeAd and consumers observe a loaded wrapper.
            loadedNativeAd = nativeAd
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            loadedData = adInfo.toLifecycleData(placement = placement, customData = customData)
            // A missing or blank mediationAuctionId extra is passed as null.
            tracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf(String::isNotBlank))
            val ad = toAd(adInfo)
            emit(NativeWrapperEvent.NativeAdLoaded(ad))
            onSuccess(ad)
        }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            // First-settle wins; subsequent callbacks for the same load are duplicates from a
            // misbehaving partner and must not settle the load twice.
            if (!settled.compareAndSet(false, true)) return
            onFailure(error)
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Drop callbacks that arrive after local destroy or partner-side expiry.
            if (destroyed.get() || isPartnerExpired) {
                return
            }
            tracker.trackImpression(adInfo.toLifecycleData(placement = placement, customData = customData))
            emit(NativeWrapperEvent.Impression(toAd(adInfo)))
        }

            // Only destroy drops clicks; a click reported after expiry is still tracked and
            // emitted.
            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                if (destroyed.get()) return
                tracker.trackClick(adInfo.toLifecycleData(placement = placement, customData = customData))
                emit(NativeWrapperEvent.Click(toAd(adInfo)))
        }

            override fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // After this, impression callbacks are ignored, and revenue is emitted only if an
                // impression had already fired.
                isPartnerExpired = true
                // Release the slot reservation.
                tracker.releaseSelection()
                emit(NativeWrapperEvent.Expired(toAd(adInfo)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            if (destroyed.get()) return
            // After expiry, revenue is only reported for an ad that already fired an impression.
            if (isPartnerExpired && !didFireImpression) return
            emit(NativeWrapperEvent.RevenuePaid(toAd(adInfo)))
        }
    }

    /**
     * The result carries this wrapper's ad unit id, mediator name and placement, plus the native
     * ad if one is still held; after destroy, the native ad is null.
     */
    private fun toAd(info: CloudXMediatorAdInfo): CloudXAd =
        info.toCloudXAd(cloudXAdUnitId, mediatorName)
            .withPlacement(placement)
            .withNativeAd(loadedNativeAd)

    private fun emit(event: NativeWrapperEvent) {
        // tryEmit returns false only when subscribers lag behind a full 16-event buffer; the event
        // is then lost and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
