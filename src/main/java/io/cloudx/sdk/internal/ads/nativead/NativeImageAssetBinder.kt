package io.cloudx.sdk.internal.ads.nativead

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withMainContext
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Binds native ad image assets to an [ImageView].
 *
 * Drawable assets are set as-is. Local file-backed images are downsampled to
 * the view size on a background scope before they are displayed. Any other
 * URI is not bound.
 */
internal object NativeImageAssetBinder {

    private val scope = ThreadUtils.createIOScope("NativeImageAssetBinder")

    /**
     * @return true when the image was bound to the view (drawable or downsampled
     * local file URI).
     */
    fun bind(
        imageView: ImageView?,
        image: CloudXNativeAdImage?,
    ): Boolean {
        val targetImageView = imageView ?: return false
        val nativeAdImage = image ?: run {
            clearPendingUri(targetImageView)
            return false
        }

        val drawable = nativeAdImage.drawable
        if (drawable != null) {
            clearPendingUri(targetImageView)
            targetImageView.setImageDrawable(drawable)
            return true
        }

        val uri = nativeAdImage.uri ?: run {
            clearPendingUri(targetImageView)
            return false
        }

        if (!isLocalUri(uri)) {
            clearPendingUri(targetImageView)
            return false
        }

        // The tag records which URI the view is waiting for; a later bind to the same view
        // overwrites or clears it, so a slower earlier decode is dropped instead of replacing the
        // newer image.
        targetImageView.setTag(R.id.cloudx_native_image_asset_uri, uri)
        setAndDownscaleImageUri(targetImageView, uri)
        return true
    }

    internal fun isLocalUri(uri: Uri): Boolean =
        when (uri.scheme?.lowercase(Locale.US)) {
            // A scheme-less URI is treated as local only when it is an absolute path; relative
            // paths are rejected.
            null, "" -> uri.path?.startsWith("/") == true
            "file" -> true
            else -> false
        }

    private fun setAndDownscaleImageUri(imageView: ImageView, uri: Uri) {
        if (imageView.height <= 0 || imageView.width <= 0) {
            // Before layout the view has no size, so decoding waits for the next UI pass; if the
            // view is still unsized then, targetSizeFor falls back to the display size.
            imageView.post { setAndDownscaleBitmap(imageView, uri) }
        } else {
            setAndDownscaleBitmap(imageView, uri)
        }
    }

    private fun setAndDownscaleBitmap(imageView: ImageView, uri: Uri) {
        val path = uri.path ?: return
        // Capture dimensions on the caller's (main) thread before hopping to IO.
        val (targetWidth, targetHeight) = targetSizeFor(imageView)
        scope.launch {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // First pass reads only the dimensions and allocates no pixels; on an unreadable file
            // outWidth and outHeight stay at -1 and the sample size stays 1.
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateInSampleSize(
                imageWidth = options.outWidth,
                imageHeight = options.outHeight,
                targetWidth = targetWidth,
                targetHeight = targetHeight,
            )
            options.inJustDecodeBounds = false
            // May return null on decode failure, in which case the view is left unchanged.
            val bitmap = BitmapFactory.decodeFile(path, options)

            withMainContext {
                // Only apply if the view still waits for this URI.
                if (bitmap != null && imageView.getTag(R.id.cloudx_native_image_asset_uri) == uri) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    private fun clearPendingUri(imageView: ImageView) {
        imageView.setTag(R.id.cloudx_native_image_asset_uri, null)
    }

    internal fun calculateInSampleSize(
        imageWidth: Int,
        imageHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Int {
        var sampleSize = 1
        if (imageHeight > targetHeight || imageWidth > targetWidth) {
            // Doubles while both halved sides still reach their targets, so both sides stay at
            // least as large as the target. Example: 4000x3000 into 500x500 gives 4, because
            // 4000/8=500 still reaches 500 and 3000/8=375 does not, so doubling stops at 4.
            while (imageHeight / (sampleSize * 2) >= targetHeight &&
                imageWidth / (sampleSize * 2) >= targetWidth
            ) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    /**
     * Returns (width, height) in pixels to use as the downsample target.
     *
     * Prefers the ImageView's actual laid-out size. When it is not yet laid out
     * (0/0), falls back to the smaller of the display dimensions (or 1) for
     * both width and height.
     */
    private fun targetSizeFor(imageView: ImageView): Pair<Int, Int> {
        val viewWidth = imageView.width
        val viewHeight = imageView.height
        if (viewWidth > 0 && viewHeight > 0) {
            return viewWidth to viewHeight
        }

        val displayMetrics = imageView.resources.displayMetrics
        val maxDimension = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // Guards against a zero display size so the sample-size loop never compares against a zero
        // target.
        val fallback = maxDimension.takeIf { it > 0 } ?: 1
        return fallback to fallback
    }
}
