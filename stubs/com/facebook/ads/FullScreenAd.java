// Stand-in for Facebook Audience Network's com.facebook.ads.FullScreenAd, which no registry serves here.
// Only its show config, which the bundled $_CC helper returns.
package com.facebook.ads;

public interface FullScreenAd {
    interface ShowAdConfig {
    }
}
