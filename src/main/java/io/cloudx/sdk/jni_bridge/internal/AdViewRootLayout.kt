/*
 * Container for ad views that edits the window's transparent region: after the default gathering
 * pass, it cuts out the rotated footprint of each visible, rotated child of nonzero size, in
 * window coordinates.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.content.Context
import android.graphics.Region
import android.view.View
import android.widget.FrameLayout

internal class AdViewRootLayout(context: Context) : FrameLayout(context) {
    /**
     * Reused buffer for this layout's position in the window, refilled on every pass so no array
     * is allocated per call.
     */
    private val windowLocation = IntArray(2)

    override fun gatherTransparentRegion(region: Region?): Boolean {
        val result = super.gatherTransparentRegion(region)
        region?.apply {
            // Child bounds are relative to this layout, while the region is in window coordinates,
            // so each edge is offset by the window position.
            getLocationInWindow(windowLocation)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == View.VISIBLE &&
                    child.rotation != 0f &&
                    child.width != 0 &&
                    child.height != 0
                ) {
                    rotatedViewBounds(child).run {
                        op(
                            windowLocation[0] + left,
                            windowLocation[1] + top,
                            windowLocation[0] + right,
                            windowLocation[1] + bottom,
                            Region.Op.DIFFERENCE,
                        )
                    }
                }
            }
        }
        // The subtraction does not alter the returned value, which stays the default pass's
        // result.
        return result
    }
}
