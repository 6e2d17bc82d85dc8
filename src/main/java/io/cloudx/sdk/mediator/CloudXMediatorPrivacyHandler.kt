/*
 * Each call passes the whole CloudXMediatorPrivacySettings rather than a change, so every update
 * can be applied on its own.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Applies the SDK's privacy values to a mediation SDK. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.PrivacyHandler`; the SDK calls it at start and on every privacy change.
 */
@Keep
abstract class CloudXMediatorPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}
