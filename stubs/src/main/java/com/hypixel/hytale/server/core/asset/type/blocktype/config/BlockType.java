// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** A kind of block; a teleporter block carries the Teleporter component in its block entity. */
public final class BlockType {
    private final String id;
    private final boolean teleporter;

    public BlockType(String id, boolean teleporter) {
        this.id = id;
        this.teleporter = teleporter;
    }

    public String getId() { return id; }

    public boolean hasTeleporter() { return teleporter; }
}
