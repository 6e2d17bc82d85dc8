/*
 * Keeps one OM SDK helper per process, reached through instance. The helper activates the library
 * on demand, reads the service script once from a raw resource, and builds the partner identity
 * that sessions need. partnerOrNull tries activation on every call and hands out the lazily built
 * partner only while the library is active.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import com.iab.omid.library.cloudxio.Omid
import com.iab.omid.library.cloudxio.adsession.Partner
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * The process's OM SDK: activation, the SDK's partner identity, and the OM SDK service script
 * that measured creatives load (raw resource `omsdk_v1`).
 */
internal class OmidManager(private val context: Context) {

    private val logger = CXLogger.forComponent("OmidManager")

    private val partner: Partner by lazy {
        Partner.createPartner(PARTNER_NAME, BuildInfoProvider().sdkVersion)
    }

    /** The service script, or null if it can't be read; read once. */
    val serviceScript: String? by lazy {
        // A read failure is logged and lazy caches the null result, so the resource is not read
        // again.
        runCatching {
            context.resources.openRawResource(R.raw.omsdk_v1).bufferedReader().use { it.readText() }
        }.onFailure { logger.e("Failed to read the OM SDK service script", it) }.getOrNull()
    }

    /** Activates the OM SDK if needed (main thread); true once it is active. */
    fun activate(): Boolean {
        // Activation is retried on each call while the library is inactive. Its exception is
        // logged, and the final isActive check alone decides the result.
        if (!Omid.isActive()) {
            runCatching { Omid.activate(context) }
                .onFailure { logger.e("OM SDK activation failed", it) }
        }
        return Omid.isActive()
    }

    /** The partner sessions are created for, or null while the OM SDK can't be activated. */
    fun partnerOrNull(): Partner? = if (activate()) partner else null

    companion object {
        private const val PARTNER_NAME = "Cloudxio"

        private val singleton = ContextSingleton(::OmidManager)

        fun instance(context: Context): OmidManager = singleton.get(context)
    }
}
