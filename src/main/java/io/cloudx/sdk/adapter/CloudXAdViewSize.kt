/*
 * Width and height in dp, with presets for the two fixed slots. Sizes compare by value, so
 * CloudXAdViewSize(320, 50) equals standard.
 */
package io.cloudx.sdk.adapter

/**
 * Size of a banner slot, in dp.
 */
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        /** The standard 320x50 banner. */
        @JvmField
        val standard = CloudXAdViewSize(320, 50)

        /** The 300x250 medium rectangle. */
        @JvmField
        val MREC = CloudXAdViewSize(300, 250)
    }
}
