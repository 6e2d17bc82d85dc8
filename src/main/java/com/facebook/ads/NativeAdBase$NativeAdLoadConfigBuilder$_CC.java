/*
 * Static helpers that take a NativeAdLoadConfigBuilder and forward build or withBid to that
 * instance, returning its result unchanged and adding no logic or state.
 */
package com.facebook.ads;

import com.android.tools.r8.annotations.SynthesizedClassV2;

@SynthesizedClassV2(kind = 8, versionHash = "ea87655719898b9807d7a88878e9de051d12af172d2fab563c9881b5e404e7d4")
public final class NativeAdBase$NativeAdLoadConfigBuilder$_CC {
    public static Ad.LoadAdConfig $default$build(NativeAdBase.NativeAdLoadConfigBuilder dispatcher) {
        return dispatcher.build();
    }

    /**
     * The bid payload goes to withBid as given, with no check.
     */
    public static Ad.LoadConfigBuilder $default$withBid(NativeAdBase.NativeAdLoadConfigBuilder dispatcher, String bidPayload) {
        return dispatcher.withBid(bidPayload);
    }
}
