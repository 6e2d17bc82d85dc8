/*
 * Builds the JSON body of an arbiter request. It holds the id, an optional orchestration id, a
 * config payload token, the SDK block, and the configured bids, which are serialized together with
 * the optional realized price store.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadTokenProvider: () -> String,
    private val realizedPriceStore: RealizedPriceStore? = null
) {
    suspend fun create(
        id: String,
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String? = null,
        configPayloadToken: String? = null
    ): JSONObject = JSONObject().apply {
        put("id", id)
        // A null or blank orchestration id leaves the key out of the JSON entirely.
        orchestrationId?.takeIf { it.isNotBlank() }?.let { orchestrationId ->
            put("orchestrationId", orchestrationId)
        }
        // An explicitly passed token wins; the provider lambda is called only when the argument is
        // null.
        put("configPayload", configPayloadToken ?: configPayloadTokenProvider())
        put("sdk", sdkBlockProvider.create().toJson())
        put("bids", configuration.bids.toJsonArray(realizedPriceStore))
    }
}
