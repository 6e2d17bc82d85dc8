/*
 * Reports device and SDK build details: device fields come from android.os.Build, while the SDK
 * and API versions are fixed values; callers reach the private class only through the factory
 * function at the end.
 */
package io.cloudx.sdk.internal.buildinfo

private class BuildInfoProviderImpl : BuildInfoProvider {
    /**
     * Each of these getters reads android.os.Build again on every access instead of caching the
     * value.
     */
    override val sdkInt: Int get() = android.os.Build.VERSION.SDK_INT
    override val manufacturer: String get() = android.os.Build.MANUFACTURER
    override val model: String get() = android.os.Build.MODEL
    override val hardware: String get() = android.os.Build.HARDWARE
    override val versionRelease: String get() = android.os.Build.VERSION.RELEASE

    override val sdkVersion: String
        get() = "4.10.0"

    override val adapterApiVersion: Int
        get() = 1

    override val mediatorApiVersion: Int
        get() = 1

    override val sdkVersionCode: Int
        get() = 4010000
}

/** The build info of this device and SDK. */
fun BuildInfoProvider(): BuildInfoProvider = BuildInfoProviderImpl()
