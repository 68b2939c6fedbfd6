/*
 * Stand-in for EasyNDK's AndroidNDKHelper, the bridge that passes JSON messages to the C++ game
 * (not part of this project). It keeps the receiver and records each message sent to the game.
 */
package com.easyndk.classes;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AndroidNDKHelper {

    public static Object receiver;
    /** Each message sent to the game: its name and, after a space, its JSON (or null). */
    public static final List<String> sent = new ArrayList<>();

    public static void SetNDKReciever(Object receiver) {
        AndroidNDKHelper.receiver = receiver;
        System.out.println("NDK receiver set: " + receiver.getClass().getName());
    }

    public static void SendMessageWithParameters(String name, JSONObject prms) {
        sent.add(name + " " + prms);
    }
}
