// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A world's block entities, reached through their 32-block section. */
public final class ChunkStore {
    private final Store<ChunkStore> store = new Store<>(this, List.of());
    private final Map<String, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() { return store; }

    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return sections.computeIfAbsent((x >> 5) + ":" + (y >> 5) + ":" + (z >> 5), key -> {
            Ref<ChunkStore> section = store.addEntity();
            store.putComponent(section, BlockComponentSection.getComponentType(), new BlockComponentSection());
            return section;
        });
    }

    /** Drops the block entity at a position; a teleporter block gets a new one with a Teleporter and its save state. */
    public void replaceBlockEntity(int x, int y, int z, boolean teleporter) {
        BlockComponentSection section = store.getComponent(getChunkSectionReferenceAtBlock(x, y, z), BlockComponentSection.getComponentType());
        int index = ChunkUtil.indexBlock(x, y, z);
        Ref<ChunkStore> old = section.getBlockReference(index);
        if (old != null) store.removeEntity(old, RemoveReason.REMOVE);
        Ref<ChunkStore> entity = null;
        if (teleporter) {
            entity = store.addEntity();
            store.putComponent(entity, TeleporterPlugin.get().getTeleporterComponentType(), new Teleporter());
            store.putComponent(entity, BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo());
        }
        section.setBlockReference(index, entity);
    }
}
