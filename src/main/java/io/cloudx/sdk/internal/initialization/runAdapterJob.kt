package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult

/** Resolves adapter factories and initializes adapters against the parsed config. */
internal suspend fun runAdapterJob(
    initService: InitializationService,
    context: Context,
    adapterBidders: Map<AdNetwork, Config.Bidder>,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    readiness: AdapterReadinessRegistry,
    testMode: Boolean,
    excludesWaterfall: Boolean,
    onFactoriesResolved: (AdapterFactories) -> Unit,
    onInitTriggered: (AdNetwork) -> Unit,
): CXResult<AdapterFactories> = initService.adapterService.resolveAndInitialize(
    context, adapterBidders, metricsTelemetryTracker, eventTelemetryTracker,
    readiness, testMode, allowEmpty = excludesWaterfall && adapterBidders.isEmpty(),
    onFactoriesResolved, onInitTriggered,
)
