/*
 * Builds a read-only debugger snapshot from the parsed config, adapter readiness, adapter factory
 * maps, installed adapter metadata and privacy inputs. `build` copies the simple values through
 * and derives per-ad-unit feature flags. It hands the network table to `buildNetworkRows`. That
 * method walks every `AdNetwork` entry except AppLovin and works out compatibility, formats and
 * init status for each, then `bucketFor` classifies the row and `incompleteReasonFor` explains an
 * Incomplete bucket. CloudX gets a fixed renderer row, and configured bidders outside
 * `AdNetwork.entries` get Missing rows.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.supportsAppOpen
import io.cloudx.sdk.internal.privacy.CmpDirectory
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Constructs a [DebuggerSnapshot] from the live subsystems the SDK has
 * already resolved at init time. Pure: no IO, no Context access, no
 * coroutines.
 */
internal class DebuggerSnapshotBuilder(
    private val buildInfo: BuildInfoProvider,
) {
    /**
     * Each argument is read once and copied or mapped into the snapshot. `testModeEnabled` comes
     * from the config's device settings, while `forceTestMode` is the separately passed value.
     * `adUnitFeatures` is keyed by ad unit id, so if two ad units shared an id, `associate` would
     * keep the last one.
     */
    fun build(
        config: Config,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
        pluginVersion: String?,
        installedAdapters: List<AdapterMetadata>,
        appInfo: AppInfo?,
        cmpSdkId: Int?,
        hasTcData: Boolean,
        hasGppData: Boolean,
        gppSectionIds: List<Int>?,
        manualHasUserConsent: Boolean?,
        manualDoNotSell: Boolean?,
        verboseLogging: Boolean,
        forceTestMode: Boolean?,
    ): DebuggerSnapshot = DebuggerSnapshot(
        sdkVersion = buildInfo.sdkVersion,
        pluginVersion = pluginVersion,
        testModeEnabled = config.deviceConfig.test,
        forceTestMode = forceTestMode,
        verboseLogging = verboseLogging,
        accountId = config.accountId,
        accountName = config.accountName,
        appInfo = appInfo,
        device = DebuggerSnapshot.DeviceInfoRow(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            osVersion = buildInfo.versionRelease,
            apiLevel = buildInfo.sdkInt,
        ),
        cmpName = CmpDirectory.nameFor(cmpSdkId),
        hasTcData = hasTcData,
        hasGppData = hasGppData,
        gppSectionIds = gppSectionIds,
        manualHasUserConsent = manualHasUserConsent,
        manualDoNotSell = manualDoNotSell,
        adUnits = config.adUnits.values.toList(),
        adUnitFeatures = config.adUnits.values.associate { adUnit ->
            adUnit.id to featuresOf(config, adUnit)
        },
        networks = buildNetworkRows(config, readiness, factories, installedAdapters),
    )

    /**
     * Every flag needs the global and the per-unit switch together; for example, a unit with cache
     * on under a globally disabled cache reports `adCacheEnabled` false. A `cacheTtlMs` of 0 or
     * below becomes null, while 30000 stays 30000.
     */
    private fun featuresOf(config: Config, adUnit: Config.AdUnit): DebuggerSnapshot.AdUnitFeatures =
        DebuggerSnapshot.AdUnitFeatures(
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            postBidEnabled = config.isPostBidEnabledFor(adUnit),
            adCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
            // Preloading needs both preload and cache switched on, globally and
            // per ad unit, and an ad unit type that supports preloading.
            preloadEnabled = config.adCacheConfig.preloadEnabled &&
                adUnit.preloadEnabled &&
                config.adCacheConfig.enabled &&
                adUnit.adCacheEnabled &&
                supportsPreload(adUnit),
            cacheTtlMs = adUnit.cacheTtlMs.takeIf { it > 0 },
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
        )

    /**
     * Only Interstitial, AppOpen and Rewarded units return true, so every other unit type always
     * reports `preloadEnabled` false, whatever its cache settings.
     */
    private fun supportsPreload(adUnit: Config.AdUnit): Boolean = when (adUnit) {
        is Config.AdUnit.Interstitial,
        is Config.AdUnit.AppOpen,
        is Config.AdUnit.Rewarded,
        -> true
        else -> false
    }

    /**
     * Rows come out in `AdNetwork.entries` order, followed by configured bidders unknown to the
     * enum. A network with neither installed metadata nor a bidder entry gets no row at all.
     */
    private fun buildNetworkRows(
        config: Config,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
        installedAdapters: List<AdapterMetadata>,
    ): List<DebuggerSnapshot.NetworkRow> {
        // AppLovin gets no row of its own.
        val metadataByNetwork = installedAdapters.associateBy { it.network }
        // Membership in the config's bidder keys is what marks a network as configured; the
        // metadata map above keeps the last adapter if two report the same network.
        val configured = config.bidders.keys

        val enumRows = AdNetwork.entries
            .filter { it != AdNetwork.AppLovin }
            .mapNotNull { network ->
                val metadata = metadataByNetwork[network]
                val isConfigured = network in configured
                // CloudX is handled before the package-prefix lookup, so it gets a row even
                // without a prefix mapping or adapter metadata.
                if (network == AdNetwork.CloudX) {
                    return@mapNotNull rendererRow(
                        configured = isConfigured,
                        readiness = readiness,
                    )
                }
                // The packaged renderer above reports CloudX; every other
                // network needs an adapter-package prefix mapping to get a row.
                val packagePrefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
                // Configured without metadata still gets a row and lands in Missing; installed but
                // unconfigured continues on and may land in NotConfigured.
                if ((metadata == null && !isConfigured)) return@mapNotNull null
                // This is null exactly when metadata is null, which `bucketFor` catches first as
                // Missing.
                val adapterCompatibility = metadata?.let {
                    // Prefer the compatibility resolved at init; otherwise
                    // derive it from the adapter metadata.
                    factories.compatibility[network]
                        ?: AdapterCompatibility.of(it, buildInfo)
                }
                // Having its own compatibility entry means the init-time resolver looked at this
                // network. In that case `initializerResolved` is true or false; otherwise it stays
                // null and is ignored by the bucket and reason checks.
                val factoryMapWasInstalled = network in factories.compatibility
                val initializerResolved = factories.takeIf { factoryMapWasInstalled }
                    ?.initializers?.containsKey(network)
                // Without a compatibility entry, look for another network sharing
                // this adapter package that was initialized in its place.
                val initializingNetwork = if (factoryMapWasInstalled) {
                    // The network was resolved on its own, so there is no sibling to look for.
                    null
                } else {
                    // This picks the first initializer key, in map iteration order, that shares
                    // the package prefix; when several qualify, only that one is reported.
                    factories.initializers.keys.firstOrNull { candidate ->
                        candidate != network && candidate.toAdapterPackagePrefix() == packagePrefix
                    }
                }
                // Status and formats are read from the sibling that initialized the shared
                // adapter, so a network inherits that sibling's Failed or ready state.
                val initNetwork = initializingNetwork ?: network
                // With no resolver state, fall back to the formats the adapter declares.
                val formats: Set<AdType> = if (factoryMapWasInstalled || initializingNetwork != null) {
                    formatsFor(initNetwork, factories)
                } else {
                    // Declared formats are used only when neither this network nor a sibling went
                    // through the resolver.
                    metadata?.declaredFormats() ?: emptySet()
                }
                val initStatus = readiness.statusOf(initNetwork)
                // `consideredByResolver` is false for sibling-resolved and unresolved networks, so
                // an empty format set makes only resolver-considered rows Incomplete.
                val bucket = bucketFor(
                    metadata = metadata,
                    configured = isConfigured,
                    adapterCompatibility = adapterCompatibility,
                    initializerResolved = initializerResolved,
                    initStatus = initStatus,
                    formats = formats,
                    consideredByResolver = factoryMapWasInstalled,
                )
                // The reason is computed from the bucket just derived and is only non-null for
                // Incomplete rows.
                val incompleteReason = incompleteReasonFor(
                    bucket = bucket,
                    adapterCompatibility = adapterCompatibility,
                    initializerResolved = initializerResolved,
                    initStatus = initStatus,
                    formats = formats,
                )
                // `sharedAdapterWith` is non-null only when a sibling's initializer stood in for
                // this network.
                DebuggerSnapshot.NetworkRow(
                    network = network,
                    metadata = metadata,
                    configured = isConfigured,
                    compatibility = adapterCompatibility,
                    initStatus = initStatus,
                    formats = formats,
                    bucket = bucket,
                    incompleteReason = incompleteReason,
                    sharedAdapterWith = initializingNetwork,
                )
            }

        // Configured bidders that map to no AdNetwork entry. Bucket is
        // always Missing, since these cannot be installed.
        val unknownRows = configured.filter { it !in AdNetwork.entries }.map { network ->
            DebuggerSnapshot.NetworkRow(
                network = network,
                metadata = null,
                configured = true,
                compatibility = null,
                initStatus = AdapterInitStatus.NotStarted,
                formats = emptySet(),
                bucket = DebuggerSnapshot.Bucket.Missing,
                incompleteReason = null,
                sharedAdapterWith = null,
            )
        }
        // Unknown bidders always follow the enum-derived rows.
        return enumRows + unknownRows
    }

    /** Single "CloudX" renderer row, present only when CloudX is configured. */
    private fun rendererRow(
        configured: Boolean,
        readiness: AdapterReadinessRegistry,
    ): DebuggerSnapshot.NetworkRow? {
        // Returning null drops the row through the caller's `mapNotNull`.
        if (!configured) return null
        val status = readiness.statusOf(AdNetwork.CloudX)
        // The renderer is always reported Compatible with all six formats; only a Failed status
        // turns it Incomplete with reason InitFailed.
        return DebuggerSnapshot.NetworkRow(
            network = AdNetwork.CloudX,
            metadata = null,
            configured = configured,
            compatibility = AdapterCompatibility.Compatible,
            initStatus = status,
            formats = setOf(
                AdType.AdView.Banner,
                AdType.AdView.MREC,
                AdType.Interstitial,
                AdType.Rewarded,
                AdType.AppOpen,
                AdType.Native,
            ),
            bucket = if (status == AdapterInitStatus.Failed) {
                DebuggerSnapshot.Bucket.Incomplete
            } else {
                DebuggerSnapshot.Bucket.Complete
            },
            incompleteReason = if (status == AdapterInitStatus.Failed) {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            } else {
                null
            },
            sharedAdapterWith = null,
        )
    }

    /**
     * Reads the factory-registration maps to determine which
     * ad formats this network can serve.
     */
    private fun formatsFor(
        network: AdNetwork,
        factories: AdapterFactories,
    ): Set<AdType> = buildSet {
        // A banner registration covers both the Banner and MREC formats.
        if (network in factories.banners) {
            add(AdType.AdView.Banner); add(AdType.AdView.MREC)
        }
        if (network in factories.interstitials) add(AdType.Interstitial)
        // App open support goes through the `supportsAppOpen` helper instead of a direct map
        // lookup like the other formats.
        if (factories.supportsAppOpen(network)) add(AdType.AppOpen)
        if (network in factories.rewardedAds) add(AdType.Rewarded)
        if (network in factories.nativeAds) add(AdType.Native)
    }

    /**
     * The checks follow the same order as the Incomplete branches of `bucketFor`, so the first
     * cause there is the reason reported here. For example, a compatible adapter with no
     * initializer that also failed reports InitializerMissing.
     */
    private fun incompleteReasonFor(
        bucket: DebuggerSnapshot.Bucket,
        adapterCompatibility: AdapterCompatibility?,
        initializerResolved: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
    ): DebuggerSnapshot.NetworkRow.IncompleteReason? = when {
        // Complete, Missing and NotConfigured rows never carry a reason.
        bucket != DebuggerSnapshot.Bucket.Incomplete -> null
        // An Incomplete row from an incompatible adapter has no reason, because its cause is
        // already visible in the compatibility field.
        adapterCompatibility?.isCompatible != true -> null
        initializerResolved == false -> {
            DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing
        }
        initStatus == AdapterInitStatus.Failed -> {
            DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
        }
        // This is reached only for resolver-considered rows, because unconsidered rows with empty
        // formats are bucketed Complete.
        formats.isEmpty() -> {
            DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats
        }
        else -> null
    }

    /**
     * Pure bucket derivation from the adapter's metadata, compatibility,
     * configuration, initializer and init state, and resolved formats.
     */
    private fun bucketFor(
        metadata: AdapterMetadata?,
        configured: Boolean,
        adapterCompatibility: AdapterCompatibility?,
        initializerResolved: Boolean?,
        initStatus: AdapterInitStatus,
        formats: Set<AdType>,
        consideredByResolver: Boolean,
    ): DebuggerSnapshot.Bucket = when {
        // Missing takes priority, even for a configured network.
        metadata == null -> DebuggerSnapshot.Bucket.Missing
        // Because compatibility is derived whenever metadata exists, any adapter that is not
        // compatible falls to the final branch and is Incomplete whether configured or not.
        adapterCompatibility?.isCompatible == true -> when {
            // Being unconfigured outranks every init problem, so an unconfigured adapter that
            // failed init still reads NotConfigured.
            !configured -> DebuggerSnapshot.Bucket.NotConfigured
            // A null `initializerResolved` (not considered by the resolver) does not match here,
            // so only an explicit absence counts.
            initializerResolved == false -> DebuggerSnapshot.Bucket.Incomplete
            initStatus == AdapterInitStatus.Failed -> DebuggerSnapshot.Bucket.Incomplete
            // Empty formats count against the adapter only when the resolver considered it; for
            // example, an unresolved adapter declaring no formats is still Complete.
            consideredByResolver && formats.isEmpty() -> DebuggerSnapshot.Bucket.Incomplete
            else -> DebuggerSnapshot.Bucket.Complete
        }
        else -> DebuggerSnapshot.Bucket.Incomplete
    }
}
