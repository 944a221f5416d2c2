// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The worlds by name and the players who joined. */
public final class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public Universe() { instance = this; }

    public static Universe get() { return instance; }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public void addPlayer(PlayerRef player) { players.put(player.getUuid(), player); }

    public Map<String, World> getWorlds() { return worlds; }

    public World getWorld(String name) { return worlds.get(name); }
}
