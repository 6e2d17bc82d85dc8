/*
 * Result sink of a bid extras provider; each provideExtras call ends in one of its two methods.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * Told once what a [CloudXAdapterBidRequestExtrasProvider.provideExtras] call produced.
 */
interface CloudXAdapterBidExtrasListener {
    /** [extras] go into the bid request under the network's key; an empty Bundle adds nothing. */
    fun onExtrasProvided(extras: Bundle)
    fun onExtrasProvisionFailed(error: CloudXError)
}
