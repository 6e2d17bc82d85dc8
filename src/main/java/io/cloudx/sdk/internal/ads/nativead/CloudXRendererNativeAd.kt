/*
 * Builds a publisher-facing native ad from parsed markup assets and reports its own impression and
 * clicks. Text fields come straight from the assets, while advertiser, icon, options view and star
 * rating are always null. prepareForInteraction sets click listeners and watches the container's
 * attach state. While the container is attached, a pre-draw listener fires onImpression once, on
 * the first pre-draw with the container shown. destroy cancels the image-fetch scope and undoes
 * every registration.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The native ad of a CloudX native bid, built from its markup assets.
 *
 * The main image is fetched into the ad's own media view, which is left out when [skipMedia].
 * The first time the ad's view is drawn on screen counts as its impression; a click on a
 * registered view is reported and opens the markup's link.
 */
internal class CloudXRendererNativeAd(
    context: Context,
    private val assets: NativeAdmAssets,
    private val externalLinkHandler: ExternalLinkHandler,
    private val onImpression: () -> Unit,
    private val onClicked: () -> Unit,
    private val logger: CloudXLogger,
    private val rendererTelemetry: RendererTelemetry,
    skipMedia: Boolean,
) : CloudXNativeAd {

    private val scope = ThreadUtils.createMainScope("CloudXRendererNativeAd")
    /**
     * Set only by destroy, and checked before registering views and before handling clicks.
     */
    private var destroyed = false
    /**
     * Never reset, so registering new views later does not fire a second impression.
     */
    private var impressionFired = false
    private var containerView: ViewGroup? = null
    private var clickableViews: List<View> = emptyList()

    override val title: String? get() = assets.title
    override val body: String? get() = assets.body
    override val callToAction: String? get() = assets.callToAction
    override val advertiser: String? get() = null
    override val icon: CloudXNativeAdImage? get() = null
    override val optionsView: View? get() = null
    override val starRating: Double? get() = null
    override val isVideoContent: Boolean get() = false

    /**
     * Built during construction, so the image fetch starts as soon as the ad exists, before any
     * view is registered.
     */
    override val mediaView: View? = if (skipMedia) null else createMainImageView(context)

    /** A renderer ad expires only with its bid, which its wrapper tracks. */
    override fun isExpired(): Boolean = false

    override fun prepareForInteraction(clickableViewList: List<View>, containerView: ViewGroup): Boolean {
        if (destroyed) return false
        // Clears any earlier registration first, so calling this again moves the ad to the new
        // views instead of leaving the old ones live.
        unregisterViews()
        clickableViewList.forEach { it.setOnClickListener { onViewClicked() } }
        clickableViews = clickableViewList
        this.containerView = containerView
        containerView.addOnAttachStateChangeListener(attachListener)
        // A container already in a window never gets the attach callback, so the callback is
        // invoked by hand to start watching for the first draw.
        if (containerView.isAttachedToWindow) attachListener.onViewAttachedToWindow(containerView)
        return true
    }

    fun destroy() {
        destroyed = true
        scope.cancel()
        unregisterViews()
    }

    private val impressionListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val container = containerView
            // isShown requires the container and every ancestor to be visible and attached, so a
            // hidden ad keeps waiting. Returning true never cancels the draw.
            if (!impressionFired && container != null && container.isShown) {
                impressionFired = true
                container.viewTreeObserver.removeOnPreDrawListener(this)
                onImpression()
            }
            return true
        }
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Once the impression has fired, nothing is added, so re-attaching costs no observer.
            if (!impressionFired) v.viewTreeObserver.addOnPreDrawListener(impressionListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Removed on detach so an off-screen container holds no observer; it is added back on
            // the next attach if the impression is still pending.
            v.viewTreeObserver.removeOnPreDrawListener(impressionListener)
        }
    }

    private fun unregisterViews() {
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews = emptyList()
        containerView?.let {
            it.removeOnAttachStateChangeListener(attachListener)
            it.viewTreeObserver.removeOnPreDrawListener(impressionListener)
        }
        containerView = null
    }

    private fun onViewClicked() {
        if (destroyed) return
        onClicked()
        // onClicked is reported even when there is no click URL; the link is opened only when one
        // exists.
        val url = assets.clickUrl ?: return
        // A failure to open the link is logged and not rethrown, so the click is still counted.
        externalLinkHandler.invoke(url).onFailure { logger.w("Could not open the native ad link", it) }
    }

    /** An image view that shows the main image once fetched; null when the ad has no usable one. */
    private fun createMainImageView(context: Context): ImageView? {
        // A missing or blank URL, or one for which RendererClickUrlPolicy.toImageUrl returns null,
        // yields no media view at all.
        val url = assets.mainImageUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { RendererClickUrlPolicy.toImageUrl(it) }
            ?: return null
        val imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
        }
        // The fetch runs in the IO context, and the bitmap is set back on this main scope. destroy
        // cancels the scope.
        scope.launch {
            val bitmap = withIOContext { runCatching { fetchBitmap(url) } }
            // A null bitmap, from a stream that could not be decoded, is logged and tracked like a
            // thrown error, under the message "undecodable image".
            bitmap.getOrNull()?.let { imageView.setImageBitmap(it) } ?: run {
                val message = bitmap.exceptionOrNull()?.message ?: "undecodable image"
                logger.w("Native ad main image not loaded: $message")
                rendererTelemetry.track("renderer_native_image_error", message)
            }
        }
        return imageView
    }

    private fun fetchBitmap(url: String): Bitmap? {
        // For a URL whose connection is not an HttpURLConnection, the cast throws
        // ClassCastException. runCatching in the caller turns that into a logged failure.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = IMAGE_TIMEOUT_MS
        connection.readTimeout = IMAGE_TIMEOUT_MS
        return try {
            // use closes the stream even when decoding throws, and disconnect in finally releases
            // the connection in every case.
            connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Used for both the connect and read timeouts. The read timeout limits each wait for data,
         * not the whole download.
         */
        const val IMAGE_TIMEOUT_MS = 10_000
    }
}
