package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/**
 * The error callback every ad adapter listener shares.
 */
interface CloudXAdapterErrorListener {
    /** A load or show failed; [extraInfo] carries network details such as the creative id. */
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}
