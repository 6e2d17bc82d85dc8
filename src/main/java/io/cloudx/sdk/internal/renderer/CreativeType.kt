/*
 * Lists the markup kinds a bid may carry; the renderer picks its view by this value.
 */
package io.cloudx.sdk.internal.renderer

/** Kind of markup a CloudX bid carries, which decides the renderer that shows it. */
enum class CreativeType {
    HTML,
    VAST,
    NATIVE,
}
