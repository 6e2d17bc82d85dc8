/*
 * The completion listener travels inside the params, together with the test flag and logger, so
 * initialize returns nothing and reports its outcome later through that listener.
 */
package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXLogger

/**
 * What [CloudXMediatorInitializer.initialize] receives; [serverExtras] is the mediator's
 * `initData` from the config.
 */
@Keep
interface CloudXMediatorInitParams {
    val context: Context
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXMediatorInitListener
    val logger: CloudXLogger
}
