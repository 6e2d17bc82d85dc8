/*
 * Models the arbiter's reply and parses it. The parser returns a CXResult instead of throwing: any
 * JSONException becomes a NETWORK_INVALID_RESPONSE failure that keeps the exception and its
 * message.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONException
import org.json.JSONObject

/**
 * The arbiter's answer: the winning bid's id, its platform and the server's extras.
 */
internal data class ArbiterResponse(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val bidId: String?,
    val extras: Map<String, String>,
)

/**
 * Parses `{"platform","platformName"?,"bidId"?,"extras"?}`. An absent platform name is the
 * platform's; an absent or blank bid id is null. A body that is not a JSON object, or an unknown
 * platform, fails the parse.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> = try {
    val root = JSONObject(json)
    /**
     * getString throws JSONException when platform is missing, and that fails the parse.
     */
    val platformValue = root.getString("platform")
    /**
     * The match ignores case, so a value that differs from an entry's name only in case still
     * picks that entry.
     */
    val platform = CloudXArbiterPlatform.entries.firstOrNull { it.name.equals(platformValue, ignoreCase = true) }
        ?: throw JSONException("Unknown platform: $platformValue")
    /**
     * A missing or non-object extras member gives an empty map. Values are read with optString, so
     * values that are not strings arrive in their string form.
     */
    val extras = root.optJSONObject("extras")
    /**
     * optString returns an empty string for a missing member, so ifBlank covers absent, empty and
     * blank values alike.
     */
    ArbiterResponse(
        platform = platform,
        platformName = root.optString("platformName").ifBlank { platform.name },
        bidId = root.optString("bidId").ifBlank { null },
        extras = extras?.keys()?.asSequence()?.associateWith { extras.optString(it) }.orEmpty(),
    ).toSuccess()
} catch (e: JSONException) {
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Invalid arbiter response: ${e.message}", e)
}
