package io.cloudx.sdk.internal.initialization

/**
 * Outcome of an init gate.
 *
 * - [WAITED]: the caller suspended on one or more in-flight adapter inits before proceeding.
 * - [NOT_WAITED]: the caller proceeded without waiting.
 */
enum class BidderInitGate {
    /**
     * Callers record which path was taken for the bidder init gate.
     */
    WAITED,
    NOT_WAITED,
}
