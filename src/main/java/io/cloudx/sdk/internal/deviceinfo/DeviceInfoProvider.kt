/*
 * Assembles a DeviceInfo snapshot from build properties, app resources, the default locale and
 * carrier data, computing it on the first read of deviceInfo and reusing that result afterwards.
 * Carrier and mccmnc come from stored values when present, otherwise from a fresh telephony lookup
 * that also stores them. instance() returns the provider held by a ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Locale

/**
 * Builds [DeviceInfo] lazily and caches as a process-wide singleton.
 * Mobile-carrier and `mccmnc` are persisted on the first call so later constructs read them immediately.
 */
class DeviceInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val carrierProvider: MobileCarrierProvider = MobileCarrierProvider.instance(appContext),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("DeviceInfoProvider")

    val deviceInfo: DeviceInfo by lazy {
        computeDeviceInfo()
    }

    private fun computeDeviceInfo(): DeviceInfo {
        // Stored values win whenever the carrier key exists, even if it holds an empty string, so
        // the telephony lookup runs only when nothing was stored yet.
        val (carrier, mccmnc) = carrierProvider.persistedOrNull()
            ?: carrierProvider.resolveAndPersist()

        // Locale and resources are read once here; later locale changes don't show up in the
        // cached result.
        return DeviceInfo(
            manufacturer = buildInfo.manufacturer,
            model = buildInfo.model,
            hardware = buildInfo.hardware,
            tablet = appContext.resources.getBoolean(R.bool.isTablet),
            os = "android",
            osv = buildInfo.versionRelease,
            apiLevel = buildInfo.sdkInt,
            language = Locale.getDefault().toLanguageTag(),
            carrier = carrier,
            mccmnc = mccmnc,
            screenDensity = appContext.resources.displayMetrics.density,
        )
    }

    companion object {
        private val singleton = ContextSingleton {
            DeviceInfoProvider(it, BuildInfoProvider())
        }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
