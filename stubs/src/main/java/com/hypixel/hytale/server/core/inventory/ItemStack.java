// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory;

/** A stack of one item. */
public final class ItemStack {
    private final String itemId;
    private final int amount;

    public ItemStack(String itemId, int amount) {
        this.itemId = itemId;
        this.amount = amount;
    }

    public String getItemId() { return itemId; }

    public int getAmount() { return amount; }
}
