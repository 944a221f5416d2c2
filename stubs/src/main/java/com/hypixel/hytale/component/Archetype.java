// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** A set of component types; the empty one matches every entity. */
public final class Archetype<S> implements Query<S> {
    public static <S> Archetype<S> empty() { return new Archetype<>(); }
}
