package io.cloudx.sdk.internal.ads.banner

import android.view.View

/**
 * The slot a banner wrapper puts its ad view into.
 */
internal interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}
