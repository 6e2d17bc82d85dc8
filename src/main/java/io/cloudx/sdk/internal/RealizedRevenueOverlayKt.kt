/*
 * Turns a paid-event Bundle into a RealizedRevenue and overlays it on a CloudXAd.
 * toRealizedRevenue rejects non-USD currencies and missing, non-numeric, non-finite or negative
 * amounts. It converts micros to dollars and maps precisionType through toPrecisionToken.
 * withRealizedRevenue then replaces revenue and precision.
 */
package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd

private const val MICROS_PER_USD = 1_000_000.0

internal fun Bundle?.toRealizedRevenue(): RealizedRevenue? {
    if (this == null) return null
    val currencyCode = getString("currencyCode")
    // A missing or blank currency code is accepted as USD.
    if (!currencyCode.isNullOrBlank() && !currencyCode.equals("USD", ignoreCase = true)) {
        // Only USD values are accepted.
        return null
    }

    @Suppress("DEPRECATION")
    val valueMicros = get("valueMicros") as? Number
    // For example, valueMicros 1500 gives 0.0015 USD.
    val revenueUsd = valueMicros?.toDouble()?.div(MICROS_PER_USD) ?: return null
    if (!revenueUsd.isFinite() || revenueUsd < 0.0) return null

    return RealizedRevenue(revenueUsd = revenueUsd, precision = toPrecisionToken())
}

internal fun CloudXAd.withRealizedRevenue(realized: RealizedRevenue?): CloudXAd {
    if (realized == null) return this

    @OptIn(InternalCloudXApi::class)
    return CloudXAdDto(
        adFormat = adFormat,
        adUnitId = adUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = realized.revenueUsd,
        revenuePrecision = realized.precision,
        mediatorName = mediatorName,
        mediatorAdUnitId = mediatorAdUnitId,
        nativeAd = nativeAd,
        adValues = adValues,
        creativeId = creativeId,
        adSize = adSize
    )
}

/**
 * A missing key reads as 0, which maps to "undefined" like any unlisted code.
 */
internal fun Bundle.toPrecisionToken(): String = when (getInt("precisionType", 0)) {
    1 -> "estimated"
    2 -> "publisher_defined"
    3 -> "exact"
    else -> "undefined"
}
