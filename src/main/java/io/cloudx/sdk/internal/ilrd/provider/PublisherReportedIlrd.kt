/*
 * Turns revenue data that the publisher reports by hand into IlrdProviderEvent values and
 * publishes them on a shared flow. subscribe only sets a flag. report checks that flag and the
 * scope's state, then launches an emit on the scope so the caller never waits. unsubscribe clears
 * the flag and cancels the scope. After that the scope stays inactive, so report keeps returning
 * false even if subscribe is called again.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.PublisherReported

    /**
     * With no replay, a collector that starts late never sees earlier events. The 64-slot buffer
     * with DROP_OLDEST means emit never suspends: if collectors fall behind, the oldest
     * undelivered events are discarded instead.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Volatile so that report, which may run on any thread, sees the latest subscribe or
     * unsubscribe.
     */
    @Volatile
    private var subscribed = false
    
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    override fun subscribe(): CXResult<Unit> {
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        subscribed = false
        scope.cancel()
        return Unit.toSuccess()
    }

    /**
     * A true result means only that the emit was launched, not that any collector received the
     * event.
     */
    fun report(data: CloudXRevenueData): Boolean {
        if (!subscribed || !scope.isActive) {
            return false
        }

        scope.launch {
            _events.emit(createModel(data = data))
        }

        return true
    }

    /**
     * Blank strings become null so empty values are not passed on as real data. The format is kept
     * both raw and mapped to an AdType, so an unknown format still keeps its original text.
     */
    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent =
        IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue,
            currencyCode = data.currencyCode.nullIfBlank(),
            precision = data.precision?.name,
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            thirdPartyAdPlacementId = data.thirdPartyAdPlacementId.nullIfBlank(),
            rawAdFormat = data.adFormat.nullIfBlank(),
            adFormat = data.adFormat.nullIfBlank()?.toAdType(),
            creativeId = data.creativeId.nullIfBlank(),
            networkPlacement = data.networkPlacement.nullIfBlank(),
            userSegment = data.userSegment.nullIfBlank(),
            id = null,
            isPublisherReported = true,
        )

    companion object {

        private val logger = CXLogger.forComponent("PublisherReportedIlrd")

        // Matching is by case-insensitive prefix, checked in order, so the first match wins. For
        // example, "AppOpen" matches "appopen", "interstitial_video" gives Interstitial, and
        // "rewarded_interstitial" gives Rewarded because "reward" matches before any other rule. A
        // format with no matching prefix logs a warning and yields null.
        internal fun String.toAdType(): AdType? {
            return when {
                startsWithIgnoreCase("app_open") ||
                        startsWithIgnoreCase("appopen") -> AdType.AppOpen
                startsWithIgnoreCase("inter") -> AdType.Interstitial
                startsWithIgnoreCase("reward") -> AdType.Rewarded
                startsWithIgnoreCase("banner") -> AdType.AdView.Banner
                startsWithIgnoreCase("mrec") -> AdType.AdView.MREC
                startsWithIgnoreCase("native") -> AdType.Native
                else -> {
                    logger.w("Unknown publisher-reported ad format: $this")
                    null
                }
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String): Boolean =
            startsWith(prefix, ignoreCase = true)

        // Catches both null and whitespace-only strings such as "  ".
        private fun String?.nullIfBlank(): String? = if (this.isNullOrBlank()) null else this
    }
}
