// Stand-in for the AppLovin SDK's com.applovin.communicator.AppLovinCommunicator, which this app doesn't
// bundle. It keeps the subscribers per topic; no AppLovin SDK publishes to them.
package com.applovin.communicator;

import android.content.Context;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();
    private final Map<String, Set<AppLovinCommunicatorSubscriber>> subscribers = new ConcurrentHashMap<>();

    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscribers.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(subscriber);
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        Set<AppLovinCommunicatorSubscriber> set = subscribers.get(topic);
        if (set != null) set.remove(subscriber);
    }
}
