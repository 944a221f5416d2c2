// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** A connected player; what it is sent prints as [name] text. */
public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public void sendMessage(Message message) { HytaleServer.print("[" + username + "] " + message); }
}
