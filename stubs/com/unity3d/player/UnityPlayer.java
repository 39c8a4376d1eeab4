package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player, which a game build supplies. It holds the game's activity and
 * keeps every message the plug-in sends to the game, in order, printing each on one line.
 */
public final class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    private UnityPlayer() {
    }

    /**
     * Only records and prints the message, whereas Unity delivers it to the named game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
