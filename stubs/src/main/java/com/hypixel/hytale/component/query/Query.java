// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component.query;

/** Which entities a system sees. */
public interface Query<S> {
}
