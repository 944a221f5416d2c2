// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/** A position with a rotation. */
public final class Transform {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() { return position; }

    public Rotation3f getRotation() { return rotation; }
}
