// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdBase, which no registry serves here.
// Only the load config builder the bundled $_CC helper takes.
package com.facebook.ads;

public abstract class NativeAdBase {
    public interface NativeAdLoadConfigBuilder extends Ad.LoadConfigBuilder {
    }
}
