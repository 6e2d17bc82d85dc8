/*
 * Chooses, per ad network, which inputs its bid token is keyed on; bidTokenScope never returns a
 * placement-scoped value, so every token is either per ad format or shared by the session.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdNetwork

/**
 * What a network's bid token depends on: the ad unit ([isPlacementScoped]) and the ad format
 * ([isFormatScoped]). A token that depends on neither is shared by the whole session.
 */
internal data class BidTokenScope(
    val isPlacementScoped: Boolean,
    val isFormatScoped: Boolean,
)

/** BidMachine, Unity Ads and Google waterfall collect their extras per ad format. */
internal fun bidTokenScope(network: AdNetwork): BidTokenScope = when (network) {
    /**
     * Any other AdNetwork value falls to the session-wide scope.
     */
    AdNetwork.BidMachine, AdNetwork.UnityAds, AdNetwork.GoogleWaterfall ->
        BidTokenScope(isPlacementScoped = false, isFormatScoped = true)
    else -> BidTokenScope(isPlacementScoped = false, isFormatScoped = false)
}
