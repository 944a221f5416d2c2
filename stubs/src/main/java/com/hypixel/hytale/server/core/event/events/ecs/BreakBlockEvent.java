// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

/** A player is about to break a block. */
public final class BreakBlockEvent extends CancellableEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;

    public BreakBlockEvent(BlockType blockType, Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() { return blockType; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
