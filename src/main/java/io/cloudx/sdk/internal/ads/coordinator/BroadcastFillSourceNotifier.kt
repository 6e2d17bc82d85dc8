package io.cloudx.sdk.internal.ads.coordinator

import android.content.Context
import android.content.Intent
import io.cloudx.sdk.BuildConfig

/**
 * Debug broadcast of the fill source of each successful load, restricted to the app's
 * own package and sent only while [isEnabled] returns true. Send failures are ignored.
 */
internal class BroadcastFillSourceNotifier(
    private val context: Context,
    private val isEnabled: () -> Boolean = { BuildConfig.DEBUG },
    private val intentFactory: (String) -> Intent = { Intent(it) },
    private val broadcastSender: (Intent) -> Unit = { context.sendBroadcast(it) },
) : FillSourceNotifier {

    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) {
        // The gate is checked on every call, so disabling it takes effect at the next load.
        if (!isEnabled()) return
        val intent = intentFactory(ACTION).apply {
            // Setting the package limits delivery to receivers inside this app.
            setPackage(context.packageName)
            putExtra(EXTRA_AD_UNIT_ID, adUnitId)
            putExtra(EXTRA_AUCTION_ID, auctionId)
            putExtra(EXTRA_FILL_SOURCE, fillSource)
        }
        // A failing send is swallowed so that a debug broadcast can never break the load-success
        // path.
        runCatching { broadcastSender(intent) }
    }

    private companion object {
        // Action and extras of the fill-source debug broadcast.
        private const val ACTION = "io.cloudx.sdk.debug.FILL_SOURCE"
        /**
         * Receivers read extras by these keys, so renaming them breaks existing listeners.
         */
        private const val EXTRA_AD_UNIT_ID = "adUnitId"
        private const val EXTRA_AUCTION_ID = "auctionId"
        private const val EXTRA_FILL_SOURCE = "fillSource"
    }
}
