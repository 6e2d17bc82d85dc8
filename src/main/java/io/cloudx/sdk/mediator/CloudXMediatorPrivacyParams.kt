/*
 * Repeats every field of CloudXMediatorParams plus settings, without extending that interface, and
 * carries no ad unit id.
 */
package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXLogger

/**
 * What [CloudXMediatorPrivacyHandler.updatePrivacySettings] receives.
 */
@Keep
interface CloudXMediatorPrivacyParams {
    val context: Context
    val settings: CloudXMediatorPrivacySettings
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    val serverExtras: Bundle
    val localExtras: Map<String, Any>
}
