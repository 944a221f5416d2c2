/*
 * Links pads through the pages, then moves players onto them with step lines and checks the travel
 * reply and the arrival position the server prints. twoLinkedPads gives the shared setup: alice
 * stands at z 3 when placing Portal-2, so its exit side is +z. The waits cover the travel
 * cooldown, the delay in replace mode, and page updates.
 */
package de.fenmenex.portal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 5 (travel) and 6 (destination menu). */
class TravelTest extends ConsoleTest {
    /** Portal-1 at 0 64 0 linked to Portal-2 at 20 64 0, whose exit side is +z. */
    private void twoLinkedPads() {
        run("join alice", "alice place 0 64 0", "alice at 20.5 64 3", "alice place 20 64 0", "wait 300");
        link("alice", 0, 0);
    }

    @Test
    void steppingOntoALinkedPadArrivesBesideTheOtherFacingAwayAndTheCooldownStopsRetriggering() throws Exception {
        boot();
        twoLinkedPads();
        String out = run("alice step 0 64 0");
        assertTrue(out.contains("[alice] Portal-1 -> Portal-2"));
        // The arrival is at z 2.00, in front of Portal-2 on its +z side, and yaw 3.14 (pi radians)
        // turns the player away from the pad.
        assertTrue(out.contains("* alice is in default at 20.50 64.65 2.00 yaw 3.14"));
        // A step onto Portal-2 right after arriving triggers nothing; after wait 3000 the same
        // step travels back.
        assertFalse(run("alice step 20 64 0").contains("->"));
        assertTrue(run("wait 3000", "alice step 20 64 0").contains("[alice] Portal-2 -> Portal-1"));
    }

    @Test
    void aLinkedPadInAnotherWorldTakesThePlayerThere() throws Exception {
        boot();
        // A second world, nether, is made. alice places Portal-2 there at 5 70 5 while standing at
        // z 3, on its -z side, then returns to default.
        run("join alice", "world nether", "alice place 0 64 0", "alice at 5.5 70 3 0 nether", "alice place 5 70 5",
                "alice at 0.5 64 0.5 0 default", "wait 300");
        link("alice", 0, 0);
        assertTrue(run("alice step 0 64 0").contains("* alice is in nether at 5.50 70.65 4.00 yaw 0.00"));
    }

    @Test
    void replaceModeSendsAFreshTeleportAMomentLater() throws Exception {
        write("config.json", "{\"teleportMode\": \"replace\"}");
        boot();
        twoLinkedPads();
        String out = run("alice step 0 64 0");
        assertTrue(out.contains("[alice] Portal-1 -> Portal-2"));
        // In replace mode the travel reply comes at once, and the arrival line only after wait
        // 250.
        assertFalse(out.contains("20.50 64.65"));
        assertTrue(run("wait 250").contains("* alice is in default at 20.50 64.65 2.00 yaw 3.14"));
    }

    @Test
    void anotherPlayersPrivatePadIsDeniedWithARateLimitedMessage() throws Exception {
        boot();
        twoLinkedPads();
        String out = run("join bob", "bob step 0 64 0");
        assertTrue(out.contains("[bob] 'Portal-1' is a private portal (owner: alice)."));
        assertFalse(out.contains("->"));
        // The denial is not repeated within 3000 ms, well inside the default denyMessageSeconds of
        // 10.
        assertFalse(run("wait 3000", "bob step 0 64 0").contains("[bob]"));
    }

    @Test
    void aPadWithoutLinksSaysSo() throws Exception {
        boot();
        String out = run("join alice", "alice place 0 64 0", "wait 300", "alice step 0 64 0");
        assertTrue(out.contains("[alice] 'Portal-1' is not linked to anything. Use /portal to link it."));
    }

    @Test
    void severalDestinationsOpenTheMenuWhoseGoTravelsAndRechecksAccess() throws Exception {
        boot();
        run("join alice", "alice place 0 64 0", "alice place 10 64 0", "alice place 20 64 0", "wait 300");
        // Portal-1 is linked to Portal-2 and then to Portal-3 (rows 0 and 1 of its edit page), so
        // a step opens the destination menu instead of travelling.
        link("alice", 0, 0);
        link("alice", 0, 1);
        String out = run("alice step 0 64 0");
        assertTrue(out.contains("* alice sees page MenuPage"));
        assertTrue(out.contains("set #List[1] #Name.Text = Portal-3"));
        out = run("alice click #List[1] #LinkBtnSlot[0]");
        assertTrue(out.contains("[alice] Portal-1 -> Portal-3"));
        // The arrival at x 19.00, west of Portal-3's centre, shows it exits on its -x side.
        assertTrue(out.contains("* alice is in default at 19.00 64.65 0.50"));

        // All three pads are made public and bob opens Portal-1's menu; then alice makes the third
        // row private again. bob's Go on Portal-3 must be refused, so access is checked again at
        // Go and not only when the menu opens.
        run("alice /portal", "alice click #List[0] #PublicBtnSlot[0]", "wait 250", "alice click #List[1] #PublicBtnSlot[0]",
                "wait 250", "alice click #List[2] #PublicBtnSlot[0]", "wait 250", "join bob", "bob step 0 64 0",
                "alice click #List[2] #PublicBtnSlot[0]");
        assertTrue(run("bob click #List[1] #LinkBtnSlot[0]").contains("[bob] You may not use that destination."));
    }
}
