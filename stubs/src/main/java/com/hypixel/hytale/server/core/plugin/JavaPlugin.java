// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

/** A plugin's base class: its logger, its registries and the three lifecycle steps. */
public abstract class JavaPlugin {
    private final Logger logger = new Logger("INFO");

    protected JavaPlugin(JavaPluginInit init) {}

    public Logger getLogger() { return logger; }

    public SystemRegistry getEntityStoreRegistry() { return new SystemRegistry(); }

    public CommandRegistry getCommandRegistry() { return new CommandRegistry(); }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public static final class Logger {
        private final String level;

        private Logger(String level) { this.level = level; }

        public Logger atInfo() { return new Logger("INFO"); }

        public Logger atWarning() { return new Logger("WARN"); }

        public void log(String message) { HytaleServer.print("[" + level + "] " + message); }
    }

    public static final class SystemRegistry {
        public void registerSystem(Object system) { HytaleServer.SYSTEMS.add(system); }
    }

    public static final class CommandRegistry {
        public void registerCommand(AbstractPlayerCommand command) { HytaleServer.COMMANDS.put(command.getName(), command); }
    }
}
