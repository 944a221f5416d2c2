// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component.dependency;

/** Where a system runs among the others. */
public interface Dependency<S> {
}
