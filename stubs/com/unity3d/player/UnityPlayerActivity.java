/*
 * Stand-in for Unity's UnityPlayerActivity: a plain Activity, since the engine and its renderer
 * are not rebuilt here. The game's scripts are played by CallScript instead.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's activity creates a UnityPlayer and forwards lifecycle events to it; this one does
 * neither.
 */
public class UnityPlayerActivity extends Activity {
}
