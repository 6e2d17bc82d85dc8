/*
 * Maps the CMP id stored by a consent platform to a display name, for a fixed set of ids.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Names of common consent management platforms by their IAB CMP id (IABTCF_CmpSdkID).
 */
internal object CmpDirectory {

    /**
     * Keys are IAB CMP ids; adding an entry is all nameFor needs to recognise a new one.
     */
    private val names = mapOf(
        5 to "Usercentrics",
        6 to "Sourcepoint",
        7 to "Didomi",
        10 to "Quantcast",
        21 to "TrustArc",
        28 to "OneTrust",
        31 to "consentmanager",
        300 to "Google",
    )

    /**
     * Null for a missing id or one not listed here.
     */
    fun nameFor(cmpSdkId: Int?): String? = names[cmpSdkId]
}
