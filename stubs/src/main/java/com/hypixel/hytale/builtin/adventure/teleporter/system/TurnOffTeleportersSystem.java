// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.builtin.adventure.teleporter.system;

import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Updates the portal blocks of a world; the stand-in only reports how many teleporter blocks it holds. */
public final class TurnOffTeleportersSystem {
    private TurnOffTeleportersSystem() {}

    public static void updatePortalBlocksInWorld(World world) {
        Store<ChunkStore> store = world.getChunkStore().getStore();
        long count = store.getRefs().stream()
                .filter(ref -> store.getComponent(ref, TeleporterPlugin.get().getTeleporterComponentType()) != null).count();
        HytaleServer.print("* " + count + " teleporter blocks updated in world " + world.getName());
    }
}
