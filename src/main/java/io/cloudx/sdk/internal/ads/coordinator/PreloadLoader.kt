package io.cloudx.sdk.internal.ads.coordinator

/** Loads the ad an ad unit keeps ready after an impression. */
internal fun interface PreloadLoader {
    suspend fun load(): PreloadOutcome
}

/** The result of a [PreloadLoader] run: a fill to park, or none. */
internal sealed class PreloadOutcome {
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()

    data object Failed : PreloadOutcome()
}
