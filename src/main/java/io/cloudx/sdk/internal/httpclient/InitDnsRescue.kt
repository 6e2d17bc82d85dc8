package io.cloudx.sdk.internal.httpclient

import android.os.Build
import okhttp3.OkHttpClient

/**
 * Builds an init client whose DNS walks a cache-bypass rung (API 29+) and then the init-host
 * lookup, or returns null when the rescue client shouldn't be built.
 */
internal object InitDnsRescue {

    fun rescueClientFor(base: OkHttpClient): OkHttpClient? {
        // Returns null only when rescue is disabled and the device is below API 29.
        if (!shouldBuildRescueClient(Build.VERSION.SDK_INT, CloudXResilientDns.sinkholeRescueEnabled())) {
            return null
        }
        return base.newBuilder()
            .dns(
                CloudXResilientDns(
                    buildList {
                        // The cache-bypass rung is added only on API 29+, and it runs before the
                        // init-host lookup because list order sets the walk order.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            add(ResolverRung("cacheBypass", CacheBypassHostResolver(2000L)))
                        }
                        add(ResolverRung("initHost", CloudXInitHostLookup.shared))
                    },
                ),
            )
            .build()
    }

    /**
     * Rescue is built on API 29+ even when the flag is off; the flag only matters on older
     * devices.
     */
    internal fun shouldBuildRescueClient(sdkInt: Int, rescueEnabled: Boolean): Boolean =
        rescueEnabled || sdkInt >= Build.VERSION_CODES.Q
}
