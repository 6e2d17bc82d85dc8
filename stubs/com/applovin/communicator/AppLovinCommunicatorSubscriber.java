// Stand-in for the AppLovin SDK's com.applovin.communicator.AppLovinCommunicatorSubscriber, which this
// app doesn't bundle.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    String getCommunicatorId();

    void onMessageReceived(AppLovinCommunicatorMessage message);
}
