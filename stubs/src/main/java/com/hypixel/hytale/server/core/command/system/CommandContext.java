// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

/** One run of a command: who sent it and the words given to its required args. */
public final class CommandContext {
    private final PlayerRef sender;
    private final List<String> args;

    public CommandContext(PlayerRef sender, List<String> args) {
        this.sender = sender;
        this.args = args;
    }

    public List<String> getArgs() { return args; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
}
