/*
 * Lists the loss reasons the SDK reports, each bound to its wire code.
 */
package io.cloudx.sdk.internal.telemetry

/**
 * Why a bid was not shown, sent as the OpenRTB loss reason [code].
 */
internal enum class LossReason(val code: Int) {
    INTERNAL_ERROR(1),
    EXPIRED(2),
    LOST_TO_HIGHER_BID(102),
}
