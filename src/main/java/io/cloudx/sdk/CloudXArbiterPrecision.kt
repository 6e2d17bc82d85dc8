/*
 * Precision levels of custom arbiter bids, each with its wire token.
 */
package io.cloudx.sdk

/**
 * How far a custom bid's revenue can be trusted; [token] is its name on the wire.
 */
enum class CloudXArbiterPrecision(val token: String) {
    EXACT("exact"),
    ESTIMATED("estimated"),
    PUBLISHER_DEFINED("publisher_defined"),
    UNDEFINED("undefined");

    /**
     * The token is trimmed and compared without case, so " Exact " gives EXACT and "foo" gives
     * UNDEFINED.
     */
    companion object {
        /** Unknown tokens give [UNDEFINED]. */
        @JvmStatic
        fun of(token: String): CloudXArbiterPrecision =
            entries.firstOrNull { it.token.equals(token.trim(), ignoreCase = true) } ?: UNDEFINED
    }
}
