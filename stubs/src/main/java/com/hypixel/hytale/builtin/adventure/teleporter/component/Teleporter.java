// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.builtin.adventure.teleporter.component;

import com.hypixel.hytale.math.vector.Transform;

import java.util.UUID;

/** A teleporter block's target: a transform in the world of worldUuid, or a warp. */
public final class Teleporter {
    private String warp;
    private String ownedWarp;
    private byte relativeMask;
    private UUID worldUuid;
    private Transform transform;

    public String getOwnedWarp() { return ownedWarp; }

    public void setWarp(String warp) { this.warp = warp; }

    public void setOwnedWarp(String ownedWarp) { this.ownedWarp = ownedWarp; }

    public void setRelativeMask(byte relativeMask) { this.relativeMask = relativeMask; }

    public UUID getWorldUuid() { return worldUuid; }

    public void setWorldUuid(UUID worldUuid) { this.worldUuid = worldUuid; }

    public Transform getTransform() { return transform; }

    public void setTransform(Transform transform) { this.transform = transform; }

    @Override
    public String toString() {
        return "Teleporter warp=" + warp + " ownedWarp=" + ownedWarp + " relativeMask=" + relativeMask + " world=" + worldUuid
                + (transform == null ? " no target" : String.format(" target %.2f %.2f %.2f yaw %.2f", transform.getPosition().x,
                transform.getPosition().y, transform.getPosition().z, transform.getRotation().y()));
    }
}
