// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page that a player sees; what its bindings send comes back decoded by its codec. */
public abstract class InteractiveCustomUIPage<T> {
    private final BuilderCodec<T> codec;
    PageManager manager;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events, Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    void receive(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }

    protected void close() {
        if (manager != null && manager.page == this) manager.dismiss();
    }
}
