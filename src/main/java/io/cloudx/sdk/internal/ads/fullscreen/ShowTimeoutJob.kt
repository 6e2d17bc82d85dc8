/*
 * Puts a display deadline on one show: it waits up to the timeout for the `displayed` deferred
 * and, if that did not complete and no terminal outcome was claimed, fails the show. Failing
 * releases the ad, records the show with an ADAPTER_DISPLAY_FAILED error, calls onAdDisplayFailed
 * and completes `done`, and it claims the terminal flag so a later Hide or Error for the same flag
 * is skipped.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.toCloudXError
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Fails the show of [ad] when its display is not confirmed within [timeoutMs]. */
internal suspend fun showTimeoutJob(
    timeoutMs: Long,
    onFailedDisplayFiredState: Ref.BooleanRef,
    fullscreenAdManager: FullscreenAdManager<*, *>,
    cachedAd: LoadedAd<FullscreenAdWrapper<*>>,
    ad: CloudXAd,
    showFinishedDeferred: CompletableDeferred<Unit>,
    showConfirmedDeferred: CompletableDeferred<Unit>,
) = ShowTimeoutJob(
    showTimeoutMs = timeoutMs,
    terminalHandled = onFailedDisplayFiredState,
    manager = fullscreenAdManager,
    loadedAd = cachedAd,
    showAd = ad,
    done = showFinishedDeferred,
    displayed = showConfirmedDeferred,
).run()

private class ShowTimeoutJob(
    private val showTimeoutMs: Long,
    private val terminalHandled: Ref.BooleanRef,
    private val manager: FullscreenAdManager<*, *>,
    private val loadedAd: LoadedAd<FullscreenAdWrapper<*>>,
    private val showAd: CloudXAd,
    private val done: CompletableDeferred<Unit>,
    private val displayed: CompletableDeferred<Unit>,
) {

    suspend fun run() {
        // With a 5000 ms timeout, `displayed` completing at 3000 ms returns Unit and gives true;
        // still pending at 5000 ms gives null and so false. A non-positive timeout returns null at
        // once.
        val displayedInTime = withTimeoutOrNull(showTimeoutMs) { displayed.await() } != null
        // A Hide or Error that already claimed the flag wins, so a late timeout does nothing.
        if (!displayedInTime && !terminalHandled.element) {
            terminalHandled.element = true
            manager.destroyLastLoadedAd()
            val e = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                "Ad did not confirm display within $showTimeoutMs ms."
            )
            manager.recordMethodShow(loadedAd.telemetry, loadedAd.winningBidderWireName, e)
            // The listener receives the CloudXAd passed in for this show, not one from an event.
            manager.listener?.onAdDisplayFailed(showAd, e)
            done.complete(Unit)
        }
    }
}
