// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

/** Crafting events. */
public final class CraftRecipeEvent {
    private CraftRecipeEvent() {}

    /** A player is about to craft a recipe. */
    public static final class Pre extends CancellableEvent {
        private final CraftingRecipe craftedRecipe;

        public Pre(CraftingRecipe craftedRecipe) { this.craftedRecipe = craftedRecipe; }

        public CraftingRecipe getCraftedRecipe() { return craftedRecipe; }
    }
}
