// Stand-in for the Singular SDK's com.singular.sdk.SingularAdData, which no registry serves here.
// It holds the ad revenue fields the with* calls set.
package com.singular.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingularAdData {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public SingularAdData(String adPlatform, String currency, double revenue) {
        fields.put("ad_platform", adPlatform);
        fields.put("ad_currency", currency);
        fields.put("ad_revenue", revenue);
    }

    public SingularAdData withNetworkName(String networkName) {
        return with("ad_network_name", networkName);
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        return with("ad_unit_id", adUnitId);
    }

    public SingularAdData withAdType(String adType) {
        return with("ad_type", adType);
    }

    public SingularAdData withPrecision(String precision) {
        return with("ad_precision", precision);
    }

    public SingularAdData withAdPlacementName(String placementName) {
        return with("ad_placement_name", placementName);
    }

    public SingularAdData withAdUnitName(String adUnitName) {
        return with("ad_unit_name", adUnitName);
    }

    private SingularAdData with(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
