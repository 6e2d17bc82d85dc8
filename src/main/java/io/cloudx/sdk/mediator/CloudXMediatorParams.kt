/*
 * Common base of the format-specific factory params; server-side values arrive as a Bundle, and
 * local ones as a Map with non-null values.
 */
package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXLogger

/**
 * What a mediator factory receives to create a mediator; [serverExtras] is the load plan entry's
 * `adUnitData`.
 */
@Keep
interface CloudXMediatorParams {
    val context: Context
    val serverExtras: Bundle
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    val localExtras: Map<String, Any>
}
