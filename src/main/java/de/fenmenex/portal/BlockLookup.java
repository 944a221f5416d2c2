package de.fenmenex.portal;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Block lookups for the pad checks: the chunk only if it is already in memory (never loads one),
 * and the block type at a position.
 */
final class BlockLookup {

    private BlockLookup() {}

    /** The chunk with that index if it is in memory, else null. */
    @Nullable
    static WorldChunk getChunkIfInMemory(World world, long chunkIndex) {
        // Null only means the chunk is not loaded now; callers must not read it as a missing or
        // empty area.
        return world.getChunkIfInMemory(chunkIndex);
    }

    /** The block's type at the position, null where there is none. */
    @Nullable
    static BlockType getBlockType(World world, Vector3i pos) {
        return world.getBlockType(pos);
    }
}
