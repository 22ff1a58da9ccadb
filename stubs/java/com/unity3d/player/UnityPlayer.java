/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project). It runs no
 * game: its settings are the extras of the intent that started the activity, its view is an empty
 * frame, and it logs (tag "Unity") its init, each resume and what the game's scripts would receive
 * through UnitySendMessage.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer {

    private static final String TAG = "Unity";

    private final Bundle settings;
    private final View view;

    public UnityPlayer(Activity activity) {
        Bundle extras = activity.getIntent().getExtras();
        settings = extras != null ? new Bundle(extras) : new Bundle();
        view = new FrameLayout(activity);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.d(TAG, "init glesMode: " + glesMode + " trueColor8888: " + trueColor8888);
    }

    public View getView() {
        return view;
    }

    public void resume() {
        Log.d(TAG, "resume");
    }
}
