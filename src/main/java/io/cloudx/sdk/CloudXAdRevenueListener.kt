/*
 * Revenue callback, registered on one ad or globally through CloudX.
 */
package io.cloudx.sdk

/**
 * Told of the revenue of each ad impression.
 */
interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}
