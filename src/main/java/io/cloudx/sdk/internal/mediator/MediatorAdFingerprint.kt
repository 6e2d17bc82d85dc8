package io.cloudx.sdk.internal.mediator

/**
 * Identity of a mediator ad, made of its creative id, network placement and
 * the mediator's own auction id, if any.
 */
internal data class MediatorAdFingerprint(
    val creativeId: String?,
    val networkPlacement: String?,
    val mediationAuctionId: String? = null,
)
