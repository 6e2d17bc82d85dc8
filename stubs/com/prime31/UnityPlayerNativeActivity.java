// Stand-in for the Unity host activity (com.prime31.UnityPlayerNativeActivity), which no registry serves.
// The engine's player lives as long as the process: a new instance holds the player that the previous instance left
// running, and its onCreate starts one of its own.
package com.prime31;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
    private static UnityPlayer runningPlayer;

    protected UnityPlayer mUnityPlayer = runningPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("UnityPlayerNativeActivity", "onCreate");
        mUnityPlayer = new UnityPlayer(this);
        runningPlayer = mUnityPlayer;
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("UnityPlayerNativeActivity", "onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("UnityPlayerNativeActivity", "onNewIntent " + intent);
    }

    @Override
    protected void onDestroy() {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            if (runningPlayer == mUnityPlayer) {
                runningPlayer = null;
            }
        }
        super.onDestroy();
    }
}
