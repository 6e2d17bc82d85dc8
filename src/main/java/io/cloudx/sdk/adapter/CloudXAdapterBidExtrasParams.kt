/*
 * Inputs for a bid extras request: the ad unit and format the bid is for, the bid's server extras,
 * the SDK version, and the listener that gets the answer.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger

/**
 * What an adapter receives when asked for bid request extras or request readiness.
 */
interface CloudXAdapterBidExtrasParams {
    val context: Context
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val serverExtras: Bundle
    val listener: CloudXAdapterBidExtrasListener
    val logger: CloudXLogger
    /** The CloudX SDK version, e.g. "4.10.0". */
    val sdkVersion: String
}
