// Stand-in for the LevelPlay (ironSource) SDK's ImpressionData, which this app doesn't bundle: one
// impression's revenue data, read from its JSON.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject json;

    public ImpressionData(JSONObject json) {
        this.json = json;
    }

    public String getAuctionId() { return string("auctionId"); }
    public String getMediationAdUnitId() { return string("mediationAdUnitId"); }
    public String getAdUnit() { return string("adUnit"); }
    public String getCountry() { return string("country"); }
    public String getSegmentName() { return string("segmentName"); }
    public String getPlacement() { return string("placement"); }
    public String getAdNetwork() { return string("adNetwork"); }
    public String getInstanceId() { return string("instanceId"); }
    public String getPrecision() { return string("precision"); }
    public String getCreativeId() { return string("creativeId"); }

    public Double getRevenue() {
        return json.has("revenue") ? json.optDouble("revenue") : null;
    }

    private String string(String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}
