/*
 * Converts Google load results into the worker's terms: response details for bid reporting, and
 * the retry class of an error code for the back-off.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.ResponseInfo
import io.cloudx.adapter.googlecommon.FillResponse
import io.cloudx.adapter.googlecommon.LoadErrorKind

/** Reads the response id and the ad source that served a Google response. */
internal object AdapterResponseReader {
    /**
     * A null ResponseInfo gives null. A response with no loaded adapter gives a null source name.
     */
    fun extract(responseInfo: ResponseInfo?): FillResponse? = responseInfo?.let {
        FillResponse(
            responseId = it.responseId,
            adSourceName = it.loadedAdapterResponseInfo?.adSourceName,
        )
    }
}

/**
 * Google's load error codes by whether a retry can help: no fill (3) and mediation no fill (9) wait
 * for another ad; an invalid request (1), a missing app id (8), a request id mismatch (10) or an
 * invalid ad string (11) won't load however often it is retried; the rest (internal 0, network 2)
 * are transient.
 */
internal fun toLoadErrorKind(errorCode: Int): LoadErrorKind = when (errorCode) {
    3, 9 -> LoadErrorKind.NoFill
    1, 8, 10, 11 -> LoadErrorKind.Invalid
    else -> LoadErrorKind.Transient
}
