// Stand-in for the IAB Open Measurement SDK's AdSession (partner build com.iab.omid.library.cloudxio), which no
// registry serves: keeps the session's state and friendly obstructions; measures nothing.
package com.iab.omid.library.cloudxio.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdSession {
    final AdSessionConfiguration configuration;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private View adView;
    boolean started;
    boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.adView = context.webView;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = view;
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished && view != null && !friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView = null;
        friendlyObstructions.clear();
    }
}
