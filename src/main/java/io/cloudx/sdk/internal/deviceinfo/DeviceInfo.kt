package io.cloudx.sdk.internal.deviceinfo

/**
 * What the SDK reports about the device.
 */
data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hardware: String,
    val tablet: Boolean,
    val os: String,
    val osv: String,
    val apiLevel: Int,
    val language: String,
    val carrier: String,
    val mccmnc: String,
    val screenDensity: Float,
)
