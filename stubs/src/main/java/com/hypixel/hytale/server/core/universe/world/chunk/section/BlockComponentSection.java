// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The block entities of one 32-block section, by ChunkUtil.indexBlock. */
public final class BlockComponentSection {
    private static final ComponentType<ChunkStore, BlockComponentSection> TYPE = new ComponentType<>();
    private final Map<Integer, Ref<ChunkStore>> blocks = new ConcurrentHashMap<>();

    public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() { return TYPE; }

    public Ref<ChunkStore> getBlockReference(int index) { return blocks.get(index); }

    public void setBlockReference(int index, Ref<ChunkStore> ref) {
        if (ref == null) blocks.remove(index);
        else blocks.put(index, ref);
    }
}
