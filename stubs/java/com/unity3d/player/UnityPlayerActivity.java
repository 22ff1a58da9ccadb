/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not part of this project):
 * it only creates the player in onCreate, as the engine does, so that BxActivity can run.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine's activity also shows the player as its content view, which this stub does
        // not.
        mUnityPlayer = new UnityPlayer(this);
    }
}
