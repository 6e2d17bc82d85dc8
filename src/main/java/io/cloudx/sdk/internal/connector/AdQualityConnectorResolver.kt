package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Discovers a third-party ad-quality connector on the classpath by class name
 * and registers it as the process-wide [CloudXAdQualityGate].
 */
internal object AdQualityConnectorResolver {

    private val logger = CXLogger.forComponent("AdQualityConnectorResolver")

    /**
     * Class names tried by default, in order.
     */
    val DEFAULT_CANDIDATES: List<String> = listOf("io.cloudx.connector.appharbr.Connector")

    /**
     * Loads each candidate in order through [AdapterObjectLoader], passing [tracker]
     * along. The first candidate that loads as a [CloudXAdQualityGate] ends the scan.
     *
     * A discovered gate is registered via [AdQualityGateHolder.registerIfAbsent]
     * — it never overwrites a gate that is already registered; in that case the
     * discovered connector is skipped and logged.
     */
    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null
    ) {
        // An empty candidate list, or one where nothing loads as a gate, leaves the slot untouched
        // and logs nothing.
        for (className in candidates) {
            // Candidates that don't load as a gate are skipped.
            val gate = AdapterObjectLoader.load(className, logger, tracker) as? CloudXAdQualityGate
                ?: continue
            // Whichever candidate loads first, the scan stops here: a later candidate is never
            // tried even when registration fails because a gate already exists.
            if (AdQualityGateHolder.registerIfAbsent(gate)) {
                logger.i("Discovered ad-quality connector: $className")
            } else {
                // The gate read here may differ from the one that beat this call, since register
                // can replace the slot after the lock is released.
                logger.i("Skipping ad-quality connector $className; explicit gate already registered: ${AdQualityGateHolder.get()?.javaClass?.name}")
            }
            return
        }
    }
}
