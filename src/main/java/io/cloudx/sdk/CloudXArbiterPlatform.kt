/*
 * Platform tag carried by both arbiter bids and results.
 */
package io.cloudx.sdk

/**
 * Who an arbiter bid comes from: a CloudX auction, or a custom bid a mediator reported. [NONE]
 * marks a result with no winner.
 */
enum class CloudXArbiterPlatform {
    NONE,
    CLOUDX,
    CUSTOM,
}
