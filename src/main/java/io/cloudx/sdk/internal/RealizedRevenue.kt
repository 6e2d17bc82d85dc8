/*
 * Holds a US dollar revenue amount with its precision token.
 */
package io.cloudx.sdk.internal

internal data class RealizedRevenue(
    val revenueUsd: Double,
    val precision: String
)
