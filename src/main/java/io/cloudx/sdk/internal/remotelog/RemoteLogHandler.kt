/*
 * Checks each SDK log line against the configured minimum and forwards the rest, with its tag and
 * throwable, to the telemetry tracker.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker

/**
 * Ships the SDK's log lines from [RemoteLogConfig.minLevel] up through [tracker].
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val tracker: RemoteLogTelemetryTracker,
) : CXLogHandler {
    override fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // NONE turns shipping off entirely; otherwise, lines whose level comes before minLevel in
        // the enum's declaration order are dropped.
        if (config.minLevel == CloudXLogLevel.NONE || level < config.minLevel) return
        tracker.track(level, tag, message, throwable)
    }
}
