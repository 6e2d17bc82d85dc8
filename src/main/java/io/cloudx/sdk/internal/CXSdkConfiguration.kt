package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdUnitConfiguration
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.internal.config.Config
import java.util.Collections

/**
 * The map is computed once at construction and wrapped unmodifiable, so callers cannot alter the
 * ad unit entries.
 */
class CXSdkConfiguration(config: Config) : CloudXSdkConfiguration {

    override val adUnitConfigurations: Map<String, CloudXAdUnitConfiguration> =
        config.adUnits
            // An ad unit's configuration records whether it has a load plan.
            .mapValues { (_, config) -> AdUnitConfiguration(config.loadPlan != null) }
            .let { Collections.unmodifiableMap(it) }
}
