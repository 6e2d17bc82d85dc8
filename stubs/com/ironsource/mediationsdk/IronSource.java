// Stand-in for the LevelPlay (ironSource) SDK's com.ironsource.mediationsdk.IronSource, which this app
// doesn't bundle. It keeps the impression data listeners; no LevelPlay SDK reports to them.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    private static final Set<ImpressionDataListener> listeners = ConcurrentHashMap.newKeySet();

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        listeners.add(listener);
    }

    public static void removeImpressionDataListener(ImpressionDataListener listener) {
        listeners.remove(listener);
    }
}
