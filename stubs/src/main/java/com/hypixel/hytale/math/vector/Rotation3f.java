// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.math.vector;

/** Pitch, yaw and roll in radians. */
public record Rotation3f(float x, float y, float z) {
}
