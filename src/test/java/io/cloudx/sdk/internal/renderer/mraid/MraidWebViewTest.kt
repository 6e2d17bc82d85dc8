/*
 * Tests MraidWebView.loadHtml, a suspend call that wraps the creative in a page, hands it to
 * loadDataWithBaseURL and completes only when the WebView client reports the page finished or
 * failed. startLoad runs the call in a Main-dispatcher coroutine and idles the looper once. At
 * that point the page has been submitted but the Deferred is still pending. The tests then read
 * the submitted HTML from the shadow WebView and drive the installed WebViewClient directly,
 * idling again so the coroutine can resume. The placement type decides whether the inline video
 * mute hook is injected.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The MRAID runtime reaches the creative's page first, and a load ends with the page. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class MraidWebViewTest {

    /**
     * The link handler always succeeds, and no navigation happens in these tests.
     */
    private fun webView(placementType: MraidPlacementType) = MraidWebView(
        context = RuntimeEnvironment.getApplication(),
        placementType = placementType,
        externalLinkHandler = ExternalLinkHandler { Result.success(Unit) },
        rendererTelemetry = NoopRendererTelemetry,
        omidCreativeInfo = OmidCreativeInfo(bidId = "bid", contentUrl = null),
    )

    /**
     * Idling runs the coroutine up to its suspension after submitting the page, which is what
     * makes lastLoadDataWithBaseURL readable.
     */
    private fun MraidWebView.startLoad(): Deferred<CXResult<Unit>> =
        CoroutineScope(Dispatchers.Main).async { loadHtml("<div id=\"ad\"></div>", "ifa-1", lat = false) }
            .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun theRuntimeRunsBeforeTheCreativeAndTheLoadEndsWithThePage() {
        val inline = webView(MraidPlacementType.INLINE)
        val load = inline.startLoad()
        val page = shadowOf(inline).lastLoadDataWithBaseURL.data
        // window.mraid must appear before the creative's markup so the creative's scripts find the
        // runtime already defined. If either string is absent, indexOf gives -1 and the range
        // check fails.
        assertTrue(page.indexOf("window.mraid =") in 0 until page.indexOf("<div id=\"ad\">"))
        // The IFA passed to loadHtml is serialized into the page's JSON environment.
        assertTrue(page.contains("\"ifa\":\"ifa-1\""))
        assertTrue(page.contains("clxInlineVideoMute"))
        // The page has been submitted but not reported finished, so the load is still waiting.
        assertFalse(load.isCompleted)

        // Reporting the page finished is what resumes loadHtml. The following idle lets the
        // coroutine complete with Success.
        shadowOf(inline).webViewClient.onPageFinished(inline, "https://appassets.androidplatform.net")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(load.getCompleted() is CXResult.Success)

        val interstitial = webView(MraidPlacementType.INTERSTITIAL)
        interstitial.startLoad()
        // Interstitial pages get no inline mute hook.
        assertFalse(shadowOf(interstitial).lastLoadDataWithBaseURL.data.contains("clxInlineVideoMute"))
    }

    @Test
    fun aMainFrameErrorFailsTheLoad() {
        val webView = webView(MraidPlacementType.INTERSTITIAL)
        val load = webView.startLoad()

        // A main-frame host lookup error ends the load with Failure without any onPageFinished
        // call.
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrameRequest, error)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(load.getCompleted() is CXResult.Failure)
    }

    /**
     * isForMainFrame returns true, which makes this error count for the whole load.
     */
    private val mainFrameRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://appassets.androidplatform.net")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }
}
