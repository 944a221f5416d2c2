// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

/** Deferred store changes; the plugin queues none. */
public final class CommandBuffer<S> {
}
