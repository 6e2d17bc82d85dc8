/*
 * Tags a fill's source; expiry telemetry and bidder names apply only to auction fills.
 */
package io.cloudx.sdk.internal.ads

/** Where a loaded ad came from: the CloudX auction or a mediator of a load plan. */
internal enum class AdOrigin {
    CLOUDX_AUCTION,
    EXTERNAL_MEDIATOR,
}
