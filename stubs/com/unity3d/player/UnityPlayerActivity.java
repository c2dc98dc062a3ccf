// Stand-in for the Unity engine's player activity: the engine isn't rebuilt; this shows a plain game surface.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    protected View mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity creates its UnityPlayer here and starts the engine; this stub makes a plain view.
        mUnityPlayer = new View(this);
        mUnityPlayer.setBackgroundColor(Color.rgb(20, 40, 80));
        setContentView(mUnityPlayer);
    }
}
