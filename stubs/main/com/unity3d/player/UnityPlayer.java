/*
 * Stand-in for Unity's UnityPlayer: there is no game engine here, so UnitySendMessage logs
 * (android.util.Log, tag "Unity") the object, method and message that would reach the game.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        android.util.Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
