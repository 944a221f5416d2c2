/*
 * Boots the server over prepared files in the plugin folder and checks what the plugin loads,
 * prints and writes back. It covers the config being filled out and clamped, pads lasting over a
 * restart until the delayed sweep, a leftover temporary data file being recovered, and a broken
 * data file being moved aside on reload. Tests edit portals.json only while the server is stopped
 * or right before a reload, so the plugin reads the edited file and not its memory.
 */
package de.fenmenex.portal;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1 (start and stop) and job 13 (saving). */
class LifecycleTest extends ConsoleTest {
    @Test
    void configIsWrittenBackWithEveryFieldAndANegativeLimitBecomesZero() throws Exception {
        // Only a negative limit is given, so the other four values the loop looks for are ones the
        // plugin writes in itself.
        write("config.json", "{\"maxPortalsPerPlayer\": -3}");
        assertTrue(boot().contains("loaded 0 portals, maxPortalsPerPlayer=0"));
        String config = read("config.json");
        for (String field : new String[] {"\"maxPortalsPerPlayer\": 0", "\"craftingEnabled\": true", "\"teleportMode\": \"mutate\"",
                "\"denyMessageSeconds\": 10", "\"debugLog\": false"})
            assertTrue(config.contains(field), field);
    }

    @Test
    void padsSurviveARestartAndTheSweepRetargetsThemAndDropsLeftOverLabelsFiveSecondsAfterStart() throws Exception {
        boot();
        run("join alice", "alice place 0 64 0", "wait 300");
        stop();
        String saved = read("portals.json");
        assertTrue(saved.contains("\"default:0:64:0\""));
        // A labelUuid is put in front of the links key, so the next boot loads a pad that still
        // carries a label for the sweep to drop.
        write("portals.json", saved.replace("\"links\"", "\"labelUuid\": \"" + UUID.randomUUID() + "\", \"links\""));

        assertTrue(boot().contains("loaded 1 portals"));
        // Straight after boot the block has no target, and warp and world are null; only after
        // waiting past five seconds does the target appear.
        assertTrue(run("block default 0 64 0").contains("FenmenexTeleporter, Teleporter warp=null ownedWarp=null relativeMask=0 world=null no target"));
        assertTrue(run("wait 5300", "block default 0 64 0").contains("target 0.50 64.65 0.50"));
        assertFalse(read("portals.json").contains("labelUuid"));
    }

    @Test
    void aLeftOverTmpIsRecoveredWhenTheDataFileIsEmpty() throws Exception {
        // With portals.json empty, the boot must fall back to the .tmp file. After stop, the pad
        // is in portals.json and the .tmp file is gone.
        write("portals.json", "");
        write("portals.json.tmp", "{\"default:1:64:1\": {\"name\": \"Kept\", \"worldName\": \"default\", \"x\": 1, \"y\": 64, \"z\": 1}}");
        String boot = boot();
        assertTrue(boot.contains("recovered portals from portals.json.tmp"));
        assertTrue(boot.contains("loaded 1 portals"));
        stop();
        assertTrue(read("portals.json").contains("\"Kept\""));
        assertFalse(Files.exists(Paths.get("plugins", "FenmenexPortal", "portals.json.tmp")));
    }

    @Test
    void anUnreadableDataFileOnReloadKeepsThePadsAndIsMovedAsideNotWrittenOver() throws Exception {
        boot();
        run("join alice", "op alice", "alice place 0 64 0");
        // The file is cut off mid-object so it cannot be parsed. The reload must keep the one pad
        // from memory, stop writes it back, and the broken text is kept under a
        // portals.json.unreadable- name.
        write("portals.json", "{\"default:0:64:0\": {");
        assertTrue(run("alice /portal reload").contains("[alice] Reloaded: 1 portals"));
        stop();
        assertTrue(read("portals.json").contains("\"default:0:64:0\""));
        try (Stream<Path> files = Files.list(Paths.get("plugins", "FenmenexPortal"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("portals.json.unreadable-")));
        }
    }
}
