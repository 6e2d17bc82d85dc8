/*
 * Checks that the static helpers standing for the default build and withBid methods of the native
 * and rewarded-video load builders, and the default build of the rewarded-video show builder, only
 * forward to the builder passed as their first argument. One local class implements both
 * load-builder interfaces, so a single instance serves both helper pairs and records every bid
 * into one shared list.
 */
package com.facebook.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConfigBuilderDefaultMethodsTest {

    @Test
    public void defaultMethodHelpersForwardToTheBuilderTheyAreGiven() {
        Ad.LoadAdConfig loadConfig = new Ad.LoadAdConfig() { };
        FullScreenAd.ShowAdConfig showConfig = new FullScreenAd.ShowAdConfig() { };
        List<String> bids = new ArrayList<>();
        class LoadBuilder implements NativeAdBase.NativeAdLoadConfigBuilder,
                RewardedVideoAd.RewardedVideoAdLoadConfigBuilder {
            @Override public Ad.LoadAdConfig build() { return loadConfig; }
            @Override public Ad.LoadConfigBuilder withBid(String bidPayload) { bids.add(bidPayload); return this; }
        }
        LoadBuilder builder = new LoadBuilder();

        assertSame(loadConfig, NativeAdBase$NativeAdLoadConfigBuilder$_CC.$default$build(builder));
        assertSame(builder, NativeAdBase$NativeAdLoadConfigBuilder$_CC.$default$withBid(builder, "native-bid"));
        assertSame(loadConfig, RewardedVideoAd$RewardedVideoAdLoadConfigBuilder$_CC.$default$build(builder));
        assertSame(builder, RewardedVideoAd$RewardedVideoAdLoadConfigBuilder$_CC.$default$withBid(builder, "rewarded-bid"));
        // The show builder can be given as a lambda only because its interface has a single
        // abstract method, build.
        assertSame(showConfig, RewardedVideoAd$RewardedVideoAdShowConfigBuilder$_CC.$default$build(() -> showConfig));
        assertEquals(List.of("native-bid", "rewarded-bid"), bids);
    }
}
