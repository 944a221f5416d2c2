// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

/** Names one kind of component of a store; compared by identity. */
public final class ComponentType<S, T> {
}
