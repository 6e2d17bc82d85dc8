/*
 * Hands a privacy handler the current privacy values, plus a context and logger for the network
 * SDK.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import io.cloudx.sdk.CloudXLogger

/**
 * What [CloudXAdapterPrivacyHandler.updatePrivacySettings] receives.
 */
interface CloudXAdapterPrivacyParams {
    val context: Context
    val settings: CloudXAdapterPrivacySettings
    val logger: CloudXLogger
}
