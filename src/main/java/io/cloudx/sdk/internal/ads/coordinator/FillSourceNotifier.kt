package io.cloudx.sdk.internal.ads.coordinator

/**
 * Told where each successful load's ad came from: "auction", "preserved" (a parked fill) or
 * "preload".
 */
internal interface FillSourceNotifier {
    fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String)
}

/** Tells no one. */
internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) = Unit
}
