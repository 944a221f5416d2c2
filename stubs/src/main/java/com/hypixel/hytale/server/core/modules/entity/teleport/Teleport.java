// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** A pending teleport of an entity; its world carries it out. */
public final class Teleport {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();
    private World world;
    private Vector3d position;
    private Rotation3f rotation;

    private Teleport(World world, Vector3d position, Rotation3f rotation) {
        this.world = world;
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(World world, Transform transform) {
        return new Teleport(world, new Vector3d(transform.getPosition()), transform.getRotation());
    }

    public World getWorld() { return world; }

    public Vector3d getPosition() { return position; }

    public void setPosition(Vector3d position) { this.position = position; }

    public Rotation3f getRotation() { return rotation; }

    public void setRotation(Rotation3f rotation) { this.rotation = rotation; }

    /** A stand-in player has no head apart from its body. */
    public void setHeadRotation(Rotation3f headRotation) {}
}
