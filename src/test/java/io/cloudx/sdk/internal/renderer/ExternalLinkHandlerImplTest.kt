/*
 * Exercises ExternalLinkHandlerImpl, which takes a URL, starts an activity for it and returns a
 * Result. It also covers the MRAID web client and RendererClickUrlPolicy, which decide which URLs
 * reach such a handler. Robolectric's shadow application records every started intent, so each
 * case calls the handler and then pops nextStartedActivity to inspect the launch. Web links go out
 * as Custom Tabs intents in a new task, and store links as plain ACTION_VIEW. intent: URIs are
 * parsed with their component stripped. The web client forwards only main-frame navigations that
 * follow a touch recorded by RendererTouchTracker.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.mraid.MraidWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** How the renderer opens an ad's links: which URLs, by which launch, and only on a user's touch. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinkHandlerImplTest {

    private val app = RuntimeEnvironment.getApplication()
    private val handler = ExternalLinkHandlerImpl(app)

    /**
     * Pops the oldest intent the shadow application recorded, so each call consumes exactly one
     * launch.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun opensEachSchemeItsOwnWay() {
        assertTrue(handler("https://adv.test/page").isSuccess)
        val web = nextStarted()
        assertEquals(Uri.parse("https://adv.test/page"), web.data)
        // The Custom Tabs session extra marks an https link as launched through Custom Tabs rather
        // than as a bare view intent.
        assertTrue("Custom Tabs", web.hasExtra("android.support.customtabs.extra.SESSION"))
        // The handler holds the application context, not an activity, so its launches need
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(web.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(handler("market://details?id=com.adv").isSuccess)
        val store = nextStarted()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.adv"), store.data)
        assertFalse(store.hasExtra("android.support.customtabs.extra.SESSION"))

        // The intent: URI names an explicit component. The handler clears it and keeps only the
        // package, so the launch resolves by package and data alone.
        assertTrue(handler("intent://open#Intent;scheme=adv;package=com.adv;component=com.adv/.Hidden;end").isSuccess)
        val deeplink = nextStarted()
        assertNull(deeplink.component)
        assertEquals("com.adv", deeplink.`package`)
    }

    @Test
    fun anIntentNobodyHandlesFallsBackToItsBrowserUrl() {
        // With checkActivities on, startActivity throws ActivityNotFoundException unless the
        // shadow package manager resolves the intent. Only the fallback https view is registered
        // here.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://adv.test/fallback")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } },
        )

        // S.browser_fallback_url is a percent-encoded string extra. Because nothing handles the
        // adv scheme, the handler opens the decoded fallback URL instead.
        val withFallback = "intent://open#Intent;scheme=adv;S.browser_fallback_url=https%3A%2F%2Fadv.test%2Ffallback;end"
        assertTrue(handler(withFallback).isSuccess)
        assertEquals(Uri.parse("https://adv.test/fallback"), nextStarted().data)

        // Without a fallback URL, the failure comes back inside the Result instead of being
        // thrown.
        val failure = handler("intent://open#Intent;scheme=adv;end").exceptionOrNull()
        assertTrue(failure is ActivityNotFoundException)
    }

    @Test
    fun mraidNavigationOpensOnlyRightAfterATouch() {
        val opened = mutableListOf<String>()
        val touchTracker = RendererTouchTracker()
        val client = MraidWebViewClient(
            logger = CXLogger.forComponent("test"),
            externalLinkHandler = { opened += it; Result.success(Unit) },
            touchTracker = touchTracker,
            isDestroyed = { false },
            telemetry = NoopRendererTelemetry,
        )

        // No touch has been recorded yet, so the navigation is consumed (true) and nothing is
        // opened.
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://adv.test/auto")))
        touchTracker.onTouch()
        // A subframe navigation returns false, leaving the WebView to load it in the frame, even
        // right after a touch.
        assertFalse(client.shouldOverrideUrlLoading(null, request("https://frame.test/", mainFrame = false)))
        // A javascript: URL is consumed but never opened. The touch still counts for the next
        // https click, as the final list shows.
        assertTrue(client.shouldOverrideUrlLoading(null, request("javascript:alert(1)")))
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://adv.test/click")))

        assertEquals(listOf("https://adv.test/click"), opened)
    }

    @Test
    fun urlPolicyKeepsOnlyLoadableImagesAndSafeClicks() {
        // Image URLs are trimmed and kept only for http(s). Other schemes, data URIs and empty
        // strings all become null.
        assertEquals("https://cdn.test/i.png", RendererClickUrlPolicy.toImageUrl(" https://cdn.test/i.png "))
        listOf("ftp://cdn.test/i.png", "data:image/png;base64,AA==", "").forEach {
            assertNull(it, RendererClickUrlPolicy.toImageUrl(it))
        }

        listOf("https://adv.test/", "market://details?id=a", "intent://x#Intent;end").forEach {
            assertEquals(it, RendererClickUrlPolicy.toClickUrl(it))
        }
        // Click URLs are rejected for javascript: in any letter case, data:, file: and blank
        // strings.
        listOf("javascript:alert(1)", "JavaScript:x", "data:text/html,x", "file:///sdcard/x", " ").forEach {
            assertNull(it, RendererClickUrlPolicy.toClickUrl(it))
        }
    }

    /**
     * Minimal request stub. hasGesture is always false, so any touch decision must come from the
     * tracker.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
