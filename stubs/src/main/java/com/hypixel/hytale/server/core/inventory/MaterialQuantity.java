// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory;

/** An amount of one item. */
public final class MaterialQuantity {
    private final String itemId;
    private final int quantity;

    public MaterialQuantity(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() { return itemId; }
}
