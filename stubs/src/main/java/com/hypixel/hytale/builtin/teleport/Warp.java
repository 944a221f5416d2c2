// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.builtin.teleport;

import com.hypixel.hytale.math.vector.Transform;

/** A named place in a world, with who made it. */
public final class Warp {
    private final String creator;
    private final String world;
    private final Transform transform;

    public Warp(String creator, String world, Transform transform) {
        this.creator = creator;
        this.world = world;
        this.transform = transform;
    }

    public String getCreator() { return creator; }

    public String getWorld() { return world; }

    public Transform getTransform() { return transform; }
}
