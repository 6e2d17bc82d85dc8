/*
 * Merges the revenue event flows of every given provider into one flow and subscribes or
 * unsubscribes them together. The merged flow is built once, at construction. Subscribing succeeds
 * when any single provider subscribes, and each provider's failure is only logged at debug level.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/**
 * The ILRD events of every provider as one flow.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
) {
    private val logger = CXLogger.forComponent("IlrdService")

    val events: Flow<IlrdProviderEvent> = providers.values.map { it.events }.merge()

    /** Subscribes every provider; a success when at least one subscribed. */
    fun subscribe(): CXResult<Unit> {
        // filter runs its predicate on every entry, so every provider is tried even after one has
        // already subscribed.
        val subscribed = providers.filter { (platform, provider) ->
            val result = provider.subscribe()
            if (result is CXResult.Failure) logger.d("$platform ILRD unavailable: ${result.error.formattedMessage}")
            result is CXResult.Success
        }
        return if (subscribed.isNotEmpty()) Unit.toSuccess()
        else CloudXErrorCode.INTERNAL_ERROR.toFailure("No ILRD provider could subscribe")
    }

    fun unsubscribe() {
        // Unsubscribe results are ignored, so a provider whose SDK is absent fails quietly here.
        providers.values.forEach { it.unsubscribe() }
    }
}
