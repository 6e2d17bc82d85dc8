// Stand-in for Google Mobile Ads' AdMob banner view, which no registry serves (see BaseAdView).
package com.google.android.gms.ads

import android.content.Context

class AdView(context: Context) : BaseAdView(context)
