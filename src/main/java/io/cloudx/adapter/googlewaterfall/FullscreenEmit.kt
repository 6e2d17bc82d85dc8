/*
 * The callback set a full-screen serve reports to: load, display, impression with optional extras,
 * click, hide and error.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/** The events a [FullscreenServeHelper] and its full-screen adapter report. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}
