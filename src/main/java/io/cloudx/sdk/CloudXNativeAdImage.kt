package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * An image asset of a native ad: a ready [drawable], or a [uri] of the image (a local file is
 * decoded by the SDK).
 */
data class CloudXNativeAdImage(val drawable: Drawable?, val uri: Uri?)
