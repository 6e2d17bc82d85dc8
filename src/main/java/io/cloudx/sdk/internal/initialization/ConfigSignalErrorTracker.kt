/*
 * Wraps an EventTelemetryTracker as a (String, String?) -> Unit function value for error
 * reporting.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker

/** Reports config signal errors through [EventTelemetryTracker.trackError]. */
internal class ConfigSignalErrorTracker(private val tracker: EventTelemetryTracker) :
    (String, String?) -> Unit {
    /**
     * The stack may be null, and both arguments reach the tracker unchanged.
     */
    override fun invoke(message: String, stack: String?) = tracker.trackError(message, stack)
}
