package io.cloudx.sdk.adapter

/**
 * Supplies a network's signals (a bid token, cached fills) for each bid request. An adapter ships
 * it as the Kotlin object `<adapter package prefix>BidRequestExtrasProvider`.
 */
abstract class CloudXAdapterBidRequestExtrasProvider {
    /** The thread [provideExtras] is called on. */
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /** Answers once through the params' listener. */
    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)
}
