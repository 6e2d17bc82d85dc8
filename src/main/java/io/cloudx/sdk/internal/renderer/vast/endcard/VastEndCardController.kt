/*
 * Builds an ordered list of HTML end cards for a VAST ad: at most one companion card, followed by
 * double end cards. The init block picks the companion with selectCompanion and renders it with
 * companionHtml. It then renders the renderable server configs, or the single bid-level config if
 * none are renderable, with decHtml. Every page passes through wrapEndCardBody, and htmlEscape
 * guards the values inserted into it.
 */
package io.cloudx.sdk.internal.renderer.vast.endcard

import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import io.cloudx.sdk.internal.renderer.vast.VastTrackingEvent
import kotlin.comparisons.compareBy
import kotlin.math.abs

/**
 * Builds the end cards for a VAST ad: the best-fitting companion first,
 * followed by any renderable double end cards.
 */
internal class VastEndCardController(
    vastAd: VastAd,
    decConfig: DoubleEndCardConfig?,
    screenWidthPx: Int,
    screenHeightPx: Int,
    serverCards: List<DoubleEndCardConfig> = emptyList(),
) {
    /**
     * routesCreativeClick is true only for companions rendered from HTML or iframe resources;
     * static companions and double end cards set it false.
     */
    data class EndCard(
        val html: String,
        val clickThroughUrl: String?,
        val clickTrackingUrls: List<String>,
        val creativeViewUrls: List<String>,
        val kind: String,
        val routesCreativeClick: Boolean,
        val skipUrls: List<String> = emptyList(),
    )

    val cards: List<EndCard>

    /**
     * The companion card is added before any double end card, so index 0 holds the companion
     * whenever one is selected.
     */
    init {
        val result = mutableListOf<EndCard>()
        val companion = selectCompanion(vastAd.companions, screenWidthPx, screenHeightPx)
        companion?.let { companion ->
            result += EndCard(
                html = companionHtml(companion),
                clickThroughUrl = companion.clickThroughUrl,
                clickTrackingUrls = companion.clickTrackingUrls,
                creativeViewUrls = companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW].orEmpty(),
                kind = KIND_COMPANION,
                routesCreativeClick = companion.htmlResource != null || companion.iframeResourceUrl != null,
            )
        }

        // Server end cards take precedence. Fall back to the single bid-level
        // DEC when the server returned none. Non-renderable configs are skipped.
        val renderableServer = serverCards.filter { it.isRenderable() }
        /**
         * If no server card is renderable, the bid-level decConfig is used on its own; when that
         * is also null, no double end cards are added.
         */
        val toRender = renderableServer.ifEmpty { decConfig?.let { listOf(it) } ?: emptyList() }
        toRender.filter { it.isRenderable() }.forEach { dec ->
            result += EndCard(
                html = decHtml(dec),
                clickThroughUrl = dec.clickThrough,
                clickTrackingUrls = listOfNotNull(dec.clickTracking),
                creativeViewUrls = listOfNotNull(dec.impLink),
                kind = KIND_DEC,
                routesCreativeClick = false,
                skipUrls = listOfNotNull(dec.skipEvent),
            )
        }
        cards = result
    }

    /**
     * Returns null for negative or out-of-range indexes instead of throwing.
     */
    fun cardAt(index: Int): EndCard? = cards.getOrNull(index)

    companion object {
        const val KIND_COMPANION = "companion"
        const val KIND_DEC = "dec"

        // Picks the renderable companion whose area is closest to the screen's;
        // companions without dimensions rank last.
        fun selectCompanion(
            companions: List<VastCompanion>,
            screenWidthPx: Int,
            screenHeightPx: Int,
        ): VastCompanion? {
            // A companion counts as renderable only if it has at least one of a static, HTML or
            // iframe resource.
            val renderable = companions.filter {
                it.staticResourceUrl != null || it.htmlResource != null || it.iframeResourceUrl != null
            }
            return renderable.minWithOrNull(compareBy<VastCompanion> { companion ->
                val hasDimensions = companion.widthPx > 0 && companion.heightPx > 0
                if (!hasDimensions) {
                    // Long.MAX_VALUE exceeds any real area difference, so companions with a zero
                    // or negative side sort after all sized ones.
                    Long.MAX_VALUE
                } else {
                    // Both areas are computed as Long so that large pixel sizes cannot overflow
                    // Int. For example, a 1080x1920 screen gives 2,073,600; a 320x480 companion
                    // differs by 1,920,000, while a 1080x1920 one differs by 0 and wins.
                    val companionArea = companion.widthPx.toLong() * companion.heightPx.toLong()
                    val screenArea = screenWidthPx.toLong() * screenHeightPx.toLong()
                    abs(companionArea - screenArea)
                }
            }.thenBy {
                // Ties on area difference are broken by comparing the first non-null resource
                // string lexicographically.
                it.staticResourceUrl ?: it.htmlResource ?: it.iframeResourceUrl.orEmpty()
            })
        }

        fun companionHtml(companion: VastCompanion): String {
            // Resource precedence is HTML first, then iframe URL, then static resource.
            companion.htmlResource?.let { return wrapEndCardBody(it) }
            companion.iframeResourceUrl?.let { iframeResourceUrl ->
                val src = htmlEscape(iframeResourceUrl)
                return wrapEndCardBody("""<iframe src="$src" frameborder="0" scrolling="no" style="border:0;margin:0;width:100%;height:100%;"></iframe>""")
            }
            // A missing static URL becomes an empty src.
            val src = htmlEscape(companion.staticResourceUrl.orEmpty())
            return if (companion.staticResourceMimeType.isJavaScriptCreative()) {
                // The script tag is escaped as a whole because it sits inside the srcdoc
                // attribute, so the URL ends up escaped twice, once for each level of nesting.
                val srcdoc = htmlEscape("""<script src="$src"></script>""")
                wrapEndCardBody("""<iframe sandbox="allow-scripts" srcdoc="$srcdoc" frameborder="0" scrolling="no" style="border:0;margin:0;width:100%;height:100%;"></iframe>""")
            } else {
                // A missing altText yields an empty alt attribute.
                val alt = htmlEscape(companion.altText.orEmpty())
                wrapEndCardBody("""<img src="$src" alt="$alt" style="max-width:100%;max-height:100%;object-fit:contain;">""")
            }
        }

        fun decHtml(dec: DoubleEndCardConfig): String {
            // Each of the icon, name and call-to-action parts is omitted when its config value is
            // null.
            val iconHtml = dec.appIconUrl?.let {
                """<img src="${htmlEscape(it)}" alt="" style="width:96px;height:96px;border-radius:20px;">"""
            }.orEmpty()
            val nameHtml = dec.appName?.let { """<h1>${htmlEscape(it)}</h1>""" }.orEmpty()
            val ctaHtml = dec.ctaText?.let { """<div class="cta">${htmlEscape(it)}</div>""" }.orEmpty()
            return wrapEndCardBody(
                """<div class="dec">$iconHtml$nameHtml$ctaHtml</div>""",
                extraCss = """
                    .dec{display:flex;flex-direction:column;align-items:center;gap:16px;color:#fff;
                         font-family:sans-serif;text-align:center;}
                    .dec h1{font-size:22px;margin:0;}
                    .cta{background:#fff;color:#000;border-radius:24px;padding:12px 32px;
                         font-size:16px;font-weight:bold;}
                """.trimIndent(),
            )
        }

        // extraCss is inserted after the base rules, so its selectors can override them.
        fun wrapEndCardBody(body: String, extraCss: String = ""): String = """
            <!doctype html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            <style>
            html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}
            body{display:flex;align-items:center;justify-content:center;}
            $extraCss
            </style>
            </head>
            <body>$body</body>
            </html>
        """.trimIndent()

        // The ampersand is replaced first; otherwise the entities produced by the later
        // replacements would be escaped again.
        fun htmlEscape(value: String): String = value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

        // A null MIME type yields false; for example, "application/javascript" or
        // "text/JavaScript" yields true.
        fun String?.isJavaScriptCreative(): Boolean =
            this?.contains("javascript", ignoreCase = true) == true
    }
}
