package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig

/**
 * Attaches/detaches a [RemoteLogHandler] as configuration updates arrive.
 *
 * Handler is installed when both [Config.remoteLogConfig] and [Config.sdkLogEndpointUrl] are
 * non-null. A refresh that changes either value or the telemetry logs config removes the old
 * handler and installs a new one. A refresh where nothing changed leaves the current handler
 * alone and only updates the tracker's config payload.
 */
internal class RemoteLogWiring(
    private val trackerFactory: (endpointUrl: String, configPayload: String?, logsConfig: TelemetryLogsConfig) -> RemoteLogTelemetryTracker,
    private val addHandler: (CXLogHandler) -> Unit = CXLogger::addHandler,
    private val removeHandler: (CXLogHandler) -> Unit = CXLogger::removeHandler,
) {

    private var currentInputs: Inputs? = null
    private var currentHandler: RemoteLogHandler? = null
    private var currentTracker: RemoteLogTelemetryTracker? = null
    private var stopped: Boolean = false

    @Synchronized
    fun sync(config: Config) {
        // After stop(), later config refreshes never reinstall a handler.
        if (stopped) return

        val newRemoteLogConfig = config.remoteLogConfig
        val newEndpointUrl = config.sdkLogEndpointUrl
        // Both values are required; if either is null the wiring ends with no handler installed.
        val newInputs = if (newRemoteLogConfig != null && newEndpointUrl != null) {
            Inputs(
                remoteLogConfig = newRemoteLogConfig,
                endpointUrl = newEndpointUrl,
                logsConfig = config.telemetryLogsConfig,
            )
        } else null

        // Equality covers config, endpoint and logs config (data class), so an unchanged refresh
        // keeps the same handler and only refreshes the payload; this also covers null == null.
        if (newInputs == currentInputs) {
            currentTracker?.updatePayload(config.configPayload)
            return
        }

        // The old handler is removed before anything new is built, so two handlers are never
        // attached at once.
        currentHandler?.let { removeHandler(it) }
        currentHandler = null
        currentTracker = null
        // Recorded before the null check so a later identical null config is treated as unchanged.
        currentInputs = newInputs

        if (newInputs == null) return

        val tracker = trackerFactory(newInputs.endpointUrl, config.configPayload, newInputs.logsConfig)
        val handler = RemoteLogHandler(newInputs.remoteLogConfig, tracker)
        currentTracker = tracker
        currentHandler = handler
        addHandler(handler)
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        // Set first so a repeat stop() or a later sync() returns early.
        stopped = true
        currentHandler?.let { removeHandler(it) }
        currentHandler = null
        currentTracker = null
        currentInputs = null
    }

    private data class Inputs(
        val remoteLogConfig: RemoteLogConfig,
        val endpointUrl: String,
        val logsConfig: TelemetryLogsConfig,
    )
}
