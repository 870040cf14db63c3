/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here). UnitySendMessage prints each
 * message and keeps it, so the launcher and tests can see what the game would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** One message sent to a Unity GameObject. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    /**
     * Unity's call hands the message to the engine; this one delivers it to no GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        messages.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }
}
