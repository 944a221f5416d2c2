// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One 32-block chunk column: its blocks by position. */
public final class WorldChunk {
    private final Map<Vector3i, BlockType> blocks = new ConcurrentHashMap<>();

    public Map<Vector3i, BlockType> getBlocks() { return blocks; }
}
