// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.math.util;

/** Indexes of 32-block chunk columns and of a block within its 32-block section. */
public final class ChunkUtil {
    private ChunkUtil() {}

    public static long indexChunkFromBlock(int x, int z) { return ((long) (x >> 5) << 32) | ((z >> 5) & 0xFFFFFFFFL); }

    public static int indexBlock(int x, int y, int z) { return (x & 31) | (z & 31) << 5 | (y & 31) << 10; }
}
