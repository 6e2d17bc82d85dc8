/*
 * Copies each map entry into a new JSONObject; a value that JSONObject.wrap cannot convert is
 * stored as JSONObject.NULL, so no key is lost.
 */
package io.cloudx.sdk.internal.bid

import org.json.JSONObject

/** The publisher's extra bid request parameters as JSON; null when there are none. */
internal fun Map<String, Any?>.toPubBidRequestExtrasJson(): JSONObject? {
    if (isEmpty()) return null
    return JSONObject().also { json ->
        forEach { (key, value) -> json.put(key, JSONObject.wrap(value) ?: JSONObject.NULL) }
    }
}
