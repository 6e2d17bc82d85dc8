// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which no registry serves.
// Called members only: the constructor the host activity uses and quit().
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        Log.i("UnityPlayer", "player started");
    }

    /**
     * Only logs here, while Unity's player quits the engine.
     */
    public void quit() {
        Log.i("UnityPlayer", "player quit");
    }
}
