package io.cloudx.sdk.internal.config

/**
 * Tags which event triggered a config apply. [wireName] is the tag's wire
 * identifier.
 */
internal enum class ApplySource(val wireName: String) {
    /**
     * wireName strings are identifiers outside this enum; renaming a constant leaves them intact,
     * changing one changes the tag.
     */
    Init("init"),
    BackgroundRefresh("background_refresh"),
    AuctionEnvelope("auction_envelope"),
    Debugger("debugger"),
}
