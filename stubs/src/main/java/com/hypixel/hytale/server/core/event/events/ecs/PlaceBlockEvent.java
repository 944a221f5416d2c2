// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** A player is about to place the item in hand as a block. */
public final class PlaceBlockEvent extends CancellableEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
    }

    public ItemStack getItemInHand() { return itemInHand; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
