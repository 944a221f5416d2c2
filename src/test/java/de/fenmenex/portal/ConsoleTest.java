package de.fenmenex.portal;

import com.hypixel.hytale.server.core.HytaleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** Boots the stand-in server with the plugin in the working folder (target/work) and feeds it console lines. */
abstract class ConsoleTest {
    private HytaleServer server;

    /** Clears what earlier runs left in the working folder. */
    @BeforeEach
    void clear() throws IOException {
        for (String dir : new String[] {"plugins", "universe"}) {
            // A first run has no such folder, and Files.walk throws on a path that does not exist.
            if (!Files.exists(Paths.get(dir))) continue;
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                // Reverse order puts every file ahead of its folder, so each folder is empty when
                // it is deleted; Files.delete fails on a folder that still holds files.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    static void write(String file, String text) throws IOException {
        Path path = Paths.get("plugins", "FenmenexPortal", file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    static String read(String file) throws IOException {
        return Files.readString(Paths.get("plugins", "FenmenexPortal", file));
    }

    /** Boots and returns what the boot printed. */
    String boot() throws Exception {
        server = new HytaleServer();
        return String.join("\n", HytaleServer.OUTPUT);
    }

    /** Runs the lines and returns what was printed meanwhile. */
    String run(String... lines) {
        // The size is taken before the lines run, so only what these lines print is returned.
        int from = HytaleServer.OUTPUT.size();
        for (String line : lines) server.command(line);
        // subList is a live view of OUTPUT, not a copy, so it is joined while OUTPUT's lock is
        // held.
        synchronized (HytaleServer.OUTPUT) {
            return String.join("\n", HytaleServer.OUTPUT.subList(from, HytaleServer.OUTPUT.size()));
        }
    }

    @AfterEach
    void stop() throws IOException {
        // Tests also call stop() themselves before booting again; setting null makes the later
        // AfterEach a no-op.
        if (server != null) server.stop();
        server = null;
    }

    /** Links two of the player's pads through the overview and the edit page (rows as those pages list them). */
    String link(String player, int overviewRow, int linkRow) {
        // Rows are 0-based. Each click gets 250 ms to apply before the page closes.
        return run(player + " /portal", player + " click #List[" + overviewRow + "] #EditBtnSlot[0]",
                player + " click #List[" + linkRow + "] #LinkBtnSlot[0]", "wait 250", player + " close");
    }
}
