/*
 * A per-network hook that pushes the current consent and do-not-sell values into that network's
 * SDK.
 */
package io.cloudx.sdk.adapter

/**
 * Applies the SDK's privacy values to a network SDK. An adapter ships it as the Kotlin object
 * `<adapter package prefix>PrivacyHandler`; the SDK calls it at start and on every privacy change.
 */
abstract class CloudXAdapterPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}
