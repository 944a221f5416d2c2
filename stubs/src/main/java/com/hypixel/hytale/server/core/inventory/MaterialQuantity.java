// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory;

/** An item of a recipe. */
public final class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
