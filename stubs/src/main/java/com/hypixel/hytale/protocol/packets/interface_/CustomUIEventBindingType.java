// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.protocol.packets.interface_;

/** What a player does to an element to fire its binding. */
public enum CustomUIEventBindingType { Activating }
