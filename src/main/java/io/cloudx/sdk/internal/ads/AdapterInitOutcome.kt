package io.cloudx.sdk.internal.ads

/** How an adapter's initialization ended: how long it was waited for and whether it failed. */
internal data class AdapterInitOutcome(
    val durationMs: Long,
    val failed: Boolean,
)
