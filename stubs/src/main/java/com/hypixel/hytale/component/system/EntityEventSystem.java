// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Handles one class of event that an entity causes. */
public abstract class EntityEventSystem<S, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public Class<E> getEventType() { return eventType; }

    public abstract void handle(int index, ArchetypeChunk<S> chunk, Store<S> store, CommandBuffer<S> commandBuffer, E event);

    public abstract Query<S> getQuery();

    public abstract Set<Dependency<S>> getDependencies();
}
