/*
 * Ad formats of the public API; adapters get one in their bid extras params.
 */
package io.cloudx.sdk

enum class CloudXAdFormat {
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED,
    APP_OPEN,
    NATIVE,
}
