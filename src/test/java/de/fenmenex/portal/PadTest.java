/*
 * Places, breaks and crafts pads through console lines as several players, then checks the chat
 * replies, the saved portals.json and the block state printed by block lines. Ops are made with
 * the op line, and limits and crafting are set by writing config.json before boot. The sweep test
 * changes blocks and warps with setblock and warp lines, then reloads so the sweep reports what it
 * removed.
 */
package de.fenmenex.portal;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 2 (place), 3 (break), 4 (crafting guard) and 12 (sweep). */
class PadTest extends ConsoleTest {
    @Test
    void placingRegistersAPrivatePadOnThePlayersSideSavesItAndActivatesIt() throws Exception {
        boot();
        // alice stands at z 3, on the +z side of the pad at 0 64 0, so the saved side is sideX 0,
        // sideZ 1.
        String out = run("join alice", "alice at 0.5 64 3", "alice place 0 64 0");
        assertTrue(out.contains("[alice] Portal 'Portal-1' created. Open /portal to name and link it."));
        String saved = read("portals.json");
        assertTrue(saved.contains("\"ownerName\": \"alice\"") && saved.contains("\"isPublic\": false"));
        assertTrue(saved.contains("\"sideX\": 0") && saved.contains("\"sideZ\": 1"));
        // The world id in the block's target is expected to be the name-based UUID of the world
        // name, so the test derives it the same way for default.
        UUID world = UUID.nameUUIDFromBytes("default".getBytes(StandardCharsets.UTF_8));
        // The 300 ms wait lets the activation land. The target is expected over the block's
        // centre, at x 0.50 and z 0.50.
        assertTrue(run("wait 300", "block default 0 64 0").contains("world=" + world + " target 0.50 64.65 0.50"));
    }

    @Test
    void aNonOpAtTheLimitIsRefusedWithNoBlockWhileAnOpHasNoLimit() throws Exception {
        write("config.json", "{\"maxPortalsPerPlayer\": 1}");
        boot();
        // With a limit of 1 the second place is refused, and the block at 5 64 0 stays Empty, so
        // the refused item leaves no block behind.
        String out = run("join alice", "alice place 0 64 0", "alice place 5 64 0", "block default 5 64 0");
        assertTrue(out.contains("[alice] Maximum portals reached (1/1)."));
        assertTrue(out.contains("* default 5 64 0: Empty"));
        // bob's pads are expected as Portal-2 and Portal-3, since the numbering counts on after
        // alice's Portal-1.
        out = run("join bob", "op bob", "bob place 10 64 0", "bob place 15 64 0");
        assertFalse(out.contains("Maximum"));
        assertTrue(out.contains("[bob] Portal 'Portal-3' created."));
    }

    @Test
    void theOwnerBreaksAPadAndEveryLinkToItGoes() throws Exception {
        boot();
        run("join alice", "alice place 0 64 0", "alice place 10 64 0", "wait 300");
        // link("alice", 0, 0) opens Portal-1's edit page and links it to the first row there,
        // Portal-2. Breaking Portal-2 must then leave Portal-1 with links=0.
        link("alice", 0, 0);
        String out = run("alice break 10 64 0", "alice /portal list");
        assertTrue(out.contains("[alice] Portal 'Portal-2' removed."));
        assertTrue(out.contains("Portal-1 [private] default (0, 64, 0) links=0"));
        assertFalse(read("portals.json").contains("default:10:64:0"));
    }

    @Test
    void anotherPlayerCannotBreakAPadButAnOpCan() throws Exception {
        boot();
        // bob's break is refused and the block still reads FenmenexTeleporter; carol, as op, may
        // then break it.
        String out = run("join alice", "join bob", "join carol", "op carol", "alice place 0 64 0",
                "bob break 0 64 0", "block default 0 64 0");
        assertTrue(out.contains("[bob] Not your portal (owner: alice)."));
        assertTrue(out.contains("* default 0 64 0: FenmenexTeleporter"));
        assertTrue(run("carol break 0 64 0").contains("[carol] Portal 'Portal-1' removed."));
    }

    @Test
    void craftingIsCancelledWhenDisabledAndGivesTheItemWhenEnabled() throws Exception {
        // Crafting is set only through config.json, so the test stops and boots again for the new
        // value to be read.
        write("config.json", "{\"craftingEnabled\": false}");
        boot();
        String out = run("join alice", "alice craft FenmenexTeleporter");
        assertTrue(out.contains("[alice] Crafting Fenmenex Teleporters is disabled on this server."));
        assertFalse(out.contains("received"));
        stop();
        write("config.json", "{\"craftingEnabled\": true}");
        boot();
        assertTrue(run("join alice", "alice craft FenmenexTeleporter").contains("* alice received 1 FenmenexTeleporter"));
    }

    @Test
    void theSweepDropsPadWarpsAndPadsWhoseBlockIsGoneOrTheServersOwn() throws Exception {
        boot();
        // Portal-1's block is emptied and Portal-2's becomes a plain Teleporter, while Portal-3 is
        // left alone. The warp mine is made by FenmenexPortal away from any pad, and onpad sits on
        // Portal-2's block. The warp elsewhere is off every pad, and the test expects only
        // elsewhere to stay.
        run("join alice", "op alice", "alice place 0 64 0", "alice place 10 64 0", "alice place 20 64 0", "wait 300",
                "warp mine FenmenexPortal default 50 64 50", "warp onpad *Teleporter default 10.5 64.2 0.5",
                "warp elsewhere *Teleporter default 30.5 64 0.5", "setblock default 0 64 0 Empty", "setblock default 10 64 0 Teleporter");
        String out = run("alice /portal reload", "warps", "alice /portal list");
        assertTrue(out.contains("removed 2 warps pointing at our pads from the native warp registry: [mine, onpad]"));
        assertTrue(out.contains("* warp elsewhere"));
        assertTrue(out.contains("'Portal-1' at default:0:64:0 removed (block missing (null))"));
        assertTrue(out.contains("* 2 teleporter blocks updated in world default"));
        assertTrue(out.contains("'Portal-2' at default:10:64:0 removed (legacy native pad released"));
        assertTrue(out.contains("Portal-3 [private]"));
        assertFalse(out.contains("Portal-1 [") || out.contains("Portal-2 ["));
    }
}
