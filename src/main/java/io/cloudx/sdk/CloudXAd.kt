/*
 * Describes an ad through read-only properties; implementers must supply six of them, and the rest
 * fall back to the defaults given here.
 */
package io.cloudx.sdk

interface CloudXAd {
    val adUnitId: String
    val mediatorAdUnitId: String?
        get() = null
    val mediatorName: String
        get() = "cloudx"
    val placement: String?
    val networkName: String
    val networkPlacement: String?
    val revenue: Double
    val revenuePrecision: String
        get() = "estimated"
    val creativeId: String?
        get() = null
    val adFormat: CloudXAdFormat
    val adValues: Map<String, String>
        get() = emptyMap()
    /**
     * Defaults to the size that adFormat supplies, so an implementation that only sets adFormat
     * still gets a matching size.
     */
    val adSize: CloudXAdSize
        get() = adFormat.defaultAdSize()
    val nativeAd: CloudXNativeAd?
        get() = null
}
