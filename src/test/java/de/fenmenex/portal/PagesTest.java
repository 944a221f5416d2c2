/*
 * Drives the plugin's pages with console click lines that name UI selectors and field values. It
 * checks the set, inline and "sees page" lines the server prints, along with the chat replies.
 * Each test boots with a limit of three per player, written before boot, so the limit applies from
 * the start. Clicks that change data are followed by wait 250 so the reply and page updates are
 * printed before the output is read.
 */
package de.fenmenex.portal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 7 to 11: the overview, the edit page, list, give and reload. */
class PagesTest extends ConsoleTest {
    @BeforeEach
    void bootWithALimitOfThree() throws Exception {
        write("config.json", "{\"maxPortalsPerPlayer\": 3}");
        boot();
    }

    @Test
    void theOverviewCountsThePadsAndARowSwitchesPublic() {
        run("join alice", "alice place 0 64 0", "alice place 10 64 0", "wait 300");
        String out = run("alice /portal");
        // alice has two pads, and the title counts them against the configured limit of three.
        assertTrue(out.contains("set #PageTitle.Text = My Portals  (2 / 3)"));
        assertFalse(out.contains("page error"));
        // Making row 1 public updates only that row's status label and button text in place; the
        // pad has no links, so the status adds "not linked".
        out = run("alice click #List[1] #PublicBtnSlot[0]", "wait 250");
        assertTrue(out.contains("set #List[1] #StatusLabel.Text = PUBLIC - not linked"));
        assertTrue(out.contains("set #List[1] #PublicBtnSlot[0].TextSpans = Make private"));
        out = run("join bob", "op bob", "bob /portal");
        // bob is op and has no limit, so the count reads unlimited and the empty list shows
        // #EmptyMsg.
        assertTrue(out.contains("My Portals  (0 / unlimited)"));
        assertTrue(out.contains("inline #List Group #EmptyMsg"));
    }

    @Test
    void theEditPageRenamesLinksAndUnlinksBothPadsSwitchesPublicAndGoesBack() {
        run("join alice", "alice place 0 64 0", "alice place 10 64 0", "alice place 20 64 0", "wait 300",
                "alice /portal", "alice click #List[0] #EditBtnSlot[0]");
        // An empty name field is refused before any other check.
        assertTrue(run("alice click #RenameBtnSlot[0] #NameField.Value=", "wait 250").contains("[alice] Enter a name first."));
        // portal-2 clashes with Portal-2 though the case differs, so the duplicate check is
        // expected to ignore case.
        assertTrue(run("alice click #RenameBtnSlot[0] #NameField.Value=portal-2", "wait 250")
                .contains("[alice] A portal named 'portal-2' already exists."));
        String out = run("alice click #RenameBtnSlot[0] #NameField.Value=A very long name for the hub", "wait 250");
        // The 28-character name is cut to its first 24 characters, 'A very long name for the'.
        assertTrue(out.contains("[alice] Renamed 'Portal-1' to 'A very long name for the'."));
        assertFalse(out.contains("page error"));

        // On the edit page row 1 is Portal-3. Clicking its link button links both ends, so each
        // pad shows links=1.
        out = run("alice click #List[1] #LinkBtnSlot[0]", "wait 250", "alice /portal list");
        assertTrue(out.contains("A very long name for the [private] default (0, 64, 0) links=1"));
        assertTrue(out.contains("Portal-3 [private] default (20, 64, 0) links=1"));
        // Clicking the same row's link button again on a fresh edit page unlinks, and both pads
        // drop back to links=0.
        out = run("alice /portal", "alice click #List[0] #EditBtnSlot[0]", "alice click #List[1] #LinkBtnSlot[0]",
                "wait 250", "alice /portal list");
        assertTrue(out.contains("A very long name for the [private] default (0, 64, 0) links=0"));
        assertTrue(out.contains("Portal-3 [private] default (20, 64, 0) links=0"));
        // With no row index, #PublicBtnSlot[0] is the edit page's own button for the pad being
        // edited, and a pad set public shows "anyone may enter".
        assertTrue(run("alice click #PublicBtnSlot[0]", "wait 250").contains("set #StatusLabel.Text = PUBLIC - anyone may enter"));
        assertTrue(run("alice click #BackBtnSlot[0]").contains("* alice sees page OverviewPage"));
    }

    @Test
    void listShowsTheOwnPadsNoneOrForAnOpAllWithOwners() {
        run("join alice", "join bob", "join carol", "op carol", "alice place 0 64 0", "bob place 10 64 0");
        String out = run("alice /portal list");
        assertTrue(out.contains("[alice]   Portal-1 [private] default (0, 64, 0) links=0"));
        assertFalse(out.contains("Portal-2"));
        assertTrue(run("carol /portal list").contains("[carol]   Portal-1 [private] default (0, 64, 0) links=0 owner=alice"));
        assertTrue(run("join dave", "dave /portal list").contains("[dave]   (none)"));
    }

    @Test
    void giveIsForOpsClampsTheCountAndTextGivesOne() {
        run("join alice", "join bob", "op bob");
        assertTrue(run("alice /portal give 5").contains("[alice] OP only."));
        // A count of 100 is clamped to 64, and text that is not a number gives one item, so bob
        // holds 65 in total.
        String out = run("bob /portal give 100", "bob /portal give many");
        assertTrue(out.contains("* bob received 64 FenmenexTeleporter (64 held)"));
        assertTrue(out.contains("* bob received 1 FenmenexTeleporter (65 held)"));
    }

    @Test
    void reloadAppliesAnEditedConfigAndIsForOpsOnly() throws Exception {
        run("join alice", "join bob", "op bob");
        // The config is edited while the server runs. Only the op's reload applies it, which the
        // later craft refusal confirms.
        write("config.json", "{\"maxPortalsPerPlayer\": 2, \"craftingEnabled\": false, \"teleportMode\": \"replace\"}");
        assertTrue(run("alice /portal reload").contains("[alice] OP only."));
        assertTrue(run("bob /portal reload").contains("[bob] Reloaded: 0 portals, maxPerPlayer=2, crafting=false, teleportMode=replace"));
        assertTrue(run("alice craft FenmenexTeleporter").contains("disabled"));
    }
}
