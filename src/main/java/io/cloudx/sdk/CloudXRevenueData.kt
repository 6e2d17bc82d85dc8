/*
 * The report passed to CloudX.reportRevenueData. Only the platform is required, and revenue may be
 * null.
 */
package io.cloudx.sdk

/**
 * Impression-level revenue the publisher reports from another [platform] (e.g. a mediation it
 * runs itself). Blank strings count as absent.
 */
data class CloudXRevenueData(
    val platform: Platform,
    val revenue: Double?,
    val currencyCode: String? = null,
    val precision: Precision? = null,
    val countryCode: String? = null,
    val networkName: String? = null,
    val adUnitId: String? = null,
    val thirdPartyAdPlacementId: String? = null,
    val adFormat: String? = null,
    val creativeId: String? = null,
    val networkPlacement: String? = null,
    val userSegment: String? = null,
) {
    /** The platform the revenue comes from, by name; a blank name drops the report. */
    data class Platform(val name: String)

    /**
     * The same four levels as CloudXArbiterPrecision, but without wire tokens.
     */
    enum class Precision { EXACT, ESTIMATED, PUBLISHER_DEFINED, UNDEFINED }
}
