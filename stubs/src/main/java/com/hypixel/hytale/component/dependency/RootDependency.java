// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Runs a system after the others. */
public final class RootDependency<S> implements Dependency<S> {
    public static <S> Set<Dependency<S>> lastSet() { return Set.of(new RootDependency<>()); }
}
