/*
 * Chooses the placement string that build writes into the MRAID runtime.
 */
package io.cloudx.sdk.internal.renderer.mraid

/** MRAID placement type; its lowercase name is what `mraid.getPlacementType()` returns. */
enum class MraidPlacementType {
    INLINE,
    INTERSTITIAL,
}
