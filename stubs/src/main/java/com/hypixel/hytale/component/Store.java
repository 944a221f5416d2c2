// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entities with their components; a put is shown to the registered RefChangeSystems of its type. */
public final class Store<S> {
    private final S externalData;
    private final List<Object> systems;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Store(S externalData, List<Object> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    public S getExternalData() { return externalData; }

    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public Collection<Ref<S>> getRefs() { return entities.keySet(); }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        T old = (T) entities.get(ref).put(type, component);
        for (Object system : systems) {
            if (!(system instanceof RefChangeSystem<?, ?> s) || s.componentType() != type) continue;
            RefChangeSystem<S, T> change = (RefChangeSystem<S, T>) s;
            if (old == null) change.onComponentAdded(ref, component, this, new CommandBuffer<>());
            else change.onComponentSet(ref, old, component, this, new CommandBuffer<>());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<S> ref, ComponentType<S, T> type) {
        return (T) entities.get(ref).remove(type);
    }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        entities.remove(ref);
        ref.valid = false;
    }
}
