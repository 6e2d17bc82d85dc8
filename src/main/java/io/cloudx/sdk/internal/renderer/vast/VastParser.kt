/*
 * Turns a VAST XML string into a VastAd by walking the DOM from the VAST root to the first Ad's
 * InLine, then to the first Linear creative and its MediaFiles, and finally gathering impression,
 * error, click and tracking URLs plus companions. Any failure along that path, from unparsable XML
 * to a linear with no usable media file, is thrown as VastParseException with a message naming the
 * cause. The private Element helpers look only at direct children by exact tag name and turn blank
 * text into null, so absent and empty values look the same to callers.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A VAST document the renderer can't play; [message] says why. */
internal class VastParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Reads the first ad of a VAST document. Only InLine ads are played: a Wrapper (an ad served
 * from another URL) is refused, as is an ad without a linear video.
 */
internal object VastParser {

    /**
     * The checks below run in order, so the first missing piece decides the message; for example,
     * an Ad holding only a Wrapper fails at the InLine step with the wrapper message.
     */
    fun parse(xml: String): VastAd {
        val root = try {
            // The entity resolver answers every external entity or DTD with an empty stream, so a
            // SYSTEM entity expands to nothing instead of reading the file it names; trimming
            // matters because whitespace before an XML declaration is a parse error.
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
                .parse(InputSource(StringReader(xml.trim()))).documentElement
        } catch (e: Exception) {
            // Parser and I/O failures, including truncated input such as <VAST><Ad>, are wrapped
            // here, and the original is kept as the cause.
            throw VastParseException("Malformed VAST XML", e)
        }
        if (root.tagName != "VAST") throw VastParseException("Not a VAST document: <${root.tagName}>")
        // Only the first Ad is read; any later Ad elements are ignored.
        val ad = root.child("Ad") ?: throw VastParseException("VAST document holds no ad")
        // The message tells a Wrapper apart from an Ad that has neither child.
        val inLine = ad.child("InLine") ?: throw VastParseException(
            if (ad.child("Wrapper") != null) "VAST wrappers are not supported" else "VAST ad has no InLine",
        )
        val creatives = inLine.child("Creatives")?.children("Creative").orEmpty()
        // The first Creative holding a Linear wins, and companion-only Creatives are skipped here;
        // the companion step still scans every Creative.
        val linear = creatives.firstNotNullOfOrNull { it.child("Linear") }
            ?: throw VastParseException("VAST ad has no linear creative")
        val mediaFiles = linear.child("MediaFiles")?.children("MediaFile").orEmpty()
            .mapNotNull { it.toMediaFile() }
        if (mediaFiles.isEmpty()) throw VastParseException("VAST ad has no media files")
        val videoClicks = linear.child("VideoClicks")
        return VastAd(
            impressionUrls = inLine.texts("Impression"),
            errorUrls = inLine.texts("Error"),
            mediaFiles = mediaFiles,
            clickThroughUrl = videoClicks?.child("ClickThrough")?.textOrNull(),
            clickTrackingUrls = videoClicks?.texts("ClickTracking").orEmpty(),
            trackingEvents = linear.trackingEvents(),
            companions = creatives.flatMap { it.child("CompanionAds")?.children("Companion").orEmpty() }
                .map { it.toCompanion() },
        )
    }

    /**
     * Returns null when the trimmed text is empty. A missing or non-numeric width or height
     * becomes 0, while a missing bitrate stays null; a bare type="video/webm" entry gives 0x0 with
     * no bitrate.
     */
    private fun Element.toMediaFile(): VastMediaFile? {
        val url = textOrNull() ?: return null
        return VastMediaFile(
            url = url,
            mimeType = getAttribute("type").ifBlank { null },
            widthPx = intAttribute("width") ?: 0,
            heightPx = intAttribute("height") ?: 0,
            bitrateKbps = intAttribute("bitrate"),
        )
    }

    /**
     * Unlike media files, a Companion is kept even when it has no resource at all, and every
     * resource field is then null.
     */
    private fun Element.toCompanion(): VastCompanion {
        val staticResource = child("StaticResource")
        return VastCompanion(
            widthPx = intAttribute("width") ?: 0,
            heightPx = intAttribute("height") ?: 0,
            staticResourceUrl = staticResource?.textOrNull(),
            staticResourceMimeType = staticResource?.getAttribute("creativeType")?.ifBlank { null },
            htmlResource = child("HTMLResource")?.textOrNull(),
            iframeResourceUrl = child("IFrameResource")?.textOrNull(),
            altText = child("AltText")?.textOrNull(),
            clickThroughUrl = child("CompanionClickThrough")?.textOrNull(),
            clickTrackingUrls = texts("CompanionClickTracking"),
            trackingEvents = trackingEvents(),
        )
    }

    /** `TrackingEvents/Tracking` URLs by event; events the renderer doesn't fire are dropped. */
    private fun Element.trackingEvents(): Map<VastTrackingEvent, List<String>> =
        child("TrackingEvents")?.children("Tracking").orEmpty()
            .mapNotNull { tracking ->
                val event = VastTrackingEvent.fromName(tracking.getAttribute("event")) ?: return@mapNotNull null
                // An event name that fromName rejects, or an empty URL, drops only that one
                // Tracking entry.
                val url = tracking.textOrNull() ?: return@mapNotNull null
                // The groupBy that follows keeps document order within each event, so two start
                // trackers give a two-item list.
                event to url
            }
            .groupBy({ it.first }, { it.second })

    /**
     * Only direct child nodes are checked, so text and comment nodes are skipped. Names must match
     * the tag exactly, including case.
     */
    private fun Element.children(name: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }
            .filterIsInstance<Element>()
            .filter { it.tagName == name }

    private fun Element.child(name: String): Element? = children(name).firstOrNull()

    private fun Element.texts(name: String): List<String> = children(name).mapNotNull { it.textOrNull() }

    /**
     * textContent joins all descendant text, CDATA included, and whitespace-only content counts as
     * absent.
     */
    private fun Element.textOrNull(): String? = textContent?.trim()?.ifEmpty { null }

    /**
     * getAttribute returns an empty string for a missing attribute, which toIntOrNull turns into
     * null, as it does for a value such as 12.5.
     */
    private fun Element.intAttribute(name: String): Int? = getAttribute(name).trim().toIntOrNull()
}
