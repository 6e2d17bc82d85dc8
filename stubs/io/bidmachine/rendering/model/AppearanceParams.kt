// Stand-in for BidMachine's rendering model io.bidmachine.rendering.model.AppearanceParams,
// which no registry serves: the optional font style, colours and stroke width of a control.
package io.bidmachine.rendering.model

import android.content.Context
import android.graphics.Typeface
import io.bidmachine.util.dpToPx

class AppearanceParams(
    val fontStyleType: FontStyleType? = null,
    val fillColor: Int? = null,
    val strokeColor: Int? = null,
    private val strokeWidthDp: Float? = null,
) {
    fun getStrokeWidthPx(context: Context): Float? = strokeWidthDp?.let { dpToPx(context, it) }
}

enum class FontStyleType(val typeface: Int) {
    NORMAL(Typeface.NORMAL),
    BOLD(Typeface.BOLD),
    ITALIC(Typeface.ITALIC),
    BOLD_ITALIC(Typeface.BOLD_ITALIC),
}
