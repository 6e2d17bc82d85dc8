/*
 * Builds the native-ad wrapper for one mediator attempt from the waterfall config. It picks that
 * mediator's native factory by name and has it create a mediator from params built on the
 * application context. It then wraps the result in a NativeMediatorWrapper bound to the ad unit,
 * lifecycle tracker, placement, custom data and time provider. A missing factory yields
 * MEDIATOR_INITIALIZATION_ERROR, and an Exception or LinkageError thrown during creation yields
 * MEDIATOR_INTERNAL_ERROR. Cancellation and other Errors are rethrown.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.nativead.NativeWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

internal class MediatorNativeWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val timeProvider: TimeProviderService,
) {
    /**
     * Holds the application context, so the wrapper keeps no reference to whichever Activity the
     * caller passed in.
     */
    private val appContext = context.applicationContext

    fun create(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        placement: String?,
        customData: String?,
    ): CXResult<NativeWrapper> = runCatching {
        // The failure returned here is the lambda's own value, so runCatching succeeds and
        // getOrElse never sees it.
        val factory = factories.nativeAds[attempt.mediatorName]
            ?: return@runCatching CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                "${attempt.mediatorName} mediator has no native factory",
            )

        // For a mediator named "foo" the params logger component becomes "fooNativeMediator".
        val mediator = factory.create(
            MediatorParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = adUnitId,
                serverExtras = attempt.mediatorExtras,
                component = "${attempt.mediatorName}NativeMediator",
            ),
        )

        NativeMediatorWrapper(
            cloudXAdUnitId = adUnitId,
            mediatorName = attempt.mediatorName,
            mediator = mediator,
            tracker = tracker,
            placement = placement,
            customData = customData,
            timeProvider = timeProvider,
        ).toSuccess()
    }.getOrElse { error ->
        if (error is CancellationException) throw error

        // Cancellation is rethrown first so coroutine cancellation is not turned into an ad error.
        // LinkageError has to be handled before the next check, because it is not an Exception.
        if (error is LinkageError) {
            return@getOrElse failedCreation(attempt, error)
        }

        if (error !is Exception) throw error

        failedCreation(attempt, error)
    }

    /**
     * When the throwable has no message, the class's simple name is used, for example "Failed to
     * create foo native mediator: NoClassDefFoundError".
     */
    private fun failedCreation(attempt: Config.MediatorAttempt, error: Throwable): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            "Failed to create ${attempt.mediatorName} native mediator: ${error.message ?: error::class.java.simpleName}",
            error,
        )
}
