/*
 * Hosts the Unity player activity and sends intents delivered to the running activity to the
 * Firebase messaging forwarding service. onCreate shuts down any leftover player before base
 * setup, and onNewIntent rewraps each intent as a c2dm RECEIVE before normal handling.
 */
package com.ralriren.bmx2mainactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;
import com.prime31.UnityPlayerNativeActivity;

public class MainActivity extends UnityPlayerNativeActivity {
    private static final String LOG_TAG = "Bmx2MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Check, is previous instance of Unity is running?
        if (mUnityPlayer != null) {
            // Stop previous instance
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // Runs only after any old player is quit and cleared, so base setup never sees the
        // previous instance.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent data) {
        // Intents that already carry a c2dm RECEIVE action are not forwarded
        if (data.getAction() != null && data.getAction().contains("c2dm.intent.RECEIVE")) {
            Log.w("bmx2mainactivity", "Won't start service: Intent with action \""
                    + data.getAction() + "\" is forbidden.");
            return; //prevent forwarding
        }

        // Forward the intent to the messaging service as a c2dm RECEIVE
        Intent msgIntent = new Intent(this, MessageForwardingService.class);
        msgIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        msgIntent.putExtras(data); // forward all extras
        // putExtras copies only extras, so the data URI is copied separately.
        msgIntent.setData(data.getData());

        try {
            // A failure here is logged and swallowed, so super.onNewIntent still runs.
            this.startService(msgIntent);
        } catch (Exception ex) {
            Log.e("bmx2mainactivity", "Error starting intent with action \""
                    + data.getAction() + "\". Message: " + ex.getMessage());
        }

        super.onNewIntent(data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
