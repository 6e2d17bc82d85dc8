package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot

/**
 * What one orchestrator load reads from its config snapshot once, at its start; [loadSnapshot]
 * is null when the snapshot failed.
 */
internal data class Captured(
    val configPayload: String?,
    val adUnitName: String?,
    val loadSnapshot: AuctionLoadSnapshot?,
)
