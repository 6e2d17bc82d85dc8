/*
 * Serializes a ConfigRequest into a JSON string with the id, nested sdk and privacy objects, an
 * optional forceTestMode flag, and adapter and mediator arrays built from each metadata entry's
 * JSON object.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.mediator.toJsonObject
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String {
    return JSONObject().apply {
        // Required fields
        put("id", id)
        put("sdk", sdk.toJson())
        put("privacy", privacy.toJson())
        // Optional fields
        if (forceTestMode != null) put("forceTestMode", forceTestMode)
        // Arrays are always written, possibly empty
        put("adapters", JSONArray().apply {
            // Entries keep their list order in the array.
            adapterMetadata.forEach { put(it.toJsonObject()) }
        })
        put("mediators", JSONArray().apply {
            mediatorMetadata.forEach { put(it.toJsonObject()) }
        })
    }.toString()
}
