package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Implementation of GPPProvider that reads GPP strings from SharedPreferences
 * and decodes them using IAB Global Privacy Platform specification.
 *
 * Provides:
 * - Raw GPP string
 * - Parsed, de-duplicated and ascending-sorted SID list
 * - Decoded EU TCF and US privacy sections
 *
 * Uses CloudX TCF vendor ID (1510) for EU TCF section decoding.
 *
 * @property sharedPrefs SharedPreferences instance containing GPP data
 * @property vendorId TCF vendor ID (defaults to CloudX's vendor ID 1510)
 *
 */
internal class GPPProviderImpl(
    private val sharedPrefs: SharedPreferences,
    private val vendorId: Int = CLOUDX_VENDOR_ID,
) : GPPProvider {

    private val logger = CXLogger.forComponent("GPPProvider")
    private val euTcfDecoder = EuTcfDecoder(vendorId)
    private val usPrivacyDecoder = UsPrivacyDecoder()

    /**
     * A blank or whitespace-only stored value reads as absent, so callers never see an empty GPP
     * string; any SharedPreferences failure also yields null.
     */
    override fun gppString(): String? {
        return try {
            sharedPrefs.getString("IABGPP_HDR_GppString", null)
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            logger.e("Failed to read GPP string", e)
            null
        }
    }

    /**
     * Accepts both "_" and "," separators and drops non-numeric tokens, so "8_2,2_x" yields [2,
     * 8]; an empty result becomes null.
     */
    override fun gppSid(): List<Int>? {
        return try {
            sharedPrefs.getString("IABGPP_GppSID", null)
                ?.takeIf { it.isNotBlank() }
                ?.trim()
                ?.split(Regex("[_,]"))
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.distinct()
                ?.sorted()
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logger.e("Failed to read or parse GPP SID", e)
            null
        }
    }

    /**
     * Both the string and the SID list must be present, otherwise no section can be located and
     * the result is null.
     */
    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val gppString = gppString() ?: return null
        val sids = gppSid() ?: return null

        if (target != null) {
            return when (target) {
                GppTarget.EU_TCF ->
                    decodeSection(gppString, sids, 2) { payload -> euTcfDecoder.decode(payload) }

                GppTarget.US_CA ->
                    decodeSection(gppString, sids, 8) { payload -> usPrivacyDecoder.decodeUsCa(payload) }

                GppTarget.US_NATIONAL ->
                    decodeSection(gppString, sids, 7) { payload -> usPrivacyDecoder.decodeUsNational(payload) }
            }
        }

        // target == null: prefer most-restrictive present US section. Skipping unparseable sections
        // lets a parseable US_NATIONAL survive a malformed US_CA (and vice versa). If any present
        // section declares do-not-sell, return it; else return any single US consent we have.
        // Present-but-all-unparseable → null (states signal was present but unusable).
        val us = listOfNotNull(
            decodeSection(gppString, sids, 8) { usPrivacyDecoder.decodeUsCa(it) },
            decodeSection(gppString, sids, 7) { usPrivacyDecoder.decodeUsNational(it) },
        )
        // A do-not-sell section wins regardless of list order; otherwise US_CA is returned before
        // US_NATIONAL.
        return us.firstOrNull { it.requiresPiiRemoval() } ?: us.firstOrNull()
    }

    override fun decodeTcString(tcString: String): GppConsent? {
        // Trailing dot-separated segments are stripped, matching how GPP section payloads are
        // trimmed.
        return euTcfDecoder.decode(tcString.substringBefore('.'))
    }

    override fun extractTcStringFromGpp(): String? {
        val gppString = gppString() ?: return null
        val sids = gppSid() ?: return null
        // Returns the raw EU TCF payload only when SID 2 is declared; absence is null, not an
        // error.
        if (2 !in sids) return null
        return selectSectionPayload(gppString, sids, 2)
    }

    /**
     * Returns the [decoder]'s output for SID [sid] if present in [sids], otherwise null.
     * Maps absent / unknown-consent / unparseable to null uniformly; null is the "this signal
     * didn't help" signal for [decodeGpp]'s target=null merge.
     */
    private fun decodeSection(
        gppString: String,
        sids: List<Int>,
        sid: Int,
        decoder: (String) -> GppConsent?,
    ): GppConsent? {
        if (sid !in sids) return null
        val payload = selectSectionPayload(gppString, sids, sid) ?: return null
        return decoder(payload)
    }

    /**
     * Picks the payload for [sid] out of a (`~`-separated header + N section payloads) string.
     * Section N's sid is at index N of a sorted [sids]. Segment-prefix markers (e.g. `.s1`)
     * stripped. Returns null on malformed string, sid/payload mismatch, or absent SID.
     */
    private fun selectSectionPayload(gppString: String, sids: List<Int>, sid: Int): String? {
        // Blank segments are dropped before counting, so "DBABM~~abc" still counts as header plus
        // one payload.
        val segments = gppString.split("~").filter { it.isNotBlank() }
        if (segments.size < 2) {
            logger.e("Malformed GPP string: expected at least 2 parts (header + sections), got ${segments.size}")
            return null
        }
        val payloads = segments.drop(1)
        // Payloads are matched to SIDs by position, so any count mismatch makes every lookup
        // unreliable and the whole string is rejected.
        if (payloads.size != sids.size) {
            logger.e("GPP string mismatch: ${sids.size} SIDs but ${payloads.size} section payloads")
            return null
        }
        val index = sids.indexOf(sid)
        if (index == -1) {
            logger.d("SID $sid not present in GPP string")
            return null
        }
        if (index !in payloads.indices) {
            logger.e("SID index $index out of bounds for ${payloads.size} payloads")
            return null
        }
        // Only the core segment is kept; for "abc.s1" the decoder receives "abc".
        return payloads[index].substringBefore('.')
    }

    companion object {
        fun create(context: Context): GPPProviderImpl {
            val sharedPrefs = context.createIabSharedPreferences()
            return GPPProviderImpl(sharedPrefs)
        }

        /**
         * Default vendor ID passed to the EU TCF decoder when none is supplied.
         */
        private const val CLOUDX_VENDOR_ID: Int = 1510
    }
}
