/*
 * Runs device and app signal lookups in the background so later work can read them without
 * waiting. Each public method launches fire-and-forget coroutines on one shared scope backed by a
 * small pool of daemon threads. Callers never block, and the launched tasks run in parallel up to
 * the pool size. cancelPending stops work still queued or running in that scope without closing
 * the scope itself, so later calls can still launch tasks.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

internal object CXDeviceSignalWarmUp {

    private const val WARM_UP_THREADS = 4
    private const val KEEP_ALIVE_SECONDS = 10L

    /**
     * Because the queue is unbounded, the pool never grows past four threads; a fifth task waits
     * in the queue.
     */
    private val warmUpScope = run {
        val executor = ThreadPoolExecutor(
            WARM_UP_THREADS, WARM_UP_THREADS,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, LinkedBlockingQueue(),
            ThreadFactory { r -> Thread(r, "CXSdkWarmUp").apply { isDaemon = true } }
        )
        // Lets even core threads exit after ten idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true)
        ThreadUtils.createScope("CXSdkWarmUp", executor.asCoroutineDispatcher())
    }

    /**
     * The six launches are independent, so one slow or failing provider does not delay the others
     * from starting.
     */
    fun warmImmediate(appContext: Context) {
        warmUpScope.launch { UserAgentProvider.instance(appContext).seedFromCache() }
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }

    fun warmForeground(appContext: Context) {
        warmUpScope.launch { WebViewInfoProvider.instance(appContext).warmUp() }
    }

    fun resolveUserAgent(appContext: Context) {
        warmUpScope.launch { UserAgentProvider.instance(appContext).warmUp() }
    }

    fun execute(block: () -> Unit) {
        warmUpScope.launch { block() }
    }

    /**
     * Only children of the scope's job are cancelled, so warmUpScope stays usable for later
     * launches.
     */
    fun cancelPending() {
        warmUpScope.coroutineContext.cancelChildren()
    }
}
