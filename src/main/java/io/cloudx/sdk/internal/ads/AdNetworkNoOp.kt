package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork

/** Ignores the network and always yields null. */
internal object AdNetworkNoOp : (AdNetwork) -> Nothing? {
    /**
     * Nothing? means the result can only be null, whatever network is passed.
     */
    override fun invoke(adNetwork: AdNetwork): Nothing? = null
}
