package io.cloudx.sdk

/**
 * Ad-quality evaluator. Implementations turn a
 * [CloudXAdQualityRequest] into a [CloudXAdQualityVerdict].
 */
interface CloudXAdQualityGate {

    /**
     * Time allowed for [evaluate], in milliseconds. Defaults to 3 seconds.
     */
    val evaluationTimeoutMs: Long
        get() = 3_000L

    /**
     * Evaluates the request and returns a [CloudXAdQualityVerdict].
     */
    suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict

    /**
     * Optional: notified when the ad reports a click. Default no-op.
     */
    fun onAdClicked(request: CloudXAdQualityRequest) {}

    /**
     * Optional: notified when the ad is closed/dismissed by the user.
     * Default no-op.
     */
    fun onAdClosed(request: CloudXAdQualityRequest) {}

    /**
     * Optional: notified when the ad instance is destroyed. Default no-op.
     */
    fun onAdDestroyed(request: CloudXAdQualityRequest) {}

    /**
     * Optional: notified when the ad is displayed. Default no-op.
     */
    fun onAdDisplayed(request: CloudXAdQualityRequest) {}
}
