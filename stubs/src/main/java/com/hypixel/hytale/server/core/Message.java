// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core;

import java.awt.Color;

/** A chat text. */
public final class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    /** The console shows no colours. */
    public Message color(Color color) { return this; }

    @Override
    public String toString() { return text; }
}
