// Stand-in for the Vungle SDK's native media view (com.vungle.ads.internal.ui.view.MediaView), which no
// registry serves: an empty frame.
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
