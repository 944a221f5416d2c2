// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.protocol.packets.interface_;

/** How a page may be closed. */
public enum CustomPageLifetime { CanDismiss, CanDismissOrCloseThroughInteraction }
