/*
 * showAd shows a loaded fullscreen ad and suspends until the show is settled. It first starts an
 * event reader for the wrapper, then calls show(). A show() exception is reported once as a
 * display failure. A timeout job then starts. The event handler, the failure path and the timeout
 * job share two deferreds and the display-failure flag, and the call returns once
 * showFinishedDeferred completes.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.withPlacement
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Shows an already-loaded interstitial/rewarded ad and awaits completion.
 *
 * Swallows exceptions and reports them through the publisher listener instead of
 * rethrowing; cancellation is re-thrown.
 */
internal suspend fun FullscreenAdManager<*, *>.showAd(
    loadedAd: LoadedAd<FullscreenAdWrapper<*>>,
    placement: String?,
    activity: Activity,
    customData: String?,
): Unit = coroutineScope {
    val adWrapper = loadedAd.wrapper
    val ad = loadedAd.ad.withPlacement(placement)
    val showFinishedDeferred = CompletableDeferred<Unit>()
    val showConfirmedDeferred = CompletableDeferred<Unit>()

    val onFailedDisplayFiredState = Ref.BooleanRef()
    val impressionFiredState = Ref.BooleanRef()

    // UNDISPATCHED runs listen right away up to its first suspension, so the reader is started
    // before show() can emit events.
    val eventReaderJob = launch(start = CoroutineStart.UNDISPATCHED) {
        listen(
            adWrapper = adWrapper,
            handler = getListenerHandler(
                fullscreenAdManager = this@showAd,
                showFinishedDeferred = showFinishedDeferred,
                ad = loadedAd,
                impressionFiredState = impressionFiredState,
                showConfirmedDeferred = showConfirmedDeferred,
                onFailedDisplayFiredState = onFailedDisplayFiredState,
            )
        )
    }

    try {
        adWrapper.show(
            activity = activity,
            placement = placement,
            customData = customData,
        )
    } catch (cr: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a display
        // failure.
        throw cr
    } catch (e: Exception) {
        logger.e("Unexpected exception from ad source show()", e)

        // The flag is also given to the listener handler and the timeout job; checking it here
        // avoids a second failure report when one was already flagged.
        if (!onFailedDisplayFiredState.element) {
            onFailedDisplayFiredState.element = true

            destroyLastLoadedAd()

            // Record the show failure before notifying the publisher.
            val cloudXError = e.toCloudXError()
            recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, cloudXError)
            recordAdapterClose(reason = "show_failure")

            listener?.onAdDisplayFailed(ad, cloudXError)

            // Completing this releases the await below; without it a failed show would wait on the
            // other completers.
            showFinishedDeferred.complete(Unit)
        }
    }

    // Timeout handling
    val timeoutCallbackMs = liveSettingsReader().showConfirmationTimeoutMs
    // Starts only after show() has returned or failed, and gets the same deferreds and flag as the
    // listener handler.
    val timeoutHandlerJob = launch {
        showTimeoutJob(
            timeoutMs = timeoutCallbackMs,
            onFailedDisplayFiredState = onFailedDisplayFiredState,
            fullscreenAdManager = this@showAd,
            cachedAd = loadedAd,
            ad = ad,
            showFinishedDeferred = showFinishedDeferred,
            showConfirmedDeferred = showConfirmedDeferred,
        )
    }

    showFinishedDeferred.await()

    // coroutineScope waits for its children, so both jobs must be cancelled for showAd to return.
    timeoutHandlerJob.cancel()
    eventReaderJob.cancel()
}
