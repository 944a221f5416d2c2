// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;

/** A world's entities; the plugins' systems see their components change. */
public final class EntityStore {
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(this, HytaleServer.SYSTEMS);
    }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }
}
