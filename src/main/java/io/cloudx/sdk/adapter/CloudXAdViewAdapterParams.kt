/*
 * Inputs to an ad view adapter, covering the bid, the slot size, the SDK hints, and the listener
 * and logger it reports through.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/**
 * What [CloudXAdViewAdapterFactory.create] receives: [adm] is the bid's markup, [serverExtras] the
 * bid's adapter extras and [localExtras] the SDK's own hints.
 */
interface CloudXAdViewAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    /**
     * Hints from the SDK, not from the bid; values may be null.
     */
    val localExtras: Map<String, Any?>
    /**
     * The slot size, e.g. CloudXAdViewSize.standard (320x50) for a banner or MREC (300x250).
     */
    val adViewSize: CloudXAdViewSize
    val listener: CloudXAdViewAdapterListener
    val logger: CloudXLogger
}
