/*
 * Turns native markup into NativeAdmAssets and also answers whether the markup carries video. Both
 * entry points call nativeObject to unwrap an optional "native" member, then walk the "assets"
 * array. parse keeps the first non-empty value of each kind, so a later duplicate asset never
 * replaces an earlier one. The private text helper treats a missing, JSON-null or empty string
 * member as absent.
 */
package io.cloudx.sdk.internal.ads.nativead

import org.json.JSONObject

/**
 * Reads the OpenRTB native response of a CloudX native bid: the title, the description (data
 * type 2), the call to action (data type 12), the main image (image type 3) and the link. The
 * response may stand alone or be wrapped in a "native" member.
 */
internal object NativeAdmParser {

    private const val DATA_TYPE_DESCRIPTION = 2
    private const val DATA_TYPE_CALL_TO_ACTION = 12
    private const val IMAGE_TYPE_MAIN = 3

    /** Throws when [adm] is not a JSON object; an asset the markup lacks is null. */
    fun parse(adm: String): NativeAdmAssets {
        // JSONObject throws JSONException when adm is not a JSON object, and parse lets that
        // propagate.
        val native = nativeObject(adm)
        var title: String? = null
        var body: String? = null
        var mainImageUrl: String? = null
        var callToAction: String? = null
        val assets = native.optJSONArray("assets")
        // A missing assets array gives zero iterations, so every asset field stays null. Entries
        // that are not objects are skipped.
        for (i in 0 until (assets?.length() ?: 0)) {
            val asset = assets?.optJSONObject(i) ?: continue
            asset.optJSONObject("title")?.let { title = title ?: it.text("text") }
            asset.optJSONObject("img")?.let { img ->
                // An image without a type is taken as the main image.
                if (img.optInt("type", IMAGE_TYPE_MAIN) == IMAGE_TYPE_MAIN) {
                    mainImageUrl = mainImageUrl ?: img.text("url")
                }
            }
            // optInt returns 0 for a missing type, so a data asset without a type matches neither
            // branch and is ignored.
            asset.optJSONObject("data")?.let { data ->
                when (data.optInt("type")) {
                    DATA_TYPE_DESCRIPTION -> body = body ?: data.text("value")
                    DATA_TYPE_CALL_TO_ACTION -> callToAction = callToAction ?: data.text("value")
                }
            }
        }
        // clickUrl comes from the top-level link object, not from an asset. For example,
        // {"link":{"url":"u"}} gives clickUrl u.
        return NativeAdmAssets(
            title = title,
            body = body,
            mainImageUrl = mainImageUrl,
            callToAction = callToAction,
            clickUrl = native.optJSONObject("link")?.text("url"),
        )
    }

    /** True when [adm] holds a video asset; markup that is not OpenRTB native JSON holds none. */
    fun hasVideoAsset(adm: String): Boolean = runCatching {
        // runCatching turns any parse failure into false. Because runCatching is inline, this
        // return leaves hasVideoAsset itself.
        val assets = nativeObject(adm).optJSONArray("assets") ?: return false
        (0 until assets.length()).any { assets.optJSONObject(it)?.has("video") == true }
    }.getOrDefault(false)

    private fun nativeObject(adm: String): JSONObject {
        val root = JSONObject(adm)
        // For {"native":{...}} the inner object is used, otherwise the root itself, so both shapes
        // are read alike.
        return root.optJSONObject("native") ?: root
    }

    /** A string member; null when missing, JSON null or empty. */
    private fun JSONObject.text(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
}
