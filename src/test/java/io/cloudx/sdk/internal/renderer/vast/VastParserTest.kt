/*
 * Exercises VastParser through parse alone, with three tests: one full InLine document checked
 * field by field, a table of inputs that must be refused with a given message fragment, and a
 * document whose DOCTYPE points an external entity at a real temporary file. Together the
 * assertions pin down the parser's blank-to-null and missing-attribute-to-zero rules, the dropping
 * of tracking events it doesn't fire, and the empty expansion of external entities.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VastParserTest {

    @Test
    fun readsTheInLineAdItPlays() {
        // The document mixes several cases: a CDATA impression padded with spaces, an
        // acceptInvitation tracker, a MediaFile whose text is only whitespace, and a second
        // Creative that holds only companions.
        val ad = VastParser.parse(
            """
            <VAST version="3.0"><Ad id="1"><InLine>
              <Impression><![CDATA[ https://t.test/imp ]]></Impression>
              <Error>https://t.test/err</Error>
              <Creatives>
                <Creative><Linear>
                  <TrackingEvents>
                    <Tracking event="start">https://t.test/start</Tracking>
                    <Tracking event="complete">https://t.test/complete</Tracking>
                    <Tracking event="acceptInvitation">https://t.test/unused</Tracking>
                  </TrackingEvents>
                  <VideoClicks>
                    <ClickThrough>https://adv.test/</ClickThrough>
                    <ClickTracking>https://t.test/click</ClickTracking>
                  </VideoClicks>
                  <MediaFiles>
                    <MediaFile type="video/mp4" width="1280" height="720" bitrate="1500">https://cdn.test/a.mp4</MediaFile>
                    <MediaFile type="video/webm">https://cdn.test/b.webm</MediaFile>
                    <MediaFile type="video/mp4" width="640" height="360">  </MediaFile>
                  </MediaFiles>
                </Linear></Creative>
                <Creative><CompanionAds>
                  <Companion width="320" height="480">
                    <StaticResource creativeType="image/png">https://cdn.test/c.png</StaticResource>
                    <CompanionClickThrough>https://adv.test/c</CompanionClickThrough>
                    <TrackingEvents><Tracking event="creativeView">https://t.test/cv</Tracking></TrackingEvents>
                  </Companion>
                </CompanionAds></Creative>
              </Creatives>
            </InLine></Ad></VAST>
            """,
        )

        // Trimming strips the spaces that surround the URL inside the CDATA section.
        assertEquals(listOf("https://t.test/imp"), ad.impressionUrls)
        assertEquals(listOf("https://t.test/err"), ad.errorUrls)
        // Only two of the three MediaFiles survive: the blank one is dropped, and b.webm, which
        // lacks size and bitrate attributes, reads as 0, 0 and null.
        assertEquals(
            listOf(
                VastMediaFile("https://cdn.test/a.mp4", "video/mp4", 1280, 720, 1500),
                VastMediaFile("https://cdn.test/b.webm", "video/webm", 0, 0, null),
            ),
            ad.mediaFiles,
        )
        assertEquals("https://adv.test/", ad.clickThroughUrl)
        assertEquals(listOf("https://t.test/click"), ad.clickTrackingUrls)
        // acceptInvitation is missing from the expected map, which shows that the parser drops
        // that tracker instead of refusing the ad.
        assertEquals(
            mapOf(
                VastTrackingEvent.START to listOf("https://t.test/start"),
                VastTrackingEvent.COMPLETE to listOf("https://t.test/complete"),
            ),
            ad.trackingEvents,
        )
        // single() also checks that the linear Creative adds no companion of its own.
        val companion = ad.companions.single()
        assertEquals(320 to 480, companion.widthPx to companion.heightPx)
        assertEquals("https://cdn.test/c.png", companion.staticResourceUrl)
        assertEquals("image/png", companion.staticResourceMimeType)
        // The companion declares no HTMLResource, so the field stays null.
        assertNull(companion.htmlResource)
        assertEquals("https://adv.test/c", companion.clickThroughUrl)
        assertEquals(listOf("https://t.test/cv"), companion.trackingEvents[VastTrackingEvent.CREATIVE_VIEW])
    }

    @Test
    fun refusesDocumentsWithNothingToPlay() {
        // A Linear with an empty MediaFiles element passes the linear check and then fails at the
        // media check.
        val linearWithoutMedia = "<Creatives><Creative><Linear><MediaFiles/></Linear></Creative></Creatives>"
        // Each entry maps an input to a fragment that must appear in the exception message; the
        // last input is cut short so that the XML parser itself fails.
        val refused = mapOf(
            "<VAST><Ad><Wrapper><VASTAdTagURI>https://t.test/vast</VASTAdTagURI></Wrapper></Ad></VAST>" to "wrappers",
            "<VAST><Ad><InLine>$linearWithoutMedia</InLine></Ad></VAST>" to "no media files",
            "<VAST version=\"3.0\"/>" to "no ad",
            "<html><body>ad</body></html>" to "Not a VAST document",
            "<VAST><Ad>" to "Malformed",
        )
        refused.forEach { (xml, reason) ->
            val error = assertThrows(VastParseException::class.java) { VastParser.parse(xml) }
            // The reason serves as the assertion label, so a failure names the input that broke.
            assertTrue("$reason: ${error.message}", error.message!!.contains(reason))
        }
    }

    @Test
    fun leavesExternalEntitiesUnread() {
        // The temporary file holds a known string, so the test could see whether the entity had
        // been expanded from it.
        val local = File.createTempFile("vast-entity", ".txt").apply { writeText("local-file-content"); deleteOnExit() }
        val ad = VastParser.parse(
            """
            <!DOCTYPE VAST [<!ENTITY local SYSTEM "${local.toURI()}">]>
            <VAST><Ad><InLine><Creatives><Creative><Linear>
              <VideoClicks><ClickThrough>https://adv.test/&local;</ClickThrough></VideoClicks>
              <MediaFiles><MediaFile type="video/mp4">https://cdn.test/a.mp4</MediaFile></MediaFiles>
            </Linear></Creative></Creatives></InLine></Ad></VAST>
            """,
        )

        // The ClickThrough equals the bare prefix, which means &local; expanded to nothing rather
        // than to the file's text.
        assertEquals("https://adv.test/", ad.clickThroughUrl)
    }
}
