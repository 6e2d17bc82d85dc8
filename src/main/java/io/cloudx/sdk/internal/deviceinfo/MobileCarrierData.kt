package io.cloudx.sdk.internal.deviceinfo

/** The mobile network operator's name and its "mcc-mnc" code; empty when unknown. */
data class MobileCarrierData(
    val carrier: String,
    val mccmnc: String,
)
