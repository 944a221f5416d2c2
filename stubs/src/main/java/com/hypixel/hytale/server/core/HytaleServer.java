// Stand-in of the game server (stubs/), not the real API: a console in place of players.
package com.hypixel.hytale.server.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.builtin.teleport.Warp;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CancellableEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The server: boots the plugin that manifest.json names, keeps worlds and warps under universe/,
 * and reads one console line at a time (see the README) in place of players.
 */
public final class HytaleServer {
    /** The server's scheduler (daemon threads); a new one each boot. */
    public static ScheduledExecutorService SCHEDULED_EXECUTOR;
    public static final List<Object> SYSTEMS = new CopyOnWriteArrayList<>();
    public static final Map<String, AbstractPlayerCommand> COMMANDS = new ConcurrentHashMap<>();
    /** Every line printed since the last boot. */
    public static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static final Path WORLDS = Paths.get("universe", "worlds.json");
    private static final Gson GSON = new Gson();
    private final PluginManager plugins = new PluginManager();

    public HytaleServer() throws Exception {
        OUTPUT.clear();
        SYSTEMS.clear();
        COMMANDS.clear();
        SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "scheduler");
            t.setDaemon(true);
            return t;
        });
        new Universe();
        new PermissionsModule();
        new TeleportPlugin(Paths.get("universe", "warps.json"));
        world("default");
        if (Files.exists(WORLDS)) {
            Map<String, Map<String, String>> saved = GSON.fromJson(Files.readString(WORLDS),
                    new TypeToken<Map<String, Map<String, String>>>() {}.getType());
            saved.forEach((name, blocks) -> blocks.forEach((pos, id) -> world(name).setBlock(block(pos.split(" "), 0), blockType(id))));
        }
        plugins.load();
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) server.command(line);
        server.stop();
    }

    public static void print(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** Runs one console line; a player's line runs on that player's world thread, and the console waits for it. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], existingWorld(w.length > 2 ? w[2] : "default"));
                case "op" -> PermissionsModule.get().grantAll(uuid(w[1]));
                case "world" -> world(w[1]);
                case "setblock" -> {
                    World world = existingWorld(w[1]);
                    world.call(() -> world.setBlock(block(w, 2), blockType(w[5])));
                }
                case "block" -> {
                    World world = existingWorld(w[1]);
                    Vector3i pos = block(w, 2);
                    world.call(() -> {
                        BlockType type = world.getBlockType(pos);
                        Teleporter teleporter = teleporterAt(world, pos);
                        print("* " + String.join(" ", Arrays.copyOfRange(w, 1, 5)) + ": " + (type == null ? "Empty" : type.getId())
                                + (teleporter == null ? "" : ", " + teleporter));
                    });
                }
                case "warp" -> TeleportPlugin.get().getWarps().put(w[1], new Warp(w[2], w[3],
                        new Transform(new Vector3d(num(w[4]), num(w[5]), num(w[6])), new Rotation3f(0f, 0f, 0f))));
                case "warps" -> TeleportPlugin.get().getWarps().forEach((id, warp) -> print(String.format("* warp %s by %s in %s at %.2f %.2f %.2f",
                        id, warp.getCreator(), warp.getWorld(), warp.getTransform().getPosition().x, warp.getTransform().getPosition().y,
                        warp.getTransform().getPosition().z)));
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                default -> act(w);
            }
            settle();
        } catch (Exception e) {
            print("* cannot do '" + line.trim() + "': " + e);
        }
    }

    private void act(String[] w) {
        UUID uuid = uuid(w[0]);
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        World world = playerRef == null ? null : Universe.get().getWorlds().values().stream()
                .filter(candidate -> candidate.getEntityRef(uuid) != null).findFirst().orElse(null);
        if (world == null) throw new IllegalArgumentException("no such line or player");
        world.call(() -> {
            try {
                act(w, playerRef, world, world.getEntityRef(uuid), world.getEntityStore().getStore());
            } catch (RuntimeException e) {
                print("* cannot do '" + String.join(" ", w) + "': " + e);
            }
        });
    }

    private void act(String[] w, PlayerRef playerRef, World world, Ref<EntityStore> ref, Store<EntityStore> store) {
        String name = playerRef.getUsername();
        Player player = store.getComponent(ref, Player.getComponentType());
        switch (w[1]) {
            case "at" -> world.move(ref, w.length > 6 ? existingWorld(w[6]) : world, new TransformComponent(
                    new Vector3d(num(w[2]), num(w[3]), num(w[4])), new Rotation3f(0f, w.length > 5 ? (float) num(w[5]) : 0f, 0f)));
            case "place" -> {
                Vector3i pos = block(w, 2);
                String item = w.length > 5 ? w[5] : "FenmenexTeleporter";
                if (member(itemAsset(item), "BlockType") == null) print("* " + item + " is no block that can be placed");
                else if (dispatch(new PlaceBlockEvent(new ItemStack(item, 1), pos), ref, store)) {
                    world.setBlock(pos, blockType(item));
                    print("* " + name + " placed " + item + " at " + pos.x + " " + pos.y + " " + pos.z);
                }
            }
            case "break" -> {
                Vector3i pos = block(w, 2);
                BlockType type = world.getBlockType(pos);
                if (type == null) print("* no block at " + pos.x + " " + pos.y + " " + pos.z);
                else if (dispatch(new BreakBlockEvent(type, pos), ref, store)) {
                    world.setBlock(pos, null);
                    print("* " + name + " broke " + type.getId() + " at " + pos.x + " " + pos.y + " " + pos.z);
                }
            }
            case "craft" -> {
                JsonObject recipe = member(itemAsset(w[2]), "Recipe");
                int quantity = recipe == null || !recipe.has("OutputQuantity") ? 1 : recipe.get("OutputQuantity").getAsInt();
                if (recipe == null) print("* " + w[2] + " has no recipe");
                else if (dispatch(new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(w[2]))), ref, store)) {
                    print("* " + name + " crafts " + w[2] + " from " + recipe.get("Input"));
                    Player.giveItem(new ItemStack(w[2], quantity), ref, store);
                }
            }
            case "step" -> {
                Vector3i pos = block(w, 2);
                Rotation3f facing = store.getComponent(ref, TransformComponent.getComponentType()).getRotation();
                world.move(ref, world, new TransformComponent(new Vector3d(pos.x + 0.5, pos.y, pos.z + 0.5), facing));
                Teleporter teleporter = teleporterAt(world, pos);
                if (teleporter == null || teleporter.getTransform() == null) return;
                World to = Universe.get().getWorlds().values().stream()
                        .filter(candidate -> candidate.getWorldConfig().getUuid().equals(teleporter.getWorldUuid())).findFirst().orElse(world);
                store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(to, teleporter.getTransform()));
            }
            case "click" -> {
                int field = 2;
                while (field < w.length && !w[field].contains("=")) field++;
                String typed = String.join(" ", Arrays.copyOfRange(w, field, w.length));
                player.getPageManager().click(ref, store, String.join(" ", Arrays.copyOfRange(w, 2, field)), typed.isEmpty()
                        ? Map.of() : Map.of(typed.substring(0, typed.indexOf('=')), typed.substring(typed.indexOf('=') + 1)));
            }
            case "close" -> player.getPageManager().dismiss();
            default -> {
                AbstractPlayerCommand command = w[1].startsWith("/") ? COMMANDS.get(w[1].substring(1)) : null;
                if (command == null) throw new IllegalArgumentException("no such action or command");
                command.run(Arrays.asList(w).subList(2, w.length), ref, world);
            }
        }
    }

    /** Hands the event to every registered system of its class; true when none cancelled it. */
    @SuppressWarnings("unchecked")
    private static boolean dispatch(CancellableEvent event, Ref<EntityStore> ref, Store<EntityStore> store) {
        for (Object system : SYSTEMS)
            if (system instanceof EntityEventSystem<?, ?> s && s.getEventType() == event.getClass())
                ((EntityEventSystem<EntityStore, CancellableEvent>) s).handle(0, new ArchetypeChunk<>(store, ref), store, new CommandBuffer<>(), event);
        if (event.isCancelled()) print("* cancelled");
        return !event.isCancelled();
    }

    private static void join(String name, World world) {
        if (Universe.get().getPlayer(uuid(name)) != null) throw new IllegalArgumentException(name + " has joined already");
        PlayerRef playerRef = new PlayerRef(uuid(name), name);
        Universe.get().addPlayer(playerRef);
        world.call(() -> world.spawn(playerRef, new Player(), new TransformComponent(new Vector3d(0.5, 64, 0.5), new Rotation3f(0f, 0f, 0f))));
    }

    /** Lets what the worlds have queued run. */
    private static void settle() {
        for (World world : Universe.get().getWorlds().values()) world.call(() -> { });
    }

    public void stop() throws IOException {
        plugins.shutdown();
        Map<String, Map<String, String>> saved = new TreeMap<>();
        for (World world : Universe.get().getWorlds().values()) {
            Map<String, String> blocks = saved.computeIfAbsent(world.getName(), name -> new TreeMap<>());
            for (WorldChunk chunk : world.getChunks())
                chunk.getBlocks().forEach((pos, type) -> blocks.put(pos.x + " " + pos.y + " " + pos.z, type.getId()));
            world.shutdown();
        }
        Files.createDirectories(WORLDS.getParent());
        Files.writeString(WORLDS, GSON.toJson(saved));
        TeleportPlugin.get().saveWarps();
        SCHEDULED_EXECUTOR.shutdownNow();
        print("* stopped");
    }

    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    private static World world(String name) { return Universe.get().getWorlds().computeIfAbsent(name, World::new); }

    private static World existingWorld(String name) {
        World world = Universe.get().getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static double num(String word) { return Double.parseDouble(word); }

    private static Vector3i block(String[] w, int from) {
        return new Vector3i(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static Teleporter teleporterAt(World world, Vector3i pos) {
        ChunkStore chunks = world.getChunkStore();
        Ref<ChunkStore> entity = chunks.getStore().getComponent(chunks.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z),
                BlockComponentSection.getComponentType()).getBlockReference(ChunkUtil.indexBlock(pos.x, pos.y, pos.z));
        return entity == null ? null : chunks.getStore().getComponent(entity, TeleporterPlugin.get().getTeleporterComponentType());
    }

    /** An item's asset in the asset packs (Server/Item/Items/<id>.json), or null. */
    private static JsonObject itemAsset(String id) {
        try (InputStream in = HytaleServer.class.getResourceAsStream("/Server/Item/Items/" + id + ".json")) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(id + " asset unreadable", e);
        }
    }

    private static JsonObject member(JsonObject object, String key) {
        return object != null && object.has(key) ? object.getAsJsonObject(key) : null;
    }

    /** The server's own Teleporter, a block that an item asset defines, or a plain block; Empty is none. */
    private static BlockType blockType(String id) {
        if (id.equals("Empty")) return null;
        JsonObject components = member(member(member(itemAsset(id), "BlockType"), "BlockEntity"), "Components");
        return new BlockType(id, id.equals("Teleporter") || components != null && components.has("Teleporter"));
    }
}
