/*
 * Builds OM SDK sessions for the HTML pages rendered in the SDK's WebViews, and derives their
 * content URL from a bid's advertiser domains.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.webkit.WebView
import com.iab.omid.library.cloudxio.adsession.AdSession
import com.iab.omid.library.cloudxio.adsession.AdSessionConfiguration
import com.iab.omid.library.cloudxio.adsession.AdSessionContext
import com.iab.omid.library.cloudxio.adsession.CreativeType
import com.iab.omid.library.cloudxio.adsession.ImpressionType
import com.iab.omid.library.cloudxio.adsession.Owner
import com.iab.omid.library.cloudxio.adsession.Partner

/** Creates the OMID sessions of renderer WebViews. */
internal object OmidSessionFactory {

    /** The first advertiser domain as an https URL; null without one. */
    fun contentUrlFromAdomain(adomain: List<String>?): String? {
        val domain = adomain?.firstOrNull { it.isNotBlank() }?.trim() ?: return null
        return if (domain.contains("://")) domain else "https://$domain"
    }

    /** An HTML display session whose impression the SDK reports when the ad is shown. */
    fun createHtmlSession(partner: Partner, webView: WebView, creativeInfo: OmidCreativeInfo): AdSession {
        val context = AdSessionContext.createHtmlAdSessionContext(
            partner,
            webView,
            creativeInfo.contentUrl,
            creativeInfo.bidId,
        )
        // HTML display, with the native side owning impression events and no owner for media
        // events: the SDK reports the impression through AdEvents, not the page.
        val configuration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.BEGIN_TO_RENDER,
            Owner.NATIVE,
            Owner.NONE,
            false,
        )
        return AdSession.createAdSession(configuration, context)
    }
}
