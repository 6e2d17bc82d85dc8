// Stand-in for the AppLovin SDK's com.applovin.communicator.AppLovinCommunicatorMessage, which this app
// doesn't bundle: a topic's message and its data.
package com.applovin.communicator;

import android.os.Bundle;

public class AppLovinCommunicatorMessage {
    private final Bundle data;

    public AppLovinCommunicatorMessage(Bundle data) {
        this.data = data;
    }

    public Bundle getMessageData() {
        return data;
    }
}
