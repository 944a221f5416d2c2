// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions; an operator holds '*', which grants every permission. */
public final class PermissionsModule {
    private static PermissionsModule instance;
    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    public PermissionsModule() { instance = this; }

    public static PermissionsModule get() { return instance; }

    public void grantAll(UUID player) { operators.add(player); }

    public boolean hasPermission(UUID player, String permission) { return operators.contains(player); }
}
