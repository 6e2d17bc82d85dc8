/*
 * Gathers SDK, account, app, device, consent, ad unit and adapter network state into one value
 * object read by the mediation debugger. Nested row types group device details, per-ad-unit
 * feature flags and per-network adapter status. Each network row carries a Bucket, and networksIn
 * filters the network list by it. Consent flags are computed from the TC and GPP presence fields
 * on each read rather than stored.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata

/**
 * Immutable capture of the state shown by the mediation debugger.
 */
internal data class DebuggerSnapshot(
    val sdkVersion: String,
    val pluginVersion: String?,
    val testModeEnabled: Boolean,
    val forceTestMode: Boolean?,
    val verboseLogging: Boolean,

    val accountId: String,
    val accountName: String,

    val appInfo: AppInfo?,
    val device: DeviceInfoRow,
    val cmpName: String?,
    val hasTcData: Boolean,
    val hasGppData: Boolean,
    val gppSectionIds: List<Int>?,
    val manualHasUserConsent: Boolean?,
    val manualDoNotSell: Boolean?,

    val adUnits: List<Config.AdUnit>,

    /** adUnitId → feature bundle. */
    val adUnitFeatures: Map<String, AdUnitFeatures>,

    val networks: List<NetworkRow>
) {

    data class DeviceInfoRow(
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val apiLevel: Int
    )

    data class AdUnitFeatures(
        val arbiterEnabled: Boolean,
        val postBidEnabled: Boolean,
        val adCacheEnabled: Boolean,
        val preloadEnabled: Boolean,
        val cacheTtlMs: Int?,
        val maxConcurrentLoads: Int
    )

    /**
     * The bucket field decides which networksIn call returns this row. Because it is a single
     * value, each row falls in exactly one bucket.
     */
    data class NetworkRow(
        val network: AdNetwork,
        val metadata: AdapterMetadata?,
        val configured: Boolean,
        val compatibility: AdapterCompatibility?,
        val initStatus: AdapterInitStatus,
        val formats: Set<AdType>,
        val bucket: Bucket,
        val incompleteReason: IncompleteReason?,
        val sharedAdapterWith: AdNetwork?,
    ) {
        /**
         * True only when network is CloudX. It is computed on each read, so copy() with another
         * network also changes it.
         */
        val isBuiltInRenderer: Boolean get() = network == AdNetwork.CloudX

        enum class IncompleteReason {
            InitializerMissing,
            InitFailed,
            NoAdFormats
        }
    }

    enum class Bucket { Complete, Incomplete, Missing, NotConfigured }

    /**
     * True when either source is present. For example, hasTcData=false and hasGppData=true gives
     * true, even when gppSectionIds is null.
     */
    val hasConsentData: Boolean get() = hasTcData || hasGppData

    // GPP section 2 is the EU TCF v2 section.
    val hasTcfConsent: Boolean get() = hasTcData || (hasGppData && (gppSectionIds?.contains(2) == true))

    /**
     * Returns a new list that keeps the order of networks. It is empty when no row has the given
     * bucket.
     */
    fun networksIn(bucket: Bucket) = networks.filter { it.bucket == bucket }
}
