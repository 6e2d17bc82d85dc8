/*
 * Static helper that calls build on the given rewarded-video show-config builder and returns its
 * full-screen show config as is.
 */
package com.facebook.ads;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class RewardedVideoAd$RewardedVideoAdShowConfigBuilder$_CC {
    public static /* synthetic */ FullScreenAd.ShowAdConfig $default$build(final RewardedVideoAd.RewardedVideoAdShowConfigBuilder _this) {
        return _this.build();
    }
}
