// Stand-in for Unity's player classes (the host engine that loads this plug-in): it only holds
// the running activity and logs each message that the plug-in sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // This only logs, unlike Unity, which calls the named method on the game object.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
