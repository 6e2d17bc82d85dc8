/*
 * Declares the contract for opening ad links outside the app and the three ways the implementation
 * can launch one.
 */
package io.cloudx.sdk.internal.renderer

/** Opens an ad's link outside the app; a failure is returned, not thrown. */
fun interface ExternalLinkHandler {
    /**
     * Returning a Result lets callers react to a failed launch without a try block.
     */
    operator fun invoke(uri: String): Result<Unit>
}

/** How [ExternalLinkHandlerImpl] launches a link, chosen by its scheme. */
internal enum class ExternalLaunchMode {
    /** `intent:` URI parsed into an Intent. */
    IntentScheme,

    /** ACTION_VIEW Activity, e.g. the store for `market:`. */
    Activity,

    /** Custom Tabs for web links and anything else. */
    CustomTabs,
}
