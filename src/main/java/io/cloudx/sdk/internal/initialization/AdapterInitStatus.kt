package io.cloudx.sdk.internal.initialization

/**
 * Status of an ad network adapter initialization.
 */
internal enum class AdapterInitStatus {
    /**
     * Initialization has not started yet.
     */
    NotStarted,

    /**
     * Ad network adapter initialization is in progress.
     */
    Initializing,

    /**
     * Adapter is initialized.
     * Indicates that adapter is ready for ad requests.
     */
    Ready,

    /**
     * Ad network adapter initialization failed.
     */
    Failed
}
