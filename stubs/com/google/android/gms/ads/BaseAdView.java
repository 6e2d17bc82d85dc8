// Stand-in for Google Mobile Ads' com.google.android.gms.ads.BaseAdView, which no registry serves: a banner
// view that loads from its ad unit id (one containing "nofill" fails), reports the impression and paid event
// when first attached to a window and a click when clicked. Java, as callers use both the property and the
// setter form of its listeners.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && adListener != null) adListener.onAdClicked();
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setAdSize(AdSize adSize) { }

    public void loadAd(AdRequest request) {
        StandIn.INSTANCE.post(() -> {
            // With no AdListener set, this stub skips the load entirely, unlike Google Mobile Ads,
            // which still loads and shows the ad.
            if (destroyed || adListener == null) return;
            if (StandIn.INSTANCE.fills(adUnitId)) {
                responseInfo = StandIn.INSTANCE.response();
                loaded = true;
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(StandIn.INSTANCE.noFill());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded || impressed || destroyed) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandIn.INSTANCE.paidValue());
    }

    public void pause() { }
    public void resume() { }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
