/*
 * Creates the ad-view wrapper for one mediator attempt. It looks up the attempt's ad-view factory
 * by mediator name, builds the mediator from params bound to the application context, and wraps it
 * with the lifecycle tracker and container. Every outcome comes back as a CXResult: a missing
 * factory maps to MEDIATOR_INITIALIZATION_ERROR, and construction failures map to
 * MEDIATOR_INTERNAL_ERROR.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

internal class MediatorAdViewWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
) {

    /**
     * Only the application context is kept and handed to mediator params, never the context passed
     * in.
     */
    private val appContext = context.applicationContext

    fun create(
        adUnitId: String,
        size: CloudXAdViewSize,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        container: CXAdViewContainer,
        placement: String?,
        customData: String?,
    ): CXResult<AdViewWrapper> {
        return try {
            // The early return inside try yields a failure result without throwing.
            val factory = factories.adViews[attempt.mediatorName]
                ?: return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                    "${attempt.mediatorName} mediator has no ad-view factory",
                )

            val mediator = factory.create(
                MediatorParamsFactory.createAdViewParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    adViewSize = size,
                    serverExtras = attempt.mediatorExtras,
                    component = "${attempt.mediatorName}AdViewMediator",
                )
            )

            AdViewMediatorWrapper(
                cloudXAdUnitId = adUnitId,
                mediatorName = attempt.mediatorName,
                mediator = mediator,
                adLifecycleTracker = tracker,
                container = container,
                placement = placement,
                customData = customData,
            ).toSuccess()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of
            // becoming a failure result.
            throw error
        } catch (error: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own catch; an example is
            // NoClassDefFoundError from a missing mediator library.
            failedCreation(attempt, error)
        } catch (error: Exception) {
            failedCreation(attempt, error)
        }
    }

    /**
     * Falls back to the exception's simple class name when its message is null, for example
     * "Failed to create X mediator: NoClassDefFoundError".
     */
    private fun failedCreation(attempt: Config.MediatorAttempt, error: Throwable) =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            "Failed to create ${attempt.mediatorName} mediator: ${error.message ?: error.javaClass.simpleName}",
            error,
        )
}
