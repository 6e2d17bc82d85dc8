// Stand-in for BidMachine's io.bidmachine.util UI helpers, which no registry serves: delayed posts
// on the main thread and dp to px.
package io.bidmachine.util

import android.content.Context
import android.os.Handler
import android.os.Looper

object UiUtils {
    private val handler = Handler(Looper.getMainLooper())

    fun onUiThread(runnable: Runnable, delayMs: Long) {
        handler.postDelayed(runnable, delayMs)
    }

    fun cancelOnUiThread(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }
}

fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
