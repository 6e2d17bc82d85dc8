package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config

/** An ad one load plan attempt loaded, kept with the attempt that loaded it. */
internal data class OrchestratorAdCandidate<T : AdWrapper>(
    val attempt: Config.MediatorAttempt,
    val loadedAd: LoadedAd<T>,
)
