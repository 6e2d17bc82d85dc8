/*
 * Converts each CloudX ad revenue event into a SingularAdData priced in USD and hands it to
 * Singular.adRevenue. An empty network name falls back to "CloudX". Placement and network
 * placement are added only when they are present and non-empty.
 */
package io.cloudx.connector.singular

import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

/**
 * Forwards CloudX ad revenue events to Singular SDK for attribution.
 */
public object Connector : CloudXAdRevenueListener {

  private const val AD_PLATFORM = "CloudX"
  private const val CURRENCY_USD = "USD"
  private const val FALLBACK_NETWORK = "CloudX"

  override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
    SingularAdData(AD_PLATFORM, CURRENCY_USD, cloudXAd.revenue)
      .withNetworkName(cloudXAd.networkName.ifEmpty { FALLBACK_NETWORK })
      .withAdUnitId(cloudXAd.adUnitId)
      .withAdType(cloudXAd.adFormat.name)
      .withPrecision(cloudXAd.revenuePrecision)
      .also { ad ->
        cloudXAd.placement
          ?.takeIf(String::isNotEmpty)
          ?.let { ad.withAdPlacementName(it) }

        // The network placement becomes Singular's ad unit name, which is kept apart from the ad
        // unit ID set above.
        cloudXAd.networkPlacement
          ?.takeIf(String::isNotEmpty)
          ?.let { ad.withAdUnitName(it) }
      }
      .let { Singular.adRevenue(it) }
  }
}
