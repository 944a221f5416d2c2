// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A player's entity component: its open page and its inventory. */
public final class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();
    private final PageManager pageManager = new PageManager();
    private final Map<String, Integer> inventory = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PageManager getPageManager() { return pageManager; }

    public static void giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        int held = store.getComponent(ref, TYPE).inventory.merge(stack.getItemId(), stack.getAmount(), Integer::sum);
        HytaleServer.print("* " + store.getComponent(ref, PlayerRef.getComponentType()).getUsername() + " received "
                + stack.getAmount() + " " + stack.getItemId() + " (" + held + " held)");
    }
}
