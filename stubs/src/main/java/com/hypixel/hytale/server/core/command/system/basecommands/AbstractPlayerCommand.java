// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A command a player runs, with its sub-commands and required args; '*' is needed unless opened to all. */
public abstract class AbstractPlayerCommand {
    private final String name;
    private String usage;
    private boolean open;
    private int argCount;
    private final Map<String, AbstractPlayerCommand> subCommands = new HashMap<>();

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.usage = "/" + name;
    }

    public String getName() { return name; }

    protected void requireNoPermission() { open = true; }

    protected void addSubCommand(AbstractPlayerCommand command) {
        command.usage = usage + " " + command.usage.substring(1);
        subCommands.put(command.name, command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        usage += " <" + name + ">";
        return new RequiredArg<>(argCount++, type);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    /** Runs the command, or the sub-command its first word names, for the player on the world's thread. */
    public void run(List<String> words, Ref<EntityStore> ref, World world) {
        AbstractPlayerCommand sub = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (sub != null) {
            sub.run(words.subList(1, words.size()), ref, world);
            return;
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (!open && !PermissionsModule.get().hasPermission(player.getUuid(), "*")) {
            player.sendMessage(Message.raw("You may not run " + usage + "."));
        } else if (words.size() < argCount) {
            player.sendMessage(Message.raw("Usage: " + usage));
        } else {
            execute(new CommandContext(player, words), store, ref, player, world);
        }
    }
}
