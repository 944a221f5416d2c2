// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

/** The entities an event system is handed; here the one entity that acts. */
public final class ArchetypeChunk<S> {
    private final Store<S> store;
    private final Ref<S> ref;

    public ArchetypeChunk(Store<S> store, Ref<S> ref) {
        this.store = store;
        this.ref = ref;
    }

    public <T> T getComponent(int index, ComponentType<S, T> type) { return store.getComponent(ref, type); }
}
