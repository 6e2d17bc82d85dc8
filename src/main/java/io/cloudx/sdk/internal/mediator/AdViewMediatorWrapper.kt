/*
 * Wraps a CloudXAdViewMediator so it can act as an AdViewWrapper. load passes a start block to
 * runMediatorLoad. That block installs a per-load listener and starts the mediator. On success the
 * listener stores the view, its lifecycle data and a timestamp, reports to the tracker and emits
 * events to a replaying flow. attachToAdViewContainer later hands the stored view to the container
 * on the main thread. destroy releases the selection, removes any attached view and tears the
 * mediator down once. A load must have delivered a view before attaching has any effect.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import android.view.View

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewWrapperEvent
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXAdViewMediator
import io.cloudx.sdk.mediator.CloudXAdViewMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AdViewMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAdViewMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
    private var container: CXAdViewContainer,
    private val placement: String?,
    private val customData: String?,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : AdViewWrapper {
    private val logger = CXLogger.forAdUnit("AdViewMediatorWrapper", cloudXAdUnitId)
    /**
     * Guards this wrapper's own teardown, while mediatorDestroyed is passed separately to
     * destroyMediatorOnce for the mediator itself.
     */
    private val destroyed = AtomicBoolean(false)
    private val mediatorDestroyed = AtomicBoolean(false)

    /**
     * Replay of 4 lets a collector that subscribes after, say, Load and Impression still receive
     * both. The extra 64 slots give tryEmit room before it fails while collectors lag.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(
        replay = 4,
        extraBufferCapacity = 64,
    )
    override val event: SharedFlow<AdViewWrapperEvent> = _event

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private var attachedView: View? = null

    /**
     * Written from the mediator's onAdLoaded callback and read on the main thread in attach and
     * destroy.
     */
    @Volatile
    private var loadedView: View? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    @Volatile
    override var didFireImpression: Boolean = false
        private set

    override var adQualityRequest: CloudXAdQualityRequest? = null

    override val suspendsRefreshWhileDisplayed: Boolean = false

    override var adQualityRevoker: ((String) -> Unit)? = null

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
    }

    override val isDestroyed: Boolean get() = destroyed.get()

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.setListener(createMediatorListener(onSuccess, onFailure))
                mediator.load(
                    MediatorParamsFactory.createAdViewLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                        placement = placement,
                        customData = customData,
                    ),
                )
            },
        )
        // Only failures are recorded here; a successful load is reported to the tracker from
        // inside onAdLoaded instead.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override fun attachToAdViewContainer() {
        ThreadUtils.runOnMain {
            // Makes attach a no-op after destroy and on repeat calls, so the same view is never
            // added to the container twice.
            if (destroyed.get() || attachedView != null) return@runOnMain
            // If nothing has loaded yet, attachedView stays null, so a later call can still
            // attach.
            val viewToAttach = loadedView ?: return@runOnMain
            attachedView = viewToAttach
            container.onAdd(viewToAttach)
        }
    }

    override fun onVisibleInAdViewContainer() {
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        this.container = container
    }

    override fun destroy() {
        // getAndSet makes destroy run at most once. releaseSelection happens at once on the
        // calling thread, while view removal is posted to the main thread.
        if (destroyed.getAndSet(true)) return
        adLifecycleTracker.releaseSelection()
        ThreadUtils.runOnMain {
            val viewToRemove = attachedView
            attachedView = null
            loadedView = null
            if (viewToRemove != null) {
                // The finally ensures the mediator listener is cleared and the mediator destroyed
                // even if container.onRemove throws.
                try {
                    container.onRemove(viewToRemove)
                } finally {
                    destroyMediatorOnce(mediatorDestroyed, logger, {
                        mediator.setListener(null)
                    }, { mediator.destroy() })
                }
            } else {
                destroyMediatorOnce(mediatorDestroyed, logger, {
                    mediator.setListener(null)
                }, { mediator.destroy() })
            }
        }
    }

    override fun trackDestroyed(reason: String) {
        // Passes null when no ad ever loaded, since loadedData is only set in onAdLoaded.
        adLifecycleTracker.trackDestroyed(reason, loadedData)
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXAdViewMediatorListener {
        return object : CloudXAdViewMediatorListener {
            /**
             * Each load builds a fresh listener, so the first of onAdLoaded or onAdLoadFailed
             * settles that load and any later load callback is ignored.
             */
            private val settled = AtomicBoolean(false)

            override fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                if (!settled.compareAndSet(false, true)) return
                // Once the wrapper is destroyed, a loaded view is dropped: nothing is stored, no
                // Load event fires and onSuccess is not called.
                if (destroyed.get()) return
                adLifecycleTracker.registerLoadedAd(
                    adInfo,
                    extras.getString("mediationAuctionId")?.takeIf(String::isNotBlank),
                )
                loadedView = view
                loadedData = adInfo.toLifecycleData(placement, customData)
                // Records the load time as uptime, which is unaffected by wall-clock changes.
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                val ad = adInfo.toAd()
                emitEvent(AdViewWrapperEvent.Load(ad))
                onSuccess(ad)
            }

            override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
                if (settled.compareAndSet(false, true)) {
                    onFailure(error)
                }
            }

            /**
             * Not gated by settled, so display errors are reported whenever the mediator sends
             * them.
             */
            override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
                recordError(error)
                adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
                emitEvent(AdViewWrapperEvent.Error(adInfo.toAd(), error))
            }
            override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                // Set on the first impression and never reset for the life of this wrapper.
                didFireImpression = true
                adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
                emitEvent(AdViewWrapperEvent.Impression(adInfo.toAd()))
            }
            override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
                emitEvent(AdViewWrapperEvent.Click(adInfo.toAd()))
            }
            override fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Expanded(adInfo.toAd()))
            }
            override fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.Collapsed(adInfo.toAd()))
            }
            override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
                emitEvent(AdViewWrapperEvent.RevenuePaid(adInfo.toAd()))
            }
        }
    }

    /**
     * Builds the public ad from the mediator info with this wrapper's ad unit and mediator name,
     * then tags it with the placement.
     */
    private fun CloudXMediatorAdInfo.toAd(): CloudXAd = toCloudXAd(cloudXAdUnitId, mediatorName).withPlacement(placement)

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: AdViewWrapperEvent) {
        // tryEmit does not suspend; if the buffer is full the event is dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}
