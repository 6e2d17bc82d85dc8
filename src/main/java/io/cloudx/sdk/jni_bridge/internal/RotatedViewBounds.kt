/*
 * Computes the integer box, in parent coordinates, that a view covers after rotation about its
 * pivot and translation. The View overload gathers layout position, size, pivot, rotation and
 * translation, then delegates to the numeric overload. That overload moves the four corners and
 * rounds the result outward.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.os.Build
import android.view.View
import androidx.annotation.RestrictTo
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Keeps near-integer results from growing a pixel; for example, a maxX of 100.0000001 still rounds
 * up to 100.
 */
private const val ROUNDING_EPSILON = 0.001

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun rotatedViewBounds(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    pivotX: Float,
    pivotY: Float,
    rotationDegrees: Float,
    translationX: Float,
    translationY: Float,
): ViewBounds {
    val angle = Math.toRadians(rotationDegrees.toDouble())
    val cosAngle = cos(angle)
    val sinAngle = sin(angle)
    // Infinite starting values let the first corner set all four extremes.
    var minX = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY

    // Rotate each corner around the pivot and track the axis-aligned bounding box.
    arrayOf(
        0 to 0,
        width to 0,
        width to height,
        0 to height,
    ).forEach { (xOffset, yOffset) ->
        val localX = xOffset - pivotX
        val localY = yOffset - pivotY
        // At 90° with a 100x50 view, pivot (50,25) and no offsets, the corners span x 25..75 and y
        // -25..75.
        val x = pivotX + localX * cosAngle - localY * sinAngle + translationX + left
        val y = pivotY + localX * sinAngle + localY * cosAngle + translationY + top

        minX = min(minX, x)
        minY = min(minY, y)
        maxX = max(maxX, x)
        maxY = max(maxY, y)
    }

    return ViewBounds(
        left = floor(minX + ROUNDING_EPSILON).toInt(),
        top = floor(minY + ROUNDING_EPSILON).toInt(),
        right = ceil(maxX - ROUNDING_EPSILON).toInt(),
        bottom = ceil(maxY - ROUNDING_EPSILON).toInt(),
    )
}

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun rotatedViewBounds(view: View): ViewBounds {
    // isPivotSet exists only on API 28 and later, so older devices always use the view's centre.
    val isPivotSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view.isPivotSet
    return rotatedViewBounds(
        left = view.left,
        top = view.top,
        width = view.width,
        height = view.height,
        pivotX = if (isPivotSet) view.pivotX else view.width / 2f,
        pivotY = if (isPivotSet) view.pivotY else view.height / 2f,
        rotationDegrees = view.rotation,
        translationX = view.translationX,
        translationY = view.translationY,
    )
}
