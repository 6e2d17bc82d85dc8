package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker

/**
 * The [BidApi] of [adUnit]. Each request reads the ad unit again from the current config, so a
 * config applied later takes effect; an ad unit no longer in it fails the request.
 */
internal fun createBidApi(
    appContext: Context,
    configStore: ConfigStore,
    adUnit: Config.AdUnit,
    eventTelemetryTracker: EventTelemetryTracker,
    configSignalSink: AuctionConfigSignalSink,
): BidApi = BidApi(
    context = appContext,
    settingsProvider = {
        val config = configStore.current.config
        config.adUnits[adUnit.id]?.let { BidApiSettings.from(config, it) }
    },
    eventTelemetryTracker = eventTelemetryTracker,
    bidResponseOverrideLoader = AssetBidResponseOverrideLoader(appContext),
    configSignalSink = configSignalSink,
)
