/*
 * Drives one OM SDK session for an HTML WebView. injectInto adds the service script to the page;
 * onPageFinished creates, registers and starts the session and signals loaded; fireImpression
 * reports the impression at most once; finish ends the session. A fireImpression that comes before
 * the session exists returns without marking anything, so callers repeat it after onPageFinished.
 * Obstructions added early are queued until the session starts, and after finish no session starts
 * and nothing is queued. Library exceptions go through fail and never reach the caller.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import android.webkit.WebView
import com.iab.omid.library.cloudxio.ScriptInjector
import com.iab.omid.library.cloudxio.adsession.AdEvents
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory

/**
 * The OMID session of one renderer WebView: the service script goes into the HTML, the session
 * starts once the page finished, and the SDK fires the impression. OMID failures never fail the
 * ad; they are logged and tracked.
 */
internal class MraidOmidController(
    private val omidCreativeInfo: OmidCreativeInfo,
    private val omidManager: OmidManager,
    private val sessionFactory: OmidSessionFactory,
    private val telemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("MraidOmidController")

    private var session: AdSession? = null
    private var adEvents: AdEvents? = null
    /**
     * Set before the library call, so an impression whose call throws is not retried.
     */
    private var impressionFired = false
    private var finished = false

    /** Obstructions added before the session started. */
    private val pendingObstructions = mutableListOf<Triple<View, FriendlyObstructionPurpose, String>>()

    fun injectInto(html: String): String {
        // Without a readable service script the HTML is returned unchanged.
        val script = omidManager.serviceScript ?: return html
        return try {
            ScriptInjector.injectScriptContentIntoHtml(script, html)
        } catch (e: Exception) {
            fail("omid_inject_failed", e)
            html
        }
    }

    fun onPageFinished(webView: WebView) {
        // Repeated page finishes don't create a second session, and none starts after finish.
        if (session != null || finished) return
        // While the OM SDK can't be activated nothing starts, and queued obstructions wait for a
        // later page finish.
        val partner = omidManager.partnerOrNull() ?: return
        try {
            val started = sessionFactory.createHtmlSession(partner, webView, omidCreativeInfo)
            started.registerAdView(webView)
            pendingObstructions.forEach { (view, purpose, reason) -> started.addFriendlyObstruction(view, purpose, reason) }
            pendingObstructions.clear()
            // Obstructions are added after the view is registered and before start, and loaded is
            // signalled only after start.
            started.start()
            adEvents = AdEvents.createAdEvents(started).also { it.loaded() }
            // Assigned last, so if an earlier step throws, session stays null and a later page
            // finish tries again.
            session = started
        } catch (e: Exception) {
            fail("omid_session_start_failed", e)
        }
    }

    /** Fires the impression once, if the session started. */
    fun fireImpression() {
        val events = adEvents ?: return
        if (impressionFired) return
        impressionFired = true
        try {
            events.impressionOccurred()
        } catch (e: Exception) {
            fail("omid_impression_failed", e)
        }
    }

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        val current = session
        if (current == null) {
            // After finish, obstructions are dropped instead of queued.
            if (!finished) pendingObstructions += Triple(view, purpose, reason)
            return
        }
        try {
            current.addFriendlyObstruction(view, purpose, reason)
        } catch (e: Exception) {
            fail("omid_obstruction_failed", e)
        }
    }

    fun finish() {
        // finished is set first, so later page finishes and obstructions do nothing. The fields
        // are cleared before the library finish, so a throw there still leaves the controller
        // ended.
        finished = true
        pendingObstructions.clear()
        val current = session ?: return
        session = null
        adEvents = null
        try {
            current.finish()
        } catch (e: Exception) {
            fail("omid_finish_failed", e)
        }
    }

    private fun fail(event: String, e: Exception) {
        logger.e("OMID: $event", e)
        telemetry.track(event, e.message)
    }
}
