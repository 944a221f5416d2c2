// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** Sees one component type being added to, replaced on or removed from an entity. */
public abstract class RefChangeSystem<S, T> {
    public abstract ComponentType<S, T> componentType();

    public abstract void onComponentAdded(Ref<S> ref, T component, Store<S> store, CommandBuffer<S> commandBuffer);

    public abstract void onComponentSet(Ref<S> ref, T oldComponent, T newComponent, Store<S> store, CommandBuffer<S> commandBuffer);

    public abstract void onComponentRemoved(Ref<S> ref, T component, Store<S> store, CommandBuffer<S> commandBuffer);

    public abstract Query<S> getQuery();

    public abstract Set<Dependency<S>> getDependencies();
}
