// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

/** A command's argument at a fixed place, read with its type. */
public final class RequiredArg<T> {
    private final int index;
    private final Function<String, T> type;

    public RequiredArg(int index, Function<String, T> type) {
        this.index = index;
        this.type = type;
    }

    public T get(CommandContext ctx) { return type.apply(ctx.getArgs().get(index)); }
}
