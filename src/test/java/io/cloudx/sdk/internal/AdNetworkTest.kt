/*
 * Checks the round trip between AdNetwork values and their wire names. Every known network parses
 * back from its own name even when padded and upper-cased. An unrecognized name becomes Unknown
 * carrying that text, writes the text back unchanged, and maps to no adapter package prefix.
 */
package io.cloudx.sdk.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdNetworkTest {

    /** The config's bidders and the bid response's seats name networks so; adapters are found from them. */
    @Test
    fun wireNamesParseBackCaseInsensitivelyAndUnknownOnesKeepTheirName() {
        AdNetwork.entries.forEach { assertEquals(it, " ${it.toBidRequestString().uppercase()} ".toAdNetwork()) }

        val unknown = "meta".toAdNetwork()
        assertEquals(AdNetwork.Unknown("meta"), unknown)
        assertEquals("meta", unknown.toBidRequestString())
        assertNull(unknown.toAdapterPackagePrefix())
        assertEquals("io.cloudx.adapter.googlewaterfall.", "googleAdManager".toAdNetwork().toAdapterPackagePrefix())
    }
}
