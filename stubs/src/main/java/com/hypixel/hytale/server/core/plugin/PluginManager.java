// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Loads the plugin that manifest.json names and steps it through setup, start and shutdown. */
public final class PluginManager {
    private JavaPlugin plugin;

    public void load() throws Exception {
        JsonObject manifest;
        try (var in = new InputStreamReader(PluginManager.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        HytaleServer.print("* loading " + manifest.get("Name").getAsString() + " " + manifest.get("Version").getAsString());
        plugin.setup();
        plugin.start();
    }

    public void shutdown() { plugin.shutdown(); }
}
