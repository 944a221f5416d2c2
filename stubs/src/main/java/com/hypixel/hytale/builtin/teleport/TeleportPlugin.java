// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.builtin.teleport;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The server's warp registry, kept by id in a JSON file. */
public final class TeleportPlugin {
    private static TeleportPlugin instance;
    private final Gson gson = new Gson();
    private final Path file;
    private final Map<String, Warp> warps = new ConcurrentSkipListMap<>();

    public TeleportPlugin(Path file) throws IOException {
        instance = this;
        this.file = file;
        if (Files.exists(file))
            warps.putAll(gson.fromJson(Files.readString(file), new TypeToken<Map<String, Warp>>() {}.getType()));
    }

    public static TeleportPlugin get() { return instance; }

    public Map<String, Warp> getWarps() { return warps; }

    public void removeWarp(String id) { warps.remove(id); }

    public void saveWarps() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, gson.toJson(warps).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("saving warps failed", e);
        }
    }
}
