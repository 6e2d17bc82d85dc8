package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * True when the AppLovin waterfall bidder is among [bidderNetworks] and one of [mediatorNames]
 * names AppLovin's own mediation. Comparison is trimmed and case-insensitive.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>,
): Boolean =
    AdNetwork.AppLovinWaterfall in bidderNetworks &&
        mediatorNames.any { it.trim().equals(AdNetwork.AppLovin.toBidRequestString(), ignoreCase = true) }
