// Stand-in for Firebase's com.google.firebase.messaging.MessageForwardingService, which no registry serves here.
// It takes the forwarded c2dm RECEIVE intent and logs its action, data and extras; no message reaches Firebase.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService extends IntentService {
    public MessageForwardingService() {
        super("MessageForwardingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("MessageForwardingService", "received " + intent.getAction() + " data=" + intent.getData()
                + " extras=" + intent.getExtras());
    }
}
