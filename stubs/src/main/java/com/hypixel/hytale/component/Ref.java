// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

/** A handle on one entity of a store; invalid once the entity is removed. */
public final class Ref<S> {
    private final Store<S> store;
    volatile boolean valid = true;

    Ref(Store<S> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<S> getStore() { return store; }
}
