package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener

/**
 * A revenue listener of the SDK itself: [AdRevenueDispatcher] always notifies it, before the
 * global listeners and whatever the ad's bidder.
 */
internal interface InternalAdRevenueObserver : CloudXAdRevenueListener
