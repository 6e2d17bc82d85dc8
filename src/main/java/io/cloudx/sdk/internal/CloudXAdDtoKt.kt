/*
 * Builds CloudXAd values as CloudXAdDto instances. toDto copies every field, and each with*
 * function copies all fields except the ones it replaces, leaving the receiver untouched.
 * BidContext.toCloudXAd builds the first ad from a bid context. It marks that ad with the cloudx
 * mediator name and packs the auction and bid payload strings into adValues through
 * cloudXAdValues.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.bid.BidContext

const val CLOUDX_MEDIATOR_NAME = "cloudx"

/**
 * Set as revenuePrecision by withTestModeRevenue, which also forces revenue to 0.0.
 */
const val TEST_MODE_REVENUE_PRECISION = "undefined"

@OptIn(InternalCloudXApi::class)
internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize
)

/**
 * Only the placement differs from the receiver, so passing null clears any placement the ad had.
 */
@OptIn(InternalCloudXApi::class)
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize
)

/**
 * Only the native ad differs from the receiver, so passing null removes an attached native ad.
 */
@OptIn(InternalCloudXApi::class)
internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    revenuePrecision = revenuePrecision,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize
)

/**
 * A key is added only when its value has content, so no key ever maps to an empty value. The first
 * two payloads use isNotEmpty while the rest use isNullOrBlank, so bidPayload " " is stored but
 * arbiterBidPayload " " is dropped.
 */
internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    priceSource: String? = null,
): Map<String, String> = buildMap {
    if (auctionPayload.isNotEmpty()) put("auction_payload", auctionPayload)
    if (bidPayload.isNotEmpty()) put("bid_payload", bidPayload)
    if (!arbiterAuctionPayload.isNullOrBlank()) put("arbiter_auction_payload", arbiterAuctionPayload)
    if (!arbiterBidPayload.isNullOrBlank()) put("arbiter_bid_payload", arbiterBidPayload)
    if (!priceSource.isNullOrBlank()) put("price_source", priceSource)
}

/**
 * mediatorAdUnitId repeats adUnitId, and revenuePrecision, nativeAd and adSize are not passed, so
 * they take the CloudXAdDto constructor defaults.
 */
@OptIn(InternalCloudXApi::class)
internal fun BidContext.toCloudXAd(adFormat: CloudXAdFormat, placement: String? = null): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = bid.networkNameRaw,
    networkPlacement = bid.networkPlacement,
    revenue = revenue,
    mediatorName = CLOUDX_MEDIATOR_NAME,
    mediatorAdUnitId = adUnitId,
    adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload,
        // Only AppLovin waterfall bids carry a price source in their adapter extras.
        priceSource = if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
            // A missing or blank value here leaves price_source out of the map, because
            // cloudXAdValues skips blank entries.
            bid.adapterExtras.getString("price_source")
        } else {
            null
        }
    ),
    creativeId = bid.creativeId
)

@OptIn(InternalCloudXApi::class)
internal fun CloudXAd.withTestModeRevenue(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = 0.0,
    revenuePrecision = TEST_MODE_REVENUE_PRECISION,
    mediatorName = mediatorName,
    mediatorAdUnitId = mediatorAdUnitId,
    nativeAd = nativeAd,
    adValues = adValues,
    creativeId = creativeId,
    adSize = adSize
)
