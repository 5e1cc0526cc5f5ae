/*
 * Stand-in for Unity's UnityPlayerActivity: the engine is not rebuilt here. A plain Activity, so
 * that the app's activity runs in its host.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
