/*
 * Chooses between the main thread and a background thread for an adapter call.
 */
package io.cloudx.sdk.adapter

/**
 * The thread an adapter call must run on; the SDK dispatches the call accordingly.
 */
enum class CloudXAdapterThreadRequirement {
    MAIN,
    BACKGROUND,
}
