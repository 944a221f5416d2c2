// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world: its own thread, its entities, its blocks (every chunk in memory) and their block entities. */
public final class World {
    private final String name;
    private final WorldConfig config;
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore();
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
        this.config = new WorldConfig(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public WorldConfig getWorldConfig() { return config; }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
            if (player != null && player.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    /** Queues a task on this world's thread; the teleports it leaves pending are carried out after it. */
    public void execute(Runnable task) { thread.execute(() -> run(task)); }

    /** Runs a task on this world's thread and waits for it. */
    public void call(Runnable task) {
        try {
            thread.submit(() -> run(task)).get();
        } catch (Exception e) {
            HytaleServer.print("* world " + name + " stopped: " + e);
        }
    }

    private void run(Runnable task) {
        try {
            task.run();
            carryOutTeleports();
        } catch (RuntimeException e) {
            HytaleServer.print("* error on world " + name + ": " + e);
        }
    }

    public void shutdown() { thread.shutdownNow(); }

    public WorldChunk getChunkIfInMemory(long chunkIndex) { return chunks.computeIfAbsent(chunkIndex, index -> new WorldChunk()); }

    public Collection<WorldChunk> getChunks() { return chunks.values(); }

    public BlockType getBlockType(Vector3i pos) {
        return getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(pos.x, pos.z)).getBlocks().get(pos);
    }

    /** Sets the block (null: none) and its block entity. */
    public void setBlock(Vector3i pos, BlockType type) {
        Map<Vector3i, BlockType> blocks = getChunkIfInMemory(ChunkUtil.indexChunkFromBlock(pos.x, pos.z)).getBlocks();
        if (type == null) blocks.remove(pos);
        else blocks.put(pos, type);
        chunkStore.replaceBlockEntity(pos.x, pos.y, pos.z, type != null && type.hasTeleporter());
    }

    /** Adds a player's entity to this world and prints where it stands. */
    public Ref<EntityStore> spawn(PlayerRef playerRef, Player player, TransformComponent transform) {
        Store<EntityStore> store = entityStore.getStore();
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, PlayerRef.getComponentType(), playerRef);
        store.putComponent(ref, Player.getComponentType(), player);
        store.putComponent(ref, TransformComponent.getComponentType(), transform);
        report(ref);
        return ref;
    }

    /** Puts the player at a transform: here, or in another world (on that world's thread). */
    public void move(Ref<EntityStore> ref, World to, TransformComponent transform) {
        Store<EntityStore> store = entityStore.getStore();
        if (to == this) {
            store.putComponent(ref, TransformComponent.getComponentType(), transform);
            report(ref);
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        store.removeEntity(ref, RemoveReason.REMOVE);
        to.execute(() -> to.spawn(playerRef, player, transform));
    }

    /** Once the systems have seen a Teleport, it is carried out and removed. */
    private void carryOutTeleports() {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Teleport teleport = store.removeComponent(ref, Teleport.getComponentType());
            if (teleport == null) continue;
            World to = teleport.getWorld() == null ? this : teleport.getWorld();
            move(ref, to, new TransformComponent(new Vector3d(teleport.getPosition()), teleport.getRotation()));
        }
    }

    private void report(Ref<EntityStore> ref) {
        Store<EntityStore> store = entityStore.getStore();
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        HytaleServer.print(String.format("* %s is in %s at %.2f %.2f %.2f yaw %.2f",
                store.getComponent(ref, PlayerRef.getComponentType()).getUsername(), name,
                t.getPosition().x, t.getPosition().y, t.getPosition().z, t.getRotation().y()));
    }

    /** A world's settings. */
    public static final class WorldConfig {
        private final UUID uuid;

        WorldConfig(UUID uuid) { this.uuid = uuid; }

        public UUID getUuid() { return uuid; }
    }
}
