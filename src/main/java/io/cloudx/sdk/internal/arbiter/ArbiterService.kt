/*
 * Runs one arbiter round. It builds the request JSON through ArbiterRequestProvider, sends it
 * through ArbiterApi with the app key, and copies a successful ArbiterResponse into a
 * CXArbiterResult. Failure results are passed through unchanged.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.util.CXResult

internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    suspend fun runArbiter(
        id: String,
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String? = null,
        configPayloadToken: String? = null,
    ): CXResult<CloudXArbiterResult> {
        val request = requestProvider.create(
            id = id,
            configuration = configuration,
            orchestrationId = orchestrationId,
            configPayloadToken = configPayloadToken
        )

        // A Failure is returned as the same object, keeping its error code, message and cause.
        return when (val r = api.runArbiter(appKey, request)) {
            is CXResult.Success -> {
                val body: ArbiterResponse = r.value
                // requestId is the id argument passed in, not a value read from the response body.
                CXResult.Success(
                    value = CXArbiterResult(
                        requestId = id,
                        platform = body.platform,
                        platformName = body.platformName,
                        bidId = body.bidId,
                        extras = body.extras,
                    )
                )
            }

            is CXResult.Failure -> r
        }
    }
}
