/*
 * Turns one fullscreen show's ad events into listener callbacks, telemetry and completion signals.
 * getListenerHandler packs the show's deferreds and flags into a suspend handler, listen invokes
 * it, and EventJob collects the wrapper's event flow, lets the manager filter each event, then
 * branches by type. Show completes `displayed`, while Hide and Error each complete `done`; a
 * shared terminal flag lets only the first of them run its teardown. The manager's showDisplayed
 * and hideDelivered fields are written here, so they outlive any single job.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

/**
 * Builds the event handler of one show; [listen] runs it over the shown wrapper's events.
 */
internal fun getListenerHandler(
    fullscreenAdManager: FullscreenAdManager<*, *>,
    showFinishedDeferred: CompletableDeferred<Unit>,
    ad: LoadedAd<FullscreenAdWrapper<*>>,
    impressionFiredState: Ref.BooleanRef,
    showConfirmedDeferred: CompletableDeferred<Unit>,
    onFailedDisplayFiredState: Ref.BooleanRef,
): suspend (FullscreenAdWrapper<*>) -> Unit = { wrapper ->
    EventJob(
        wrapper = wrapper,
        manager = fullscreenAdManager,
        displayed = showConfirmedDeferred,
        loadedAd = ad,
        terminalHandled = onFailedDisplayFiredState,
        done = showFinishedDeferred,
        impressed = impressionFiredState,
    ).run()
}

/** Handles [adWrapper]'s events with [handler] until the show's scope cancels it. */
internal suspend fun listen(adWrapper: FullscreenAdWrapper<*>, handler: suspend (FullscreenAdWrapper<*>) -> Unit) =
    handler(adWrapper)

/**
 * Holds one show's state; the Refs and deferreds are mutable objects from the caller, so writes
 * here are seen by any other holder of the same objects.
 */
private class EventJob(
    private val wrapper: FullscreenAdWrapper<*>,
    private val manager: FullscreenAdManager<*, *>,
    private val displayed: CompletableDeferred<Unit>,
    private val loadedAd: LoadedAd<FullscreenAdWrapper<*>>,
    private val terminalHandled: Ref.BooleanRef,
    private val done: CompletableDeferred<Unit>,
    private val impressed: Ref.BooleanRef,
) {

    // Completing `done` does not stop the collection; it runs until the flow ends or the coroutine
    // is cancelled.
    suspend fun run() {
        wrapper.event.collect { originalEvent ->
            val event = manager.tryHandleCurrentEvent(originalEvent)
            when (event) {
                is FullscreenAdEvent.Show -> {
                    // Completing this deferred is what makes the show timeout's await return in
                    // time; complete has no effect if it is already completed, so a repeated Show
                    // leaves it unchanged.
                    displayed.complete(Unit)
                    // Mark the show as displayed before notifying the listener.
                    manager.showDisplayed = true
                    // Records the successful show, without an error, unlike the error variant used
                    // in the Error branch.
                    manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName)
                    manager.recordAdapterVisible(loadedAd.telemetry)
                    manager.listener?.onAdDisplayed(event.ad)
                    AdQualityGateHolder.notifyDisplayed(loadedAd.wrapper)
                }

                is FullscreenAdEvent.Click -> {
                    manager.listener?.onAdClicked(event.ad)
                    AdQualityGateHolder.notifyClicked(loadedAd.wrapper)
                }

                is FullscreenAdEvent.Hide -> {
                    // Returning from the collect lambda skips only this event; later events are
                    // still handled.
                    if (terminalHandled.element) return@collect
                    terminalHandled.element = true
                    // Hide = user dismissed normally.
                    manager.recordAdapterClose("user_dismiss")
                    AdQualityGateHolder.notifyClosed(loadedAd.wrapper)
                    // Release the current ad before forwarding the callback.
                    manager.destroyLastLoadedAd()
                    // The flag lives on the manager, so onAdHidden fires at most once while it
                    // stays true, not once per show.
                    if (!manager.hideDelivered) {
                        manager.hideDelivered = true
                        manager.listener?.onAdHidden(event.ad)
                    }
                    done.complete(Unit)
                }

                is FullscreenAdEvent.RevenuePaid -> {
                    // Auction ads go through dispatch and externally mediated ads through
                    // dispatchToAdListener, both to the manager's revenue listener.
                    when (loadedAd.origin) {
                        AdOrigin.CLOUDX_AUCTION ->
                            AdRevenueDispatcher.dispatch(event.ad, manager.revenueListener)
                        AdOrigin.EXTERNAL_MEDIATOR ->
                            AdRevenueDispatcher.dispatchToAdListener(event.ad, manager.revenueListener)
                    }
                }

                is FullscreenAdEvent.Impression -> {
                    // Feeds the expiry check in the Error branch, which also checks the wrapper's
                    // own didFireImpression.
                    impressed.element = true
                    manager.showDisplayed = true
                    // The preload config is read from live settings at each impression, not
                    // captured when the job starts.
                    manager.coordinator.onImpression(event.ad.networkName, manager.liveSettingsReader().preloadConfig)
                }

                is FullscreenAdEvent.Error -> {
                    if (terminalHandled.element) return@collect
                    terminalHandled.element = true
                    // Report expiry only when the ad expired past a known deadline
                    // before it was ever displayed or impressed.
                    if (event.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED &&
                        loadedAd.wrapper.deadline != null &&
                        !displayed.isCompleted &&
                        !impressed.element &&
                        !loadedAd.wrapper.didFireImpression
                    ) {
                        // For example, ADAPTER_AD_EXPIRED on an ad with a deadline that sent no
                        // Show or Impression is reported here; the same error after a Show
                        // completed `displayed` is not.
                        manager.reportExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.ShowPastDeadline)
                    }
                    // The ad is released whether or not expiry was reported, before the failure is
                    // recorded and the listener told.
                    manager.destroyLastLoadedAd()
                    manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, event.error)
                    // Close reason for a failed show.
                    manager.recordAdapterClose("show_failure")
                    manager.listener?.onAdDisplayFailed(event.ad, event.error)
                    // As with Hide, completing `done` marks the show finished, here by failure.
                    done.complete(Unit)
                }

                null -> Unit
            }
        }
    }
}
