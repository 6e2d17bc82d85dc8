/*
 * Declares the device and SDK values an implementation must supply; the two version checks compare
 * sdkInt with platform API level constants, so they follow whatever sdkInt reports.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/** The device's build and the SDK's own version and API levels. */
interface BuildInfoProvider {
    val sdkInt: Int
    val manufacturer: String
    val model: String
    val hardware: String
    val versionRelease: String

    val sdkVersion: String
    val sdkVersionCode: Int
    val adapterApiVersion: Int
    val mediatorApiVersion: Int

    fun isAtLeastNougat(): Boolean = sdkInt >= Build.VERSION_CODES.N

    fun isAtLeastTiramisu(): Boolean = sdkInt >= Build.VERSION_CODES.TIRAMISU
}
