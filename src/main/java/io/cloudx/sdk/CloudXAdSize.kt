/*
 * Ad size in dp, where ZERO (0 by 0) is a static field for Java.
 */
package io.cloudx.sdk

data class CloudXAdSize(val widthDp: Int, val heightDp: Int) {
    companion object {
        @JvmField
        val ZERO = CloudXAdSize(0, 0)
    }
}
