/*
 * Lets the bid path replace the auction response with a fixed body. The asset-backed loader calls
 * the path lambda on every load, so setting or clearing the debug path takes effect on the next
 * request. It returns a result only while a path is set.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.IOException

/** Supplies a bid response body to use instead of the auction's. */
internal fun interface BidResponseOverrideLoader {
    /** The body to use, a failure when it can't be read, or null to send the real request. */
    fun loadBidResponseOverride(): CXResult<String>?
}

/**
 * Reads the app asset named by [CXDebugConfig.syntheticBidResponseAssetPath] on each call; no
 * override while the path is unset.
 */
@Suppress("DEPRECATION")
internal class AssetBidResponseOverrideLoader(
    private val context: Context,
    private val assetPath: () -> String? = { CXDebugConfig.syntheticBidResponseAssetPath },
) : BidResponseOverrideLoader {

    override fun loadBidResponseOverride(): CXResult<String>? {
        val path = assetPath() ?: return null
        return try {
            // Reads the whole asset as text. use closes the reader even when reading fails.
            context.assets.open(path).bufferedReader().use { it.readText() }.toSuccess()
        } catch (e: IOException) {
            // A missing or unreadable asset becomes an INTERNAL_ERROR failure naming the path, not
            // a thrown exception.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("Synthetic bid response $path not readable", e)
        }
    }
}
