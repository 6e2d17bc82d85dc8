package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory

/** The SDK's own renderer factories, which serve CloudX bids of each format. */
internal class CloudXRendererFactorySet(
    val banner: CloudXRendererAdViewFactory,
    val interstitial: CloudXRendererInterstitialFactory,
    val rewarded: CloudXRendererRewardedFactory,
)
