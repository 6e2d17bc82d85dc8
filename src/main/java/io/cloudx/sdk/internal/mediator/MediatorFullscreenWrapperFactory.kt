/*
 * Creates the wrapper for one mediation attempt in interstitial, rewarded or app-open format. It
 * finds the attempt's mediator in that format's factory map and builds params from the ad unit id,
 * the attempt's extras and the application context. It then asks the factory for the mediator and
 * wraps the result with the lifecycle tracker. The three public methods differ only in the map,
 * the format label and the wrapper type, and all go through create, which turns every outcome into
 * a CXResult.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException

/**
 * Builds the SDK-side wrappers around a mediator's interstitial, rewarded and app-open ads for one
 * mediation attempt.
 */
internal class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
) {
    /**
     * Holds only the application context, so the factory never keeps an Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * Builds an interstitial wrapper. For a mediator named Foo, the params carry the component
     * name "FooInterstitialMediator".
     */
    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> = create(attempt, "interstitial", factories.interstitials) { factory ->
        InterstitialMediatorWrapper(
            cloudXAdUnitId = adUnitId,
            mediatorName = attempt.mediatorName,
            mediator = factory.create(
                MediatorParamsFactory.createInterstitialParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    serverExtras = attempt.mediatorExtras,
                    component = "${attempt.mediatorName}InterstitialMediator",
                ),
            ),
            adLifecycleTracker = adLifecycleTracker,
        )
    }

    /**
     * Follows the same steps as createInterstitial, using the rewarded factories and the
     * "rewarded" label in failure messages.
     */
    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> = create(attempt, "rewarded", factories.rewardedAds) { factory ->
        RewardedMediatorWrapper(
            cloudXAdUnitId = adUnitId,
            mediatorName = attempt.mediatorName,
            mediator = factory.create(
                MediatorParamsFactory.createRewardedParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    serverExtras = attempt.mediatorExtras,
                    component = "${attempt.mediatorName}RewardedMediator",
                ),
            ),
            adLifecycleTracker = adLifecycleTracker,
        )
    }

    /**
     * Follows the same steps for app-open. Its failure messages read, for example, "Foo mediator
     * has no app-open factory".
     */
    fun createAppOpen(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<AppOpenWrapper> = create(attempt, "app-open", factories.appOpens) { factory ->
        AppOpenMediatorWrapper(
            cloudXAdUnitId = adUnitId,
            mediatorName = attempt.mediatorName,
            mediator = factory.create(
                MediatorParamsFactory.createAppOpenParams(
                    context = appContext,
                    adUnitId = adUnitId,
                    serverExtras = attempt.mediatorExtras,
                    component = "${attempt.mediatorName}AppOpenMediator",
                ),
            ),
            adLifecycleTracker = adLifecycleTracker,
        )
    }

    /**
     * A mediator with no factory for the format fails as an initialization error; a factory or
     * mediator that throws, link errors included, fails as an internal error.
     */
    private inline fun <F : Any, W> create(
        attempt: Config.MediatorAttempt,
        format: String,
        formatFactories: Map<String, F>,
        build: (F) -> W,
    ): CXResult<W> {
        // The lookup uses the exact mediator name, so a name spelled differently from the
        // resolver's map key counts as no factory.
        val factory = formatFactories[attempt.mediatorName]
            ?: return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
                "${attempt.mediatorName} mediator has no $format factory",
            )
        // Both the factory call and the wrapper construction happen inside build, so an exception
        // from either one becomes a failure.
        return try {
            build(factory).toSuccess()
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating. This catch must come
            // before the Exception catch, because CancellationException is itself an Exception.
            throw error
        } catch (error: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own catch to turn a
            // plug-in linked against a missing class into a failure.
            failedCreation(attempt, format, error)
        } catch (error: Exception) {
            failedCreation(attempt, format, error)
        }
    }

    /**
     * Uses the exception's class name when it has no message, giving for example "Failed to create
     * Foo rewarded mediator: NullPointerException".
     */
    private fun failedCreation(attempt: Config.MediatorAttempt, format: String, error: Throwable): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            "Failed to create ${attempt.mediatorName} $format mediator: ${error.message ?: error::class.java.simpleName}",
            error,
        )
}
