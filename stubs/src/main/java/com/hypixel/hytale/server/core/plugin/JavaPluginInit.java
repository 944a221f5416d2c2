// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plugin's constructor. */
public final class JavaPluginInit {
}
