// Stand-in for Unity's player classes (the host engine that loads this plug-in): like Unity's own
// activity, it makes itself UnityPlayer.currentActivity before the game loads any plug-in class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, this creates no player or game view.
        UnityPlayer.currentActivity = this;
    }
}
