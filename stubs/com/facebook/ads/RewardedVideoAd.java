// Stand-in for Facebook Audience Network's com.facebook.ads.RewardedVideoAd, which no registry serves here.
// Only the load and show config builders the bundled $_CC helpers take.
package com.facebook.ads;

public abstract class RewardedVideoAd {
    public interface RewardedVideoAdLoadConfigBuilder extends Ad.LoadConfigBuilder {
    }

    public interface RewardedVideoAdShowConfigBuilder {
        FullScreenAd.ShowAdConfig build();
    }
}
