/*
 * Turns AppLovin MAX revenue messages into IlrdProviderEvent values and publishes them on a hot
 * shared flow. subscribe registers a lazily built subscriber on the revenue topic. Each message
 * Bundle is then mapped field by field and handed on with tryEmit, which never suspends. When the
 * AppLovin classes are absent, a LinkageError is raised, and both subscribe and unsubscribe turn
 * it into an internal-error failure instead of a crash.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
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
 * AppLovin MAX revenue events, received through the AppLovin SDK's communicator. Without the
 * AppLovin SDK in the app, [subscribe] fails.
 */
internal class ApplovinIlrd(
    private val appContext: Context,
    accountName: String,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.AppLovin

    /** No replay; the oldest pending event is dropped past 64, so a message callback never blocks. */
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * This is a read-only view with no replay, so a collector that starts late misses earlier
     * events.
     */
    override val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    // Made on first use, inside the LinkageError guards, as its class needs the AppLovin SDK.
    private val subscriber by lazy {
        object : AppLovinCommunicatorSubscriber {
            // Names this subscriber to AppLovin: the SDK and the publisher account.
            override fun getCommunicatorId(): String = "cloudx_$accountName"

            override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
                // When no collector is active, tryEmit simply discards the event. When the buffer
                // is full, the oldest pending event is dropped.
                _events.tryEmit(message.messageData.toEvent())
            }
        }
    }

    override fun subscribe(): CXResult<Unit> = try {
        // The same lazy subscriber instance is passed here and in unsubscribe, so the communicator
        // can match it when removing it.
        AppLovinCommunicator.getInstance(appContext).subscribe(subscriber, REVENUE_TOPIC)
        Unit.toSuccess()
    } catch (e: LinkageError) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("AppLovin SDK not available", e)
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        AppLovinCommunicator.getInstance(appContext).unsubscribe(subscriber, REVENUE_TOPIC)
        Unit.toSuccess()
    } catch (e: LinkageError) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("AppLovin SDK not available", e)
    }

    private fun Bundle.toEvent(): IlrdProviderEvent {
        // The ad format is read once, so the raw string and the ad type mapped from it come from
        // the same value.
        val rawAdFormat = getString("ad_format")
        // Every field is read by key and is null when absent. Revenue is checked with containsKey
        // because getDouble would give 0.0 for a missing key. The currency is always USD.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = if (containsKey("revenue")) getDouble("revenue") else null,
            currencyCode = "USD",
            precision = getString("revenue_precision"),
            countryCode = getString("country_code"),
            networkName = getString("network_name"),
            adUnitId = getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = getString("third_party_ad_placement_id"),
            rawAdFormat = rawAdFormat,
            adFormat = rawAdFormat?.toAdType(),
            creativeId = getString("creative_id"),
            networkPlacement = getString("network_placement"),
            userSegment = getString("user_segment"),
            id = getString("id"),
        )
    }

    private companion object {
        /**
         * The communicator topic that carries MAX revenue messages, used both to subscribe and to
         * unsubscribe.
         */
        const val REVENUE_TOPIC = "max_revenue_events"
    }
}
