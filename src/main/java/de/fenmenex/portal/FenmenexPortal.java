package de.fenmenex.portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.adventure.teleporter.system.TurnOffTeleportersSystem;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.builtin.teleport.Warp;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * FenmenexPortal: linkable teleporter pads built on the native Teleporter block component.
 * A pad's Teleporter component targets the pad itself; the actual travel is done by
 * intercepting the Teleport component. Data is stored as JSON (Gson, atomic write).
 * OP = '*' permission; deny messages are rate-limited (config: denyMessageSeconds);
 * one /portal command with subcommands.
 */
public class FenmenexPortal extends JavaPlugin {

    public static final String VERSION = "9.0.0";

    // ═══════════════════════════════════════════════════════════════════
    //  Constants
    // ═══════════════════════════════════════════════════════════════════
    /** Item / block id of the pad. */
    static final String ITEM_ID = "FenmenexTeleporter";
    /** Creator marker of this plugin's warps in the native registry. */
    static final String WARP_CREATOR = "FenmenexPortal";
    /** Creator marker of native teleporter pad warps. */
    static final String NATIVE_WARP_CREATOR = "*Teleporter";

    private static FenmenexPortal instance;

    public static FenmenexPortal get() { return instance; }

    // ═══════════════════════════════════════════════════════════════════
    //  Log helper
    // ═══════════════════════════════════════════════════════════════════
    void log(String msg) { getLogger().atInfo().log("[GPortal] " + msg); }
    void warn(String msg) { getLogger().atWarning().log("[GPortal] " + msg); }

    // ═══════════════════════════════════════════════════════════════════
    //  Config (config.json)
    // ═══════════════════════════════════════════════════════════════════
    public static class Config {
        /** Maximum portals per player (non-OP). 0 = non-OPs cannot place any. */
        public int maxPortalsPerPlayer = 5;
        /** Allow crafting (false cancels crafting of the pad item). */
        public boolean craftingEnabled = true;
        /** Teleport mode: "mutate" (rewrite the pending teleport) or "replace" (delayed fresh teleport). */
        public String teleportMode = "mutate";
        /** Rate limit for deny messages ("private portal" etc.) per player in seconds. */
        public int denyMessageSeconds = 10;
        /** Extra debug log (arrival measurements). */
        public boolean debugLog = false;
    }

    /** A registered portal pad. */
    public static class Portal {
        public String name;
        public String ownerUuid;
        public String ownerName;
        public boolean isPublic;
        public String worldName;
        public int x, y, z;            // block position
        public float yaw;               // player yaw at placement
        public int sideX, sideZ;        // exit side; computed from yaw if both are 0
        /** Legacy warp id; cleared by the warp registry cleanup. */
        public String warpId;
        /** Linked target portal position keys (world:x:y:z); copy-on-write, as saves read it from other threads. */
        public List<String> links = new CopyOnWriteArrayList<>();
        /** UUID of a leftover label entity of the pad. */
        public String labelUuid;

        String key() { return posKey(worldName, x, y, z); }

        /** Arrival position at the pad (center x/z, block y +0.65). */
        Vector3d arrivalPos() { return new Vector3d(x + 0.5, y + 0.65, z + 0.5); }

        /** Exit side computed from yaw (once), +x/-x/+z/-z around the pad. */
        void ensureSide() {
            // Both sides at 0 means "not set yet". Once computed, the side stays fixed even if yaw
            // changes later.
            if (sideX != 0 || sideZ != 0) return;
            // Uses the same sin/cos convention that exitYaw inverts. The dominant axis of the yaw
            // direction picks one of four sides. Example: yaw 0 gives sin 0 and cos 1, so sideZ is
            // +1.
            double sx = Math.sin(yaw), sz = Math.cos(yaw);
            // A tie (|sin| equal to |cos|, at 45° angles) goes to the x axis.
            if (Math.abs(sx) >= Math.abs(sz)) { sideX = sx >= 0 ? 1 : -1; sideZ = 0; }
            else { sideZ = sz >= 0 ? 1 : -1; sideX = 0; }
        }

        /** Arrival position 1.5 blocks from the pad on the exit side. */
        Vector3d exitPos() {
            ensureSide();
            return new Vector3d(x + 0.5 + sideX * 1.5, y + 0.65, z + 0.5 + sideZ * 1.5);
        }

        /** Arrival yaw facing away from the pad along the exit side. */
        float exitYaw() {
            ensureSide();
            // atan2(-sideX, -sideZ) gives the yaw that faces away from the pad. Example: side
            // (0,1) gives atan2(0,-1), which is π.
            return (float) Math.atan2(-sideX, -sideZ);
        }

        Rotation3f exitRotation() { return new Rotation3f(0f, exitYaw(), 0f); }

        String where() { return worldName + " (" + x + ", " + y + ", " + z + ")"; }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Runtime state
    // ═══════════════════════════════════════════════════════════════════
    final ConcurrentHashMap<String, Portal> portals = new ConcurrentHashMap<>();
    /** Pad block positions (world:x:y:z) for O(1) lookups in the teleport hook. */
    private final Set<String> portalPositionIndex = ConcurrentHashMap.newKeySet();
    /** Per-player cooldown timestamps after teleports, denials and menu opens. */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /** Rate limit for deny messages (per player, timestamp). */
    private final ConcurrentHashMap<UUID, Long> denyMsgAt = new ConcurrentHashMap<>();
    /** Positions already verified as pads (not re-checked by the sweep). */
    private final Set<String> verified = ConcurrentHashMap.newKeySet();

    Config config = new Config();

    private Path dataFile;
    private Path configFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /** Serializes saves, which all share the same .tmp file. */
    private final Object saveLock = new Object();

    public FenmenexPortal(@Nonnull JavaPluginInit init) {
        super(init);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ═══════════════════════════════════════════════════════════════════
    @Override
    protected void setup() {
        instance = this;
        dataFile = Paths.get("plugins", "FenmenexPortal", "portals.json");
        configFile = Paths.get("plugins", "FenmenexPortal", "config.json");

        loadConfig();
        loadData();
        log("v" + VERSION + " loaded " + portals.size() + " portals, maxPortalsPerPlayer=" + config.maxPortalsPerPlayer
                + ", crafting=" + config.craftingEnabled + ", teleportMode=" + config.teleportMode);

        // Systems
        getEntityStoreRegistry().registerSystem(new TeleportInterceptor());
        getEntityStoreRegistry().registerSystem(new PortalPlaceSystem());
        getEntityStoreRegistry().registerSystem(new PortalBreakSystem());
        getEntityStoreRegistry().registerSystem(new CraftGuardSystem());

        getCommandRegistry().registerCommand(new PortalCommand());
    }

    @Override
    protected void start() {
        // Registry/pad sweep 5 s after start, then every 15 s.
        HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(this::ensureSweep, 5, 15, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        // Saves on shutdown. Every change is already saved when it happens, so this is only a
        // final flush.
        saveData();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Persistence — Gson + atomic write
    // ═══════════════════════════════════════════════════════════════════

    private void loadData() {
        Type t = new TypeToken<Map<String, Portal>>(){}.getType();
        Map<String, Portal> loaded = null;
        boolean unreadable = false;
        try {
            // A zero-byte file counts as missing, so the .tmp fallback gets tried.
            if (Files.exists(dataFile) && Files.size(dataFile) > 0) {
                String json = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
                loaded = gson.fromJson(json, t);
            }
        } catch (Exception e) {
            warn("portals.json unreadable: " + e);
            unreadable = true;
        }
        // Fallback: if portals.json is missing, empty or unreadable, recover from a left-over .tmp.
        if (loaded == null) {
            // A .tmp file is left behind only if a save stopped before the atomic move. It holds
            // the newest write but may be partial; a parse error is caught below.
            Path tmp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
            try {
                if (Files.exists(tmp) && Files.size(tmp) > 0) {
                    String json = new String(Files.readAllBytes(tmp), StandardCharsets.UTF_8);
                    loaded = gson.fromJson(json, t);
                    if (loaded != null) warn("recovered portals from " + tmp.getFileName());
                }
            } catch (Exception e) {
                warn("portals.json.tmp unreadable: " + e);
            }
        }
        // A data file that could not be read is moved aside, so no save writes over it, and the map
        // keeps what it held (nothing at startup, the last state on a reload).
        if (loaded == null && unreadable) {
            Path aside = dataFile.resolveSibling(dataFile.getFileName() + ".unreadable-" + System.currentTimeMillis());
            try { Files.move(dataFile, aside); warn("portals.json moved aside to " + aside.getFileName()); }
            catch (Exception e) { warn("moving portals.json aside failed: " + e); }
            return;
        }
        portals.clear();
        if (loaded != null) {
            for (Map.Entry<String, Portal> e : loaded.entrySet()) {
                Portal p = e.getValue();
                // Entries without a world are dropped. Their key and index entry would be
                // meaningless.
                if (p == null || p.worldName == null) continue; // skip incomplete entries
                p.links = p.links == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(p.links);
                if (p.name == null) p.name = "Portal";
                // sideX/sideZ of old data stay 0 and are computed from yaw on first use.
                portals.put(e.getKey(), p);
            }
        }
        // The index is rebuilt from the map's values using p.key(), not the JSON map keys, so a
        // mismatched stored key is not indexed under the wrong position.
        rebuildPositionIndex();
    }

    /** Atomic save: write to .tmp, fsync, atomic replace.
     *  Synchronized: parallel saves must not overwrite each other via the .tmp file. */
    void saveData() {
        // All saves share one .tmp path. Without the lock, two writers could interleave bytes or
        // move a half-written file.
        synchronized (saveLock) {
            try {
                Files.createDirectories(dataFile.getParent());
                // Serializing straight from the live concurrent map is weakly consistent. A change
                // made during the save may or may not be included.
                String json = gson.toJson(portals);
                Path tmp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
                // Writing and fsyncing the .tmp before the move means that after a crash, the data
                // file is either the old version or the complete new one.
                try (FileOutputStream fos = new FileOutputStream(tmp.toFile())) {
                    fos.write(json.getBytes(StandardCharsets.UTF_8));
                    fos.getFD().sync();
                }
                // ATOMIC_MOVE throws on file systems that cannot rename atomically; the catch only
                // logs, and the old file stays in place.
                Files.move(tmp, dataFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                warn("saving portals.json failed: " + e);
            }
        }
    }

    private void loadConfig() {
        try {
            Files.createDirectories(configFile.getParent());
            if (Files.exists(configFile)) {
                Config c = gson.fromJson(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8), Config.class);
                // A null result (empty file) keeps the defaults. Fields missing from the JSON keep
                // the initializer values in Config.
                if (c != null) config = c;
            }
            if (config.teleportMode == null) config.teleportMode = "mutate";
            // A negative limit is clamped to 0, which blocks all non-OP placement.
            if (config.maxPortalsPerPlayer < 0) config.maxPortalsPerPlayer = 0;
            // Written back even when unchanged, so fields added later show up in the file.
            saveConfig(); // persist missing/new config fields
        } catch (Exception e) {
            warn("config.json unreadable, using defaults: " + e);
        }
    }

    private void saveConfig() {
        try {
            Files.createDirectories(configFile.getParent());
            Files.write(configFile, gson.toJson(config).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            warn("saving config.json failed: " + e);
        }
    }

    private void rebuildPositionIndex() {
        portalPositionIndex.clear();
        for (Portal p : portals.values()) portalPositionIndex.add(p.key());
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Helpers — position keys, permissions ("*" = OP)
    // ═══════════════════════════════════════════════════════════════════

    static String posKey(String world, int x, int y, int z) {
        return world + ":" + x + ":" + y + ":" + z;
    }

    /** OP = holder of the '*' permission. */
    static boolean isOp(PlayerRef playerRef) {
        try {
            // Any failure in the permission lookup counts as "not OP".
            return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
        } catch (Exception e) { return false; }
    }

    static boolean isOp(UUID uuid) {
        try {
            return PermissionsModule.get().hasPermission(uuid, "*");
        } catch (Exception e) { return false; }
    }

    /** Our pad block: the base id "FenmenexTeleporter" or one of its state ids ("*FenmenexTeleporter...").
     *  Deliberately NOT "Teleporter"/"*Teleporter*" (native pads). */
    static boolean isOurBlockId(@Nullable String id) {
        // Both the base id and the state ids starting with "*FenmenexTeleporter" count. A native
        // "*Teleporter..." id does not match, because the full prefix is required.
        return id != null && (ITEM_ID.equals(id) || id.startsWith("*" + ITEM_ID));
    }

    /** How many portals the player owns. */
    int countPlayerPortals(String uuid) {
        int n = 0;
        for (Portal p : portals.values()) if (uuid.equals(p.ownerUuid)) n++;
        return n;
    }

    /** A player's portals, sorted by name. */
    List<Map.Entry<String, Portal>> portalsOf(String ownerUuid) {
        List<Map.Entry<String, Portal>> list = new ArrayList<>();
        for (Map.Entry<String, Portal> e : portals.entrySet())
            if (ownerUuid.equals(e.getValue().ownerUuid)) list.add(e);
        list.sort((a, b) -> a.getValue().name.compareToIgnoreCase(b.getValue().name));
        return list;
    }

    /** Portal by name (case-insensitive). */
    @Nullable
    Portal portalByName(String name) {
        for (Portal p : portals.values())
            if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Generates a free auto name "Portal-N". */
    private String generateName() {
        // Starts at size+1 so the first candidate is usually free; the loop skips names already in
        // use. Example: with 3 portals named Portal-1, Portal-2 and Portal-4, it tries Portal-4,
        // which is taken, then returns Portal-5.
        int n = portals.size() + 1;
        String candidate = "Portal-" + n;
        while (portalByName(candidate) != null) { n++; candidate = "Portal-" + n; }
        return candidate;
    }

    /** Nearest registered pad within {@code radius} blocks in the given world, or null. */
    @Nullable
    Map.Entry<String, Portal> findNearestPortal(String worldName, double x, double y, double z, double radius) {
        Map.Entry<String, Portal> best = null;
        double bestD = radius * radius;
        for (Map.Entry<String, Portal> e : portals.entrySet()) {
            Portal p = e.getValue();
            if (!worldName.equals(p.worldName)) continue;
            // Distance is measured to the block centre (+0.5 on every axis). Only a candidate
            // strictly closer than the radius wins.
            double dx = p.x + 0.5 - x, dy = p.y + 0.5 - y, dz = p.z + 0.5 - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** Rate-limited deny message (config.denyMessageSeconds). */
    void denyMessage(PlayerRef playerRef, String text) {
        long now = System.currentTimeMillis();
        Long last = denyMsgAt.get(playerRef.getUuid());
        // The window is denyMessageSeconds × 1000 ms. With 0, every deny message is shown.
        if (last != null && (now - last) < config.denyMessageSeconds * 1000L) return;
        denyMsgAt.put(playerRef.getUuid(), now);
        playerRef.sendMessage(Message.raw(text));
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Block checks
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Our block at position? Only checked on chunks already in memory.
     * If {@code idOut} is set, the found block id is written to {@code idOut[0]}.
     * @return true=ours, false=block there but not ours, null=position unknown.
     */
    @Nullable
    private Boolean blockCheck(World world, int x, int y, int z, String[] idOut) {
        try {
            // The chunk is looked up only if it is already in memory, so the check never forces a
            // chunk to load. Null means "unknown", which is not the same as "not ours".
            if (BlockLookup.getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)) == null) return null;
            BlockType bt = BlockLookup.getBlockType(world, new Vector3i(x, y, z));
            String id = bt == null ? null : bt.getId();
            if (idOut != null) idOut[0] = id;
            return isOurBlockId(id);
        } catch (Exception e) {
            warn("block check failed at " + x + "," + y + "," + z + ": " + e);
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Public access + multi-target
    // ═══════════════════════════════════════════════════════════════════

    /** Entry access: owner, '*' permission or public. */
    boolean mayEnter(UUID playerUuid, Portal portal) {
        return portal.isPublic || playerUuid.toString().equals(portal.ownerUuid) || isOp(playerUuid);
    }

    /**
     * Destinations for a pad: linked targets sorted by name.
     * Public targets are visible to everyone; private targets only to the pad's owner/OP.
     */
    List<Map.Entry<String, Portal>> destinationsFor(UUID player, Portal viewer) {
        // Entitlement comes from the viewing pad's owner: the owner or an OP sees private targets
        // through it. Everyone else sees only public ones.
        boolean viewerEntitled = player.toString().equals(viewer.ownerUuid) || isOp(player);
        List<Map.Entry<String, Portal>> list = new ArrayList<>();
        for (String linkKey : viewer.links) {
            Portal target = portals.get(linkKey);
            // Links to removed pads are skipped quietly, not pruned here.
            if (target == null) continue;
            if (viewerEntitled || target.isPublic) list.add(Map.entry(linkKey, target));
        }
        list.sort((a, b) -> a.getValue().name.compareToIgnoreCase(b.getValue().name));
        return list;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Links & mutations — all save + refresh instantly
    // ═══════════════════════════════════════════════════════════════════

    /** Links or unlinks A<->B bidirectionally (no-op changes are not persisted). */
    boolean setLink(Portal a, String aKey, Portal b, String bKey, boolean create) {
        boolean changed;
        if (create) {
            changed = false;
            if (!a.links.contains(bKey)) { a.links.add(bKey); changed = true; }
            if (!b.links.contains(aKey)) { b.links.add(aKey); changed = true; }
        } else {
            // A non-short-circuit | so both removals always run, even when the first one finds
            // nothing.
            changed = a.links.remove(bKey) | b.links.remove(aKey);
        }
        if (changed) {
            saveData();
            refreshLabel(aKey);
            refreshLabel(bKey);
        }
        return changed;
    }

    /** Sets public status, saves and refreshes the affected labels. */
    void setPublic(String key, Portal p, boolean value) {
        p.isPublic = value;
        saveData();
        refreshLabel(key);
        for (String l : p.links) refreshLabel(l);
    }

    /** Changes the portal name, saves and refreshes all affected labels. */
    void rename(String key, Portal p, String newName) {
        p.name = newName;
        saveData();
        refreshLabel(key);
        for (String l : p.links) refreshLabel(l);
    }

    /** Removes the pad completely: from the plugin map, from other links, label, data. */
    void unregister(String key, Portal portal, String reason) {
        portals.remove(key);
        portalPositionIndex.remove(key);
        verified.remove(key);
        // Back-links are removed from every pad. Otherwise other pads would keep keys that point
        // to nothing.
        for (Portal other : portals.values())
            if (other.links.remove(key)) refreshLabel(other.key());
        // Despawn runs later on the world thread. saveData below can run first and still persist
        // the old labelUuid.
        despawnLabel(portal);
        saveData();
        log("portal '" + portal.name + "' at " + key + " removed (" + reason + ")");
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Warp registry — pads work without warps, so any warp pointing at a pad is removed.
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Removes from the native registry every warp that belongs to our pads:
     *  1. warps created by this plugin (creator marker {@value WARP_CREATOR}),
     *  2. native pad warps (creator {@value NATIVE_WARP_CREATOR}) located on a registered pad.
     * Warps elsewhere are not touched.
     */
    private void cleanupWarpRegistry() {
        try {
            Map<String, Warp> warps = TeleportPlugin.get().getWarps();
            List<String> drop = new ArrayList<>();
            for (Map.Entry<String, Warp> e : warps.entrySet()) {
                Warp w = e.getValue();
                if (w == null) continue;
                // Our own warps are removed wherever they point. Native warps are removed only if
                // they sit on a registered pad.
                if (WARP_CREATOR.equals(w.getCreator())
                        || isNativeWarpOnOurPad(w))
                    drop.add(e.getKey());
            }
            // Nothing is saved when there is nothing to drop, which avoids writing both files
            // every 15 s.
            if (drop.isEmpty()) return;
            for (String id : drop) TeleportPlugin.get().removeWarp(id);
            TeleportPlugin.get().saveWarps();
            // No pad keeps a warp any more -> clear all references.
            for (Portal p : portals.values()) p.warpId = null;
            saveData();
            log("removed " + drop.size() + " warps pointing at our pads from the native warp registry: " + drop);
        } catch (Exception e) {
            warn("warp registry cleanup failed: " + e);
        }
    }

    /** Native pad warp whose position lies in a registered pad's block. */
    private boolean isNativeWarpOnOurPad(Warp w) {
        if (!NATIVE_WARP_CREATOR.equals(w.getCreator()) || w.getTransform() == null) return false;
        Vector3d pos = w.getTransform().getPosition();
        if (pos == null) return false;
        String pad = posKey(w.getWorld(),
                (int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
        return portalPositionIndex.contains(pad);
    }

    /** Removes the native warp owned by the pad's Teleporter component from the registry and logs its id. */
    private void dropNativeOwnedWarp(Teleporter tp, Portal portal) {
        String owned = tp.getOwnedWarp();
        if (owned == null || owned.isEmpty()) return;
        try {
            TeleportPlugin.get().removeWarp(owned);
            log("native rune warp '" + owned + "' removed from pad '" + portal.name + "' at " + portal.key());
        } catch (Exception e) {
            warn("removing native warp '" + owned + "' failed: " + e);
        }
    }

    /**
     * Activates the pad: block verified, Teleporter target = own position, label checked.
     * With {@code retry} set, a missing block or component is checked once more 2 s later;
     * without it, a foreign block unregisters the pad.
     */
    private void activatePad(Portal portal, String key, boolean retry) {
        try {
            World world = Universe.get().getWorld(portal.worldName);
            if (world == null) return;
            String[] blockId = new String[1];
            Boolean verdict = blockCheck(world, portal.x, portal.y, portal.z, blockId);
            // A usable pad needs our block id AND a Teleporter block component.
            if (Boolean.FALSE.equals(verdict) || (verdict != null && teleporterAt(world, portal.x, portal.y, portal.z) == null)) {
                // Retry path: one more check 2 s later with retry off, so there are at most two
                // attempts.
                if (retry) { scheduleActivate(portal, key, 2000, false); return; }
                // Only a confirmed foreign block unregisters the pad. An unloaded chunk (null
                // verdict) or a missing component keeps it.
                if (Boolean.FALSE.equals(verdict)) {
                    unregister(key, portal, "no FenmenexTeleporter block at position, found " + blockId[0]);
                    return;
                }
            }
            // Marked verified only once the block was actually seen, so the sweep skips it later.
            // An unknown verdict leaves it for the sweep.
            if (verdict != null) verified.add(key);
            setBlockTarget(world, portal);
            ensureLabel(world, key, portal);
            // The suffix is chosen by the retry flag: the first attempt logs "200 ms", the second
            // logs "retry".
            log("pad '" + portal.name + "' at " + key + " activated (self-target, no warp"
                    + (retry ? ", 200 ms" : ", retry") + ")");
        } catch (Exception e) {
            warn("activatePad failed for " + key + ": " + e);
        }
    }

    /** Runs the activation after a delay on the world thread. */
    private void scheduleActivate(Portal portal, String key, long delayMs, boolean retry) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            World world = Universe.get().getWorld(portal.worldName);
            // Activation touches chunk components, so it runs on the world's own thread and not on
            // the scheduler thread.
            if (world != null) world.execute(() -> activatePad(portal, key, retry));
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Points the pad's Teleporter component at the pad's own position (no warp, no relative mask,
     * this world's UUID) and marks the block for saving.
     */
    private void setBlockTarget(World world, Portal portal) {
        Teleporter tp = teleporterAt(world, portal.x, portal.y, portal.z);
        if (tp == null) {
            warn("no Teleporter block component at " + portal.key() + " (pad not activated)");
            return;
        }
        // Remove the native warp owned by this block from the registry before clearing it.
        dropNativeOwnedWarp(tp, portal);
        // Clear warp references and the relative mask.
        tp.setWarp(null);
        tp.setOwnedWarp(null);
        // A relative mask of 0 makes the transform absolute, so the target is exactly the pad
        // centre.
        tp.setRelativeMask((byte) 0);
        tp.setWorldUuid(world.getWorldConfig().getUuid());
        // Target: the pad center, +0.65 above the block position.
        tp.setTransform(new Transform(
                portal.arrivalPos(), new Rotation3f(0f, 0f, 0f)));
        // Mark the block dirty so the changed component gets persisted.
        markBlockDirty(world, portal.x, portal.y, portal.z);
    }

    /** Teleporter block component at position, or null. */
    @Nullable
    private Teleporter teleporterAt(World world, int x, int y, int z) {
        try {
            ComponentType<ChunkStore, Teleporter> type = TeleporterPlugin.get().getTeleporterComponentType();
            Ref<ChunkStore> ref = blockRefAt(world, x, y, z);
            if (ref == null) return null;
            return world.getChunkStore().getStore().getComponent(ref, type);
        } catch (Exception e) {
            warn("teleporterAt failed at " + x + "," + y + "," + z + ": " + e);
            return null;
        }
    }

    /** Valid block entity ref at position, or null. */
    @Nullable
    private Ref<ChunkStore> blockRefAt(World world, int x, int y, int z) {
        Ref<ChunkStore> section = world.getChunkStore().getChunkSectionReferenceAtBlock(x, y, z);
        if (section == null) return null;
        BlockComponentSection blockSection = world.getChunkStore().getStore()
                .getComponent(section, BlockComponentSection.getComponentType());
        if (blockSection == null) return null;
        Ref<ChunkStore> ref = blockSection.getBlockReference(ChunkUtil.indexBlock(x, y, z));
        return ref != null && ref.isValid() ? ref : null;
    }

    /** Marks the block's state as needing a save so the changed component is written. */
    private void markBlockDirty(World world, int x, int y, int z) {
        try {
            Ref<ChunkStore> ref = blockRefAt(world, x, y, z);
            if (ref == null) return;
            var store = world.getChunkStore().getStore();
            BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
            if (info != null) info.markNeedsSaving(store);
        } catch (Exception e) {
            warn("markBlockDirty failed at " + x + "," + y + "," + z + ": " + e);
        }
    }

    /** Releases a legacy native pad: clears the Teleporter component's warp and lets Hytale
     *  update the portal blocks of the world. */
    private void releaseNativePad(World world, int x, int y, int z) {
        try {
            Teleporter tp = teleporterAt(world, x, y, z);
            if (tp == null) return;
            tp.setWarp(null);
            TurnOffTeleportersSystem.updatePortalBlocksInWorld(world);
        } catch (Exception e) {
            warn("releaseNativePad failed at " + x + "," + y + "," + z + ": " + e);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Sweep: warp registry + pad verification
    // ═══════════════════════════════════════════════════════════════════

    /** Warp-registry cleanup + check of all not yet verified pads. */
    private void ensureSweep() {
        cleanupWarpRegistry();
        try {
            // Iterates over a snapshot because unregister removes keys during the sweep.
            for (String key : new ArrayList<>(portals.keySet())) {
                if (verified.contains(key)) continue;
                ensurePortal(key);
            }
        } catch (Exception e) {
            warn("sweep failed: " + e);
        }
    }

    /** Checks & activates the pad block + label on the world thread. */
    private void ensurePortal(String key) {
        Portal portal = portals.get(key);
        if (portal == null) return;
        World world = Universe.get().getWorld(portal.worldName);
        if (world == null) return; // world not loaded -> deferred
        world.execute(() -> {
            try {
                // The pad may have been removed between scheduling and running on the world
                // thread.
                if (!portals.containsKey(key)) return;
                String[] blockId = new String[1];
                Boolean verdict = blockCheck(world, portal.x, portal.y, portal.z, blockId);
                // Unknown (chunk not in memory): the key stays unverified and the next 15 s sweep
                // tries again.
                if (verdict == null) return; // chunk not loaded -> deferred
                // Marked verified before the branches below. Both removal paths also call
                // unregister, which clears the key again.
                verified.add(key);
                if (!verdict) {
                    // Native Teleporter block at the position: release it and drop the pad.
                    if ("Teleporter".equals(blockId[0]) || (blockId[0] != null && blockId[0].startsWith("*Teleporter"))) {
                        releaseNativePad(world, portal.x, portal.y, portal.z);
                        unregister(key, portal, "legacy native pad released to Hytale (v4 uses its own block)");
                        return;
                    }
                    // Our block is gone -> drop the pad
                    unregister(key, portal, "block missing (" + blockId[0] + ")");
                    return;
                }
                setBlockTarget(world, portal);
                ensureLabel(world, key, portal);
            } catch (Exception e) {
                warn("ensure failed for " + key + ": " + e);
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Labels — no labels are spawned; leftover label entities are removed.
    // ═══════════════════════════════════════════════════════════════════

    /** No-op: labels are not spawned, so there is nothing to refresh. */
    void refreshLabel(String key) {}

    /** Removes a leftover label entity and persists the cleared UUID. */
    private void ensureLabel(World world, String key, Portal portal) {
        // Labels are never spawned; this only cleans up a leftover label UUID and saves once it is
        // cleared.
        if (portal.labelUuid == null) return;
        despawnLabel(world, portal);
        saveData();
    }

    /** Removes a pad label entity on the world thread. */
    private void despawnLabel(Portal portal) {
        if (portal.labelUuid == null) return;
        World world = Universe.get().getWorld(portal.worldName);
        if (world == null) return;
        world.execute(() -> despawnLabel(world, portal));
    }

    /** Removes the label entity of a portal (the UUID stays in the data across restarts) and clears the UUID. */
    private void despawnLabel(World world, Portal portal) {
        if (portal.labelUuid == null) return;
        try {
            Ref<EntityStore> ref = world.getEntityRef(UUID.fromString(portal.labelUuid));
            if (ref != null && ref.isValid()) {
                ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
                log("old label entity removed at " + portal.key());
            }
        } catch (Exception e) {
            warn("label despawn failed: " + e);
        }
        // Cleared even if despawn failed or the entity was not found, so the cleanup is not
        // attempted again.
        portal.labelUuid = null;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  TELEPORT INTERCEPTOR (Teleport component hook)
    // ═══════════════════════════════════════════════════════════════════

    public class TeleportInterceptor extends RefChangeSystem<EntityStore, Teleport> {
        @Override
        public ComponentType<EntityStore, Teleport> componentType() {
            return Teleport.getComponentType();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull Teleport teleport,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
            try { intercept(ref, teleport, store); }
            catch (Exception e) { warn("intercept failed: " + e); }
        }

        @Override
        public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nullable Teleport o, @Nonnull Teleport n,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
            // Only the add is intercepted.
        }

        @Override
        public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull Teleport old,
                                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb) {
        }

        /**
         * An empty archetype means the system sees every entity that gets a Teleport. intercept
         * filters down to players itself.
         */
        @Override @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        private void intercept(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store) {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) return; // non-player entities pass through untouched
            Vector3d target = teleport.getPosition();
            if (target == null) return;
            World world = store.getExternalData().getWorld();
            if (world == null) return;

            int tx = (int) Math.floor(target.x()), ty = (int) Math.floor(target.y()), tz = (int) Math.floor(target.z());
            String worldName = world.getName();

            // Primary: the teleport target is the pad itself. Fallback: pad block one below.
            String hitKey = posKey(worldName, tx, ty, tz);
            // Fallback: the target may be the arrival point 0.65 above the pad, which floors into
            // the block above the pad. Checking one block lower maps it back to the pad key.
            if (!portalPositionIndex.contains(hitKey)) hitKey = posKey(worldName, tx, ty - 1, tz);
            // The index is checked before the map so teleports that are not aimed at a pad return
            // after a set lookup. Index and map are updated together at every add and remove.
            if (!portalPositionIndex.contains(hitKey)) return; // not our pad -> leave the teleport alone
            Portal portal = portals.get(hitKey);
            if (portal == null) return;

            UUID player = playerRef.getUuid();
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());

            // Cooldown since the last teleport/denial
            Long lastTp = cooldowns.get(player);
            // 3 s window. After a teleport, a denial or a menu open, any teleport onto a pad by
            // this player is cancelled. This stops the pad under the arriving player from firing
            // again right away.
            if (lastTp != null && System.currentTimeMillis() - lastTp < 3000) {
                // Without a TransformComponent, neutralize does nothing and the native teleport
                // goes ahead unchanged.
                neutralize(teleport, transform);
                return;
            }

            // Access check before anything else
            if (!mayEnter(player, portal)) {
                denyMessage(playerRef, "'" + portal.name + "' is a private portal (owner: " + portal.ownerName + ").");
                // A denial also starts the cooldown, so standing on a private pad does not
                // re-check access on every re-trigger. The message itself is rate-limited
                // separately by denyMessage.
                cooldowns.put(player, System.currentTimeMillis());
                neutralize(teleport, transform);
                return;
            }

            List<Map.Entry<String, Portal>> dests = destinationsFor(player, portal);
            if (dests.isEmpty()) {
                denyMessage(playerRef, "'" + portal.name + "' is not linked to anything. Use /portal to link it.");
                cooldowns.put(player, System.currentTimeMillis());
                neutralize(teleport, transform);
                return;
            }
            if (dests.size() == 1) {
                // One destination -> teleport straight away, no menu
                travel(ref, store, playerRef, teleport, transform, portal, dests.get(0).getValue());
                return;
            }

            // Several destinations -> cancel the teleport and open the menu with this list.
            neutralize(teleport, transform);
            cooldowns.put(player, System.currentTimeMillis());
            Player playerComponent = store.getComponent(ref, Player.getComponentType());
            if (playerComponent != null) {
                playerComponent.getPageManager().openCustomPage(ref, store,
                        new PortalPages.MenuPage(FenmenexPortal.this, playerRef, hitKey, dests));
            }
        }
    }

    /**
     * Travel to the destination pad: "replace" mode cancels the pending teleport and puts a fresh
     * one 100 ms later; "mutate" mode rewrites the pending teleport's position, rotation and world.
     */
    private void travel(Ref<EntityStore> ref, Store<EntityStore> store, PlayerRef playerRef,
                        Teleport injected, @Nullable TransformComponent transform, Portal fromPortal, Portal toPortal) {
        World dest = Universe.get().getWorld(toPortal.worldName);
        if (dest == null) {
            denyMessage(playerRef, "Destination world '" + toPortal.worldName + "' is not loaded.");
            neutralize(injected, transform);
            return;
        }
        UUID player = playerRef.getUuid();
        cooldowns.put(player, System.currentTimeMillis());

        // Any mode other than "replace" (case-insensitive), including unknown values, falls
        // through to mutate.
        if ("replace".equalsIgnoreCase(config.teleportMode)) {
            // Cancel the pending teleport, put a fresh one after a short delay.
            neutralize(injected, transform);
            World origin = store.getExternalData().getWorld();
            Transform fresh = new Transform(toPortal.exitPos(), toPortal.exitRotation());
            // The fresh Teleport is put on the origin world's thread, because ref and store belong
            // to that world.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> origin.execute(() -> {
                try {
                    if (!ref.isValid()) return;
                    // The cooldown is refreshed right before the new teleport. Its arrival can
                    // land near the destination pad, and this stops that pad from re-triggering.
                    cooldowns.put(player, System.currentTimeMillis());
                    store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(dest, fresh));
                } catch (Exception e) { warn("replace-teleport failed: " + e); }
            }), 100, TimeUnit.MILLISECONDS);
        } else {
            // mutate: redirect the pending teleport to the destination pad.
            injected.setPosition(toPortal.exitPos());
            injected.setRotation(toPortal.exitRotation());
            // Head rotation is set too, so the camera faces the exit direction and not only the
            // body.
            injected.setHeadRotation(toPortal.exitRotation());
            // The private world field is written only for cross-world travel, and only if
            // reflection found it in the static block. If it is null, the position is rewritten
            // but the world stays the origin.
            if (teleportWorldField != null && dest != store.getExternalData().getWorld()) {
                try { teleportWorldField.set(injected, dest); }
                catch (Exception e) { warn("cross-world field set failed: " + e); }
            }
        }
        playerRef.sendMessage(Message.raw(fromPortal.name + " -> " + toPortal.name));
        measureArrival(player, toPortal, config.teleportMode);
    }

    /** Only with debugLog=true: logs the player's arrival offset and facing 600 ms later. */
    private void measureArrival(UUID player, Portal toPortal, String mode) {
        if (!config.debugLog) return;
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                // Find the player in whichever world they are in now
                for (World w : Universe.get().getWorlds().values()) {
                    Ref<EntityStore> r = w.getEntityRef(player);
                    if (r == null || !r.isValid()) continue;
                    w.execute(() -> {
                        try {
                            TransformComponent tc = w.getEntityStore().getStore()
                                    .getComponent(r, TransformComponent.getComponentType());
                            if (tc == null) return;
                            double x = tc.getPosition().x(), z = tc.getPosition().z();
                            float yaw = tc.getRotation().y();
                            double facingX = -Math.sin(yaw), facingZ = -Math.cos(yaw);
                            double offX = x - (toPortal.x + 0.5), offZ = z - (toPortal.z + 0.5);
                            log("ARRIVAL[" + mode + "] at '" + toPortal.name + "' expected side ("
                                    + toPortal.sideX + "," + toPortal.sideZ + ") yaw " + String.format("%.2f", toPortal.exitYaw())
                                    + " | actual offset (" + String.format("%.2f", offX) + "," + String.format("%.2f", offZ)
                                    + ") in world " + w.getName() + " yaw " + String.format("%.2f", yaw)
                                    + " facing (" + String.format("%.2f", facingX) + "," + String.format("%.2f", facingZ) + ")");
                        } catch (Exception e) { warn("measure failed: " + e); }
                    });
                    // Stops after the first world that holds a valid ref for the player.
                    return;
                }
            } catch (Exception e) { warn("measure failed: " + e); }
        }, 600, TimeUnit.MILLISECONDS);
    }

    /** Makes the pending teleport a no-op: position/rotation reset to the current transform. */
    private void neutralize(Teleport teleport, @Nullable TransformComponent transform) {
        if (transform == null) return;
        // New copies are made, not references to the transform's own vectors, so a later change to
        // the Teleport cannot alias the live transform.
        teleport.setPosition(new Vector3d(transform.getPosition().x(), transform.getPosition().y(), transform.getPosition().z()));
        teleport.setRotation(new Rotation3f(transform.getRotation().x(), transform.getRotation().y(), transform.getRotation().z()));
    }

    /** Starts a travel from the menu (MenuPage). */
    void travelFromMenu(Ref<EntityStore> ref, Store<EntityStore> store, PlayerRef playerRef, String fromKey, String destKey) {
        Portal from = portals.get(fromKey);
        Portal to = portals.get(destKey);
        if (from == null || to == null) {
            playerRef.sendMessage(Message.raw("Destination is gone."));
            return;
        }
        // Re-check access (the menu list may be stale)
        boolean allowed = false;
        // Re-runs the same visibility rule as the menu. Links or public status may have changed
        // while the menu was open.
        for (Map.Entry<String, Portal> d : destinationsFor(playerRef.getUuid(), from))
            if (d.getKey().equals(destKey)) { allowed = true; break; }
        if (!allowed) {
            playerRef.sendMessage(Message.raw("You may not use that destination."));
            return;
        }
        World dest = Universe.get().getWorld(to.worldName);
        if (dest == null) {
            playerRef.sendMessage(Message.raw("Destination world is not loaded."));
            return;
        }
        try {
            // Exit position: 1.5 blocks off the pad on the exit side. Arriving beside the pad, not
            // on it, avoids stepping straight back onto it.
            Transform tp = new Transform(to.exitPos(), to.exitRotation());
            cooldowns.put(playerRef.getUuid(), System.currentTimeMillis());
            store.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(dest, tp));
            playerRef.sendMessage(Message.raw(from.name + " -> " + to.name));
            measureArrival(playerRef.getUuid(), to, "menu");
        } catch (Exception e) {
            warn("menu teleport failed: " + e);
        }
    }

    /** Private "world" field of Teleport, used to redirect a pending teleport to another world. */
    @Nullable private static final Field teleportWorldField;
    static {
        Field f; try { f = Teleport.class.getDeclaredField("world"); f.setAccessible(true); }
        catch (Exception e) { f = null; }
        teleportWorldField = f;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  PORTAL PLACE -> REGISTER (Hytale places the block itself)
    // ═══════════════════════════════════════════════════════════════════

    public class PortalPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PortalPlaceSystem() { super(PlaceBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull PlaceBlockEvent event) {
            if (event.isCancelled()) return;
            ItemStack held = event.getItemInHand();
            if (held == null || !ITEM_ID.equals(held.getItemId())) return;
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef == null) return;

            // Portal limit for non-OPs, checked before the block is placed.
            if (!isOp(playerRef)) {
                int owned = countPlayerPortals(playerRef.getUuid().toString());
                // With maxPortalsPerPlayer = 0, every non-OP placement is cancelled. OPs have no
                // limit.
                if (owned >= config.maxPortalsPerPlayer) {
                    event.setCancelled(true);
                    playerRef.sendMessage(Message.raw("Maximum portals reached (" + owned + "/"
                            + config.maxPortalsPerPlayer + ")."));
                    return;
                }
            }

            Vector3i pos = event.getTargetBlock();
            if (pos == null) return;
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            int x = pos.x(), y = pos.y(), z = pos.z();

            Portal portal = new Portal();
            portal.name = generateName();
            portal.ownerUuid = playerRef.getUuid().toString();
            portal.ownerName = playerRef.getUsername();
            portal.isPublic = false;
            portal.worldName = world.getName();
            portal.x = x; portal.y = y; portal.z = z;

            // Exit side = the side of the pad the placing player stands on (dominant axis of the offset).
            TransformComponent tc = chunk.getComponent(index, TransformComponent.getComponentType());
            // The default offset (0,1) gives side +z when no transform is available.
            double offX = 0, offZ = 1;
            if (tc != null) {
                offX = tc.getPosition().x() - (x + 0.5);
                offZ = tc.getPosition().z() - (z + 0.5);
                portal.yaw = tc.getRotation().y();
            }
            // The exit side comes from where the player stands relative to the pad centre, not
            // from their yaw. Ties go to the x axis. Example: standing at offset (-2, 0.5) gives
            // side (-1, 0).
            if (Math.abs(offX) >= Math.abs(offZ)) { portal.sideX = offX >= 0 ? 1 : -1; portal.sideZ = 0; }
            else { portal.sideZ = offZ >= 0 ? 1 : -1; portal.sideX = 0; }

            String key = portal.key();
            // The map and the position index are updated together; the teleport hook relies on
            // finding a key in both.
            portals.put(key, portal);
            portalPositionIndex.add(key);
            saveData();
            playerRef.sendMessage(Message.raw("Portal '" + portal.name + "' created. Open /portal to name and link it."));
            log("portal '" + portal.name + "' registered at " + key + " by " + playerRef.getUsername()
                    + " exit side (" + portal.sideX + "," + portal.sideZ + ")");
            // The block is placed after this event; activate 200 ms later (with one retry).
            scheduleActivate(portal, key, 200, true);
        }

        @Override @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  PORTAL BREAK -> UNREGISTER (Hytale breaks the block itself)
    // ═══════════════════════════════════════════════════════════════════

    public class PortalBreakSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public PortalBreakSystem() { super(BreakBlockEvent.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull BreakBlockEvent event) {
            if (event.isCancelled()) return;
            BlockType breaking = event.getBlockType();
            if (breaking == null || !isOurBlockId(breaking.getId())) return;
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            Vector3i pos = event.getTargetBlock();
            if (pos == null) return;
            String key = posKey(world.getName(), pos.x(), pos.y(), pos.z());
            Portal portal = portals.get(key);
            if (portal == null) return;

            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef == null) return;
            // Only the owner or an OP may break a portal.
            if (!playerRef.getUuid().toString().equals(portal.ownerUuid) && !isOp(playerRef)) {
                event.setCancelled(true);
                playerRef.sendMessage(Message.raw("Not your portal (owner: " + portal.ownerName + ")."));
                return;
            }
            // Unregister runs before the block is actually removed. If another system later
            // cancels the break, the block stays but the pad is gone.
            unregister(key, portal, "broken by " + playerRef.getUsername());
            playerRef.sendMessage(Message.raw("Portal '" + portal.name + "' removed."));
        }

        @Override @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  CRAFTING GUARD: craftingEnabled=false cancels crafting of the pad item
    // ═══════════════════════════════════════════════════════════════════

    public class CraftGuardSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        public CraftGuardSystem() { super(CraftRecipeEvent.Pre.class); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cb,
                           @Nonnull CraftRecipeEvent.Pre event) {
            if (config.craftingEnabled) return;
            CraftingRecipe recipe = event.getCraftedRecipe();
            if (recipe == null) return;
            MaterialQuantity[] outputs = recipe.getOutputs();
            if (outputs == null) return;
            for (MaterialQuantity out : outputs) {
                // The craft is cancelled if any output is the pad item, even when the recipe has
                // other outputs.
                if (out != null && ITEM_ID.equals(out.getItemId())) {
                    event.setCancelled(true);
                    PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
                    if (playerRef != null)
                        playerRef.sendMessage(Message.raw("Crafting Fenmenex Teleporters is disabled on this server."));
                    return;
                }
            }
        }

        @Override @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }

        @Override @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  MENUS — the concrete pages live in PortalPages, the entry points here
    // ═══════════════════════════════════════════════════════════════════

    /** Overview page (/portal). */
    void openOverview(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) return;
        p.getPageManager().openCustomPage(ref, store, new PortalPages.OverviewPage(this, playerRef));
    }

    /** Edit page for a portal. */
    void openEdit(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store, String portalKey) {
        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) return;
        p.getPageManager().openCustomPage(ref, store, new PortalPages.EditPage(this, playerRef, portalKey));
    }

    /**
     * Re-opens a menu 150 ms later on the player's world thread: the edit page if
     * {@code editKey} still exists, otherwise the overview.
     */
    void reopenLater(UUID player, @Nullable String editKey) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                PlayerRef playerRef = Universe.get().getPlayer(player);
                if (playerRef == null) return;
                for (World w : Universe.get().getWorlds().values()) {
                    Ref<EntityStore> r = w.getEntityRef(player);
                    if (r == null || !r.isValid()) continue;
                    w.execute(() -> {
                        try {
                            Store<EntityStore> store = w.getEntityStore().getStore();
                            // The edit page opens only if the pad still exists; otherwise the
                            // overview is shown.
                            if (editKey != null && portals.containsKey(editKey)) openEdit(playerRef, r, store, editKey);
                            else openOverview(playerRef, r, store);
                        } catch (Exception e) { warn("reopen failed: " + e); }
                    });
                    return;
                }
            } catch (Exception e) { warn("reopen failed: " + e); }
        }, 150, TimeUnit.MILLISECONDS);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  COMMAND (one tree: /portal with subcommands)
    // ═══════════════════════════════════════════════════════════════════

    /** {@code /portal} opens the overview; {@code list}, {@code give} and {@code reload} are subcommands. */
    public class PortalCommand extends AbstractPlayerCommand {
        public PortalCommand() {
            super("portal", "Manage your Fenmenex Teleporters");
            // No permission node is required for /portal or its subcommands. OP-only subcommands
            // check the '*' permission themselves.
            requireNoPermission();
            addSubCommand(new CmdList());
            addSubCommand(new CmdGive());
            addSubCommand(new CmdReload());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            openOverview(playerRef, ref, store);
        }
    }

    /** Textual list: your own portals, for OP every portal on the server (plus owner). */
    public class CmdList extends AbstractPlayerCommand {
        public CmdList() {
            super("list", "List portals (OP: all)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String me = playerRef.getUuid().toString();
            boolean op = isOp(playerRef);
            ctx.sendMessage(Message.raw("=== FenmenexPortal v" + VERSION + " ==="));
            int shown = 0;
            List<Portal> all = new ArrayList<>(portals.values());
            all.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
            for (Portal p : all) {
                if (!me.equals(p.ownerUuid) && !op) continue;
                String owner = op && !me.equals(p.ownerUuid) ? " owner=" + p.ownerName : "";
                ctx.sendMessage(Message.raw("  " + p.name
                        + (p.isPublic ? " [public] " : " [private] ")
                        + p.where() + " links=" + p.links.size() + owner));
                shown++;
            }
            if (shown == 0) ctx.sendMessage(Message.raw("  (none)"));
        }
    }

    /** Gives up to a stack of the item. OP only. */
    public class CmdGive extends AbstractPlayerCommand {
        private final RequiredArg<String> countArg;

        public CmdGive() {
            super("give", "Give Fenmenex Teleporters (OP)");
            requireNoPermission();
            countArg = withRequiredArg("count", "1-64", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            int amount = 1;
            // Clamped to 1–64. Text that does not parse leaves the amount at 1.
            try { amount = Math.max(1, Math.min(64, Integer.parseInt(countArg.get(ctx)))); }
            catch (Exception ignored) {}
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p == null) return;
            Player.giveItem(new ItemStack(ITEM_ID, amount), ref, store);
            ctx.sendMessage(Message.raw("Gave " + amount + " Fenmenex Teleporter(s)."));
        }
    }

    /** Reloads config and data, then re-verifies all pads. OP only. */
    public class CmdReload extends AbstractPlayerCommand {
        public CmdReload() {
            super("reload", "Reload config + data (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("OP only.")); return; }
            loadConfig();
            loadData();
            // Verified flags are cleared after reload, so every pad is checked against the world
            // again.
            verified.clear();
            // Re-verify all pads right away
            ensureSweep();
            log("reload by " + playerRef.getUsername() + ": " + portals.size() + " portals");
            ctx.sendMessage(Message.raw("Reloaded: " + portals.size() + " portals, maxPerPlayer="
                    + config.maxPortalsPerPlayer + ", crafting=" + config.craftingEnabled
                    + ", teleportMode=" + config.teleportMode));
        }
    }
}
