// Stand-in for the LevelPlay (ironSource) SDK's ImpressionDataListener, which this app doesn't bundle.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
