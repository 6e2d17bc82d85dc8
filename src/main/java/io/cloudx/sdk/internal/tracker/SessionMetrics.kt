package io.cloudx.sdk.internal.tracker

/** Impressions shown this session, in total and per format, and the session's length. */
internal data class SessionMetrics(
    val totalImpressionCount: Int,
    val bannerImpressionCount: Int,
    val mrecImpressionCount: Int,
    val interstitialImpressionCount: Int,
    val appOpenImpressionCount: Int,
    val rewardedImpressionCount: Int,
    val nativeImpressionCount: Int,
    val durationSeconds: Float,
)
