/*
 * One provider exists per process, through ContextSingleton. getAppInfo caches its result in a
 * volatile field only after a successful read, so a failed read is tried again on the next call.
 * warmUp primes that cache at startup without letting a failure escape.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext

/** Reads [AppInfo] from the package manager once, on IO, and keeps it for the process. */
class AppInfoProvider(private val context: Context) {

    private val logger: CloudXLogger = CXLogger.forComponent("AppInfoProvider")

    @Volatile
    private var appInfo: AppInfo? = null

    /** Failures are only logged here; [getAppInfo] throws them to its caller. */
    suspend fun warmUp() {
        try {
            getAppInfo()
        } catch (e: Exception) {
            logger.w("App info unavailable", e)
        }
    }

    suspend fun getAppInfo(): AppInfo = appInfo ?: withIOContext {
        // Flags 0 asks for no extra package data. The lookup is for the app's own package.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // A null versionName becomes an empty string. versionCode uses the long version code as
        // text, so 42 becomes "42".
        AppInfo(
            packageName = context.packageName,
            appVersion = packageInfo.versionName.orEmpty(),
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
        ).also { appInfo = it }
    }

    companion object {
        /**
         * ContextSingleton builds the provider from a Context, and instance returns its result.
         */
        private val singleton = ContextSingleton(::AppInfoProvider)
        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
