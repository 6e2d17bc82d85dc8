/*
 * Checks how native ad markup is parsed and how an icon is bound. NativeAdmParser picks assets by
 * their type codes, and the first usable asset of each kind wins. parseAndValidateAdm turns
 * malformed JSON, or markup with nothing renderable, into an IllegalStateException.
 * NativeImageAssetBinder binds a ready drawable or a local file, and refuses a network URI or
 * null.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.StandInSdk.Companion.runUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeAssetRulesTest {

    @Test
    fun markupAssetsAreReadByTypeFirstOneWinsAndMarkupWithoutRenderableAssetIsRejected() {
        // Expected picks: the type 3 image is the main image, and the untyped and type 1 images
        // are not used. The empty title is skipped for the next title, data type 12 becomes the
        // call to action and type 2 the body. The type 1 data value appears nowhere in the result.
        val assets = NativeAdmParser.parse(
            """{"assets":[
                {"img":{"type":1,"url":"https://h/icon.png"}},
                {"img":{"type":3,"url":"https://h/main.png"}},
                {"img":{"url":"https://h/other.png"}},
                {"title":{"text":""}},
                {"title":{"text":"Title"}},
                {"data":{"type":1,"value":"Sponsor"}},
                {"data":{"type":12,"value":"Install"}},
                {"data":{"type":2,"value":"Body"}}],
              "link":{"url":"https://h/click"}}""",
        )
        assertEquals(NativeAdmAssets("Title", "Body", "https://h/main.png", "Install", "https://h/click"), assets)

        // Markup that cannot be parsed keeps the JSON error as its cause. Valid markup that fails
        // the asset check has no cause, which tells the two failures apart.
        val notJson = assertThrows(IllegalStateException::class.java) {
            CloudXRendererNativeAdapter.parseAndValidateAdm("<html/>")
        }
        assertNotNull(notJson.cause)
        val iconOnly = assertThrows(IllegalStateException::class.java) {
            CloudXRendererNativeAdapter.parseAndValidateAdm("""{"native":{"assets":[{"img":{"type":1,"url":"https://h/i.png"}}]}}""")
        }
        assertNull(iconOnly.cause)
    }

    @Test
    fun anIconBindsFromADrawableOrALocalFileButNotFromTheNetwork() {
        val app = RuntimeEnvironment.getApplication()
        val view = ImageView(app).apply { layout(0, 0, 40, 40) }

        assertTrue(NativeImageAssetBinder.bind(view, CloudXNativeAdImage(ColorDrawable(Color.RED), null)))
        assertTrue(view.drawable is ColorDrawable)
        // An https image URI is refused with false, and so is a null image.
        assertFalse(NativeImageAssetBinder.bind(view, CloudXNativeAdImage(null, Uri.parse("https://h/icon.png"))))
        assertFalse(NativeImageAssetBinder.bind(view, null))

        val file = File(app.cacheDir, "icon.png")
        // Writes a real 8×8 PNG into the cache dir, so the file URI points at bytes that can be
        // decoded.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(NativeImageAssetBinder.bind(view, CloudXNativeAdImage(null, Uri.fromFile(file))))
        // bind returns true before the drawable appears, so the test polls until the view holds a
        // BitmapDrawable.
        assertTrue(runUntil { view.drawable is BitmapDrawable })
    }
}
