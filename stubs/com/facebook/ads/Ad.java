// Stand-in for Facebook Audience Network's com.facebook.ads.Ad, which no registry serves here.
// Only its load config and load config builder, which the bundled $_CC helpers return.
package com.facebook.ads;

public interface Ad {
    interface LoadAdConfig {
    }

    interface LoadConfigBuilder {
        LoadAdConfig build();

        LoadConfigBuilder withBid(String bidPayload);
    }
}
