/*
 * Bundles what an adapter's initializer gets: the context, the config's init extras, the test
 * flag, the listener it must answer, a logger and the SDK version.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

/**
 * What [CloudXAdapterInitializer.initialize] receives; [serverExtras] is the network's init data
 * from the config.
 */
interface CloudXAdapterInitParams {
    val context: Context
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
    val logger: CloudXLogger
    /** The CloudX SDK version, e.g. "4.10.0". */
    val sdkVersion: String
}
