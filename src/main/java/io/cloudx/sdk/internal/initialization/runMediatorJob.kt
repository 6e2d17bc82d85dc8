package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/** Resolves and initializes mediators against the parsed config. */
internal suspend fun runMediatorJob(
    initService: InitializationService,
    context: Context,
    mediators: List<Config.Mediator>,
    testMode: Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
): MediatorFactories = initService.mediatorInitializerService.resolveAndInitialize(
    context, mediators, testMode, metricsTelemetryTracker, eventTelemetryTracker,
)
