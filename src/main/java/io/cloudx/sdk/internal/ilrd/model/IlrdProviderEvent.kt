package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/**
 * Provider-neutral ILRD event wrapper for advanced consumers.
 *
 * It intentionally exposes no concrete ILRD/AppLovin classes to public API consumers.
 */
data class IlrdProviderEvent internal constructor(
    /**
     * Provider ILRD timestamp as epoch milliseconds.
     */
    val timestamp: Long,

    val platform: String,

    /**
     * Revenue for the fill when the ILRD source exposes a value.
     */
    val revenue: Double?,

    /**
     * ISO 4217 currency code for [revenue], when provided by the ILRD source.
     */
    val currencyCode: String?,

    /**
     * AppLovin precision label, for example `"exact"`.
     */
    val precision: String?,

    /** Country code. `null` when missing. */
    val countryCode: String?,

    /**
     * Third-party network name, for example `AppLovin`, `AdMob`, `Unity`, or `cloudx`.
     */
    val networkName: String?,

    /** Provider ad unit id. `null` when missing. */
    val adUnitId: String?,

    /**
     * Third-party placement or ad-unit identifier.
     *
     * This is unrelated to CloudX placement names configured in dashboard placements.
     */
    val thirdPartyAdPlacementId: String?,

    /**
     * Original third-party ad format as reported by the provider (e.g. `"NATIVE"`,
     * `"REWARDED"`, `"APP_OPEN"`). `null` when the ILRD source did not expose an ad format.
     */
    val rawAdFormat: String?,

    /** Ad format as an [AdType], when known. */
    val adFormat: AdType?,

    /** Creative identifier. `null` when missing. */
    val creativeId: String?,

    /** Network-placement string, when provided by the ILRD source. */
    val networkPlacement: String?,

    /** User segment. `null` when missing. */
    val userSegment: String?,

    /** Event identifier. `null` when missing. */
    val id: String?,

    /** Defaults to `false`. */
    val isPublisherReported: Boolean = false,
)
