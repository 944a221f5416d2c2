// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Block entities. */
public final class BlockModule {
    private BlockModule() {}

    /** A block entity's save state. */
    public static final class BlockStateInfo {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE = new ComponentType<>();

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() { return TYPE; }

        /** The stand-in saves block ids only; block components are made anew at boot. */
        public void markNeedsSaving(Store<ChunkStore> store) {}
    }
}
