/*
 * Static helpers that take a rewarded-video load-config builder as an explicit first argument and
 * forward each call to that same builder, returning its result.
 */
package com.facebook.ads;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class RewardedVideoAd$RewardedVideoAdLoadConfigBuilder$_CC {
    public static /* synthetic */ Ad.LoadAdConfig $default$build(final RewardedVideoAd.RewardedVideoAdLoadConfigBuilder _this) {
        return _this.build();
    }

    /**
     * The bid string passes through unchanged, and the result is typed as the general load-config
     * builder.
     */
    public static /* synthetic */ Ad.LoadConfigBuilder $default$withBid(final RewardedVideoAd.RewardedVideoAdLoadConfigBuilder _this, final String bid) {
        return _this.withBid(bid);
    }
}
