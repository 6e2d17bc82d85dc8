/*
 * Turns config apply outcomes and candidate rejections into telemetry metrics. Each apply produces
 * one ConfigApplied event, plus a ConfigDrift event when cold fields changed. Each rejection
 * produces one ConfigCandidateRejected event.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** Reports config apply outcomes and candidate rejections to the metrics tracker. */
internal class MetricsConfigApplyTelemetry(
    private val tracker: MetricsTelemetryTracker,
) : ConfigApplyTelemetry {

    override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) {
        // Only an Applied result carries a diff. Any other result reports an empty hotChanged list
        // and never produces a drift event.
        val diff = (result as? ApplyResult.Applied)?.diff
        tracker.track(
            TelemetryMetric.ConfigApplied(
                source = source.wireName,
                result = result.wireName,
                generation = snapshot.generation,
                version = snapshot.revision?.version,
                hash = snapshot.revision?.hash,
                hotChanged = diff?.hotChanged ?: emptyList(),
            ),
        )
        // Cold changes are reported separately as drift.
        val cold = diff?.coldChanged ?: emptyList()
        // Drift is tracked only when at least one cold field changed, and it is tagged with the
        // applied snapshot's generation.
        if (cold.isNotEmpty()) {
            tracker.track(TelemetryMetric.ConfigDrift(cold, snapshot.generation))
        }
    }

    /**
     * The cause string is passed to the tracker unchanged, tagged with the source's wire name.
     */
    override fun onCandidateRejected(source: ApplySource, cause: String) {
        tracker.track(
            TelemetryMetric.ConfigCandidateRejected(source = source.wireName, cause = cause),
        )
    }
}
