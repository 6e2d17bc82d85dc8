package io.cloudx.sdk.internal.testing

/**
 * The init server the SDK fetches its config from ([CXDebugConfig.initServer]); every other
 * endpoint comes from that config.
 */
sealed class CXInitServer(open val url: String) {
    /**
     * The production init server. Its address is not part of this source tree: it stays empty
     * here, so an init against it fails until the build supplies one.
     */
    data object Production : CXInitServer("")

    /** An init server at [url], such as a local stand-in. */
    data class Custom(override val url: String) : CXInitServer(url)
}
