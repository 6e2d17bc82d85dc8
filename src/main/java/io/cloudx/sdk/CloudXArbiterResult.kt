/*
 * The outcome an arbiter listener receives; match bidId against the ids of the submitted bids.
 */
package io.cloudx.sdk

/**
 * The winner of an arbiter run: [bidId] is the [CloudXArbiterBid.id] of the winning bid, null with
 * platform [CloudXArbiterPlatform.NONE] when no bid won. [requestId] names the run.
 */
interface CloudXArbiterResult {
    val requestId: String
    val platform: CloudXArbiterPlatform
    val platformName: String
    val bidId: String?
    val extras: Map<String, String>
}
