/*
 * A single-method hook for auction response bodies. As a fun interface it can be given as a
 * lambda.
 */
package io.cloudx.sdk.internal.bid

/** Receives the raw body of every successful auction response, which may carry a new config. */
internal fun interface AuctionConfigSignalSink {
    fun onAuctionResponse(body: String)

    /**
     * none lets a caller with no config handling pass a no-op.
     */
    companion object {
        /** Ignores every body. */
        val none: AuctionConfigSignalSink = AuctionConfigSignalSink {}
    }
}
