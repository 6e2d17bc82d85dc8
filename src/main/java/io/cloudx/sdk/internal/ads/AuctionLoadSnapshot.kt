/*
 * Builds one fixed set of load inputs for an ad unit from the config. The ConfigStore overload
 * reads store.current and passes it to the ConfigSnapshot overload. That overload builds from the
 * snapshot's Config, then copies in the snapshot's revision and generation. The Config overload
 * first validates the ad unit for the ad type, and a failed CXResult passes through without
 * building a snapshot. origin later combines the stored fields with one auction's ids to make a
 * FillOrigin.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidApiSettings
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.config.ConfigSnapshot
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.validateAdUnit
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.util.CXResult

/**
 * Immutable per-load inputs sampled once from the current config generation.
 */
internal data class AuctionLoadSnapshot(
    val configPayload: String,
    val bidApiSettings: BidApiSettings,
    val adapterLoadTimeoutMillis: Long,
    val adUnitName: String? = null,
    val revision: ConfigRevision? = null,
    val generation: Int = 0,
    val arbiterEnabled: Boolean = false,
    val postBidEnabled: Boolean = false,
    val loadPlan: Config.LoadPlan? = null,
    val neftaEnabled: Boolean = false,
    val bidders: BidderSettings? = null
) {

    /**
     * A missing adUnitName is replaced by fallbackAdUnitName, so the FillOrigin always gets a name
     * even when the snapshot was built without one.
     */
    fun origin(adUnitId: String, auctionId: String, fallbackAdUnitName: String): FillOrigin =
        FillOrigin(
            configPayload = configPayload,
            revision = revision,
            generation = generation,
            adUnitId = adUnitId,
            adUnitName = adUnitName ?: fallbackAdUnitName,
            auctionId = auctionId
        )

    companion object {
        // store.current is read only once, so every field in the result comes from that one
        // snapshot.
        fun from(store: ConfigStore, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> =
            from(store.current, adUnitId, adType)

        fun from(
            snapshot: ConfigSnapshot,
            adUnitId: String,
            adType: AdType
        ): CXResult<AuctionLoadSnapshot> {
            return from(snapshot.config, adUnitId, adType).map {
                // The Config overload leaves revision null and generation 0, so only
                // snapshot-based loads carry real values here.
                it.copy(revision = snapshot.revision, generation = snapshot.generation)
            }
        }

        // neftaEnabled only checks that neftaInitUrl is non-null, and the arbiter and post-bid
        // flags are evaluated for the validated adUnit.
        fun from(config: Config, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> =
            config.validateAdUnit(adUnitId, adType).map { adUnit ->
                AuctionLoadSnapshot(
                    configPayload = config.configPayload,
                    bidApiSettings = BidApiSettings.from(config, adUnit),
                    adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
                    adUnitName = adUnit.name,
                    arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                    postBidEnabled = config.isPostBidEnabledFor(adUnit),
                    loadPlan = adUnit.loadPlan,
                    neftaEnabled = config.neftaInitUrl != null,
                    bidders = BidderSettings.Key.from(config)
                )
            }
    }
}
