// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.builtin.adventure.teleporter;

import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The server's teleporter blocks. */
public final class TeleporterPlugin {
    private static final TeleporterPlugin INSTANCE = new TeleporterPlugin();
    private final ComponentType<ChunkStore, Teleporter> teleporterType = new ComponentType<>();

    public static TeleporterPlugin get() { return INSTANCE; }

    public ComponentType<ChunkStore, Teleporter> getTeleporterComponentType() { return teleporterType; }
}
