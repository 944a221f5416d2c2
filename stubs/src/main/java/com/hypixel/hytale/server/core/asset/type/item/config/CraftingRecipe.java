// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

/** What a recipe makes. */
public final class CraftingRecipe {
    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) { this.outputs = outputs; }

    public MaterialQuantity[] getOutputs() { return outputs; }
}
