/*
 * Adapts LevelPlay impression data into IlrdProviderEvent values on a hot shared flow. A lazily
 * created ImpressionDataListener is registered with IronSource. Each callback maps the
 * ImpressionData fields and hands the result on with tryEmit, which never suspends. When the
 * LevelPlay SDK is absent, a LinkageError is raised, and subscribe and unsubscribe turn it into a
 * failure.
 */
package io.cloudx.sdk.internal.ilrd.provider

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd.Companion.toAdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * LevelPlay impression revenue, received through the LevelPlay SDK's impression data listener.
 * Without the LevelPlay SDK in the app, [subscribe] fails.
 */
internal class LevelPlayIlrd(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    /** No replay; the oldest pending event is dropped past 64, so the listener never blocks. */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * There is no replay, so collectors that start late miss past events.
     */
    override val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    // Made on first use, inside the LinkageError guards, as its class needs the LevelPlay SDK.
    private val listener by lazy { ImpressionDataListener { data -> _events.tryEmit(data.toEvent()) } }

    override fun subscribe(): CXResult<Unit> = try {
        IronSource.addImpressionDataListener(listener)
        Unit.toSuccess()
    } catch (e: LinkageError) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("LevelPlay SDK not available", e)
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        // The same lazy listener instance that was added is removed, so the SDK can find it.
        IronSource.removeImpressionDataListener(listener)
        Unit.toSuccess()
    } catch (e: LinkageError) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("LevelPlay SDK not available", e)
    }

    /**
     * Maps LevelPlay field names onto the shared event: country becomes countryCode, instanceId
     * becomes the third-party placement, and auctionId becomes id. The currency is fixed to USD,
     * and adUnit also supplies adFormat.
     */
    private fun ImpressionData.toEvent(): IlrdProviderEvent = IlrdProviderEvent(
        timestamp = timeProvider.currentTime(),
        platform = platform.name,
        revenue = revenue,
        currencyCode = "USD",
        precision = precision,
        countryCode = country,
        networkName = adNetwork,
        adUnitId = mediationAdUnitId,
        thirdPartyAdPlacementId = instanceId,
        rawAdFormat = adUnit,
        adFormat = adUnit?.toAdType(),
        creativeId = creativeId,
        networkPlacement = placement,
        userSegment = segmentName,
        id = auctionId,
    )
}
