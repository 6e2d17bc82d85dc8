// Stand-in for BidMachine's rendering internal io.bidmachine.rendering.internal.ColorDefaults,
// which no registry serves: the default colours of its controls.
package io.bidmachine.rendering.internal

import android.graphics.Color

object ColorDefaults {
    val backgroundColor: Int = Color.argb(128, 0, 0, 0)
    val progressColor: Int = Color.WHITE
}
