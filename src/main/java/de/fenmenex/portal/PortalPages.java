/*
 * Builds the three custom pages for teleporter pads: an owner's portal list, an edit page for one
 * portal, and a destination menu. Each build appends a .ui layout, fills labels from
 * plugin.portals and binds buttons to events that carry Action, Key and Target strings, which
 * PageData.CODEC decodes for handleDataEvent. Handlers look the portal up again by key, check that
 * the viewer is the owner or an op, change state through plugin methods and then reopen the page
 * rather than editing it in place. Row selectors such as "#List[i]" depend on rows being appended
 * in the same order as the index counter.
 */
package de.fenmenex.portal;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import de.fenmenex.portal.FenmenexPortal.Portal;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The three custom pages.
 */
class PortalPages {

    /**
     * Button colours: GOLD for neutral actions, GREEN for enabling ones (Make public, Link, Go),
     * RED for disabling ones, and GRAY for navigation.
     */
    static final Color GOLD = new Color(232, 169, 59);
    static final Color GREEN = new Color(74, 222, 128);
    static final Color RED = new Color(255, 120, 120);
    static final Color GRAY = new Color(140, 150, 160);

    /**
     * The data a .ui page sends back. "@Name" carries the value of a bound UI element.
     */
    public static class PageData {
        /**
         * Maps the four event payload keys onto the fields below, so one codec serves every button
         * on all three pages.
         */
        public static final BuilderCodec<PageData> CODEC = BuilderCodec.builder(PageData.class, PageData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Key", Codec.STRING, true), (d, v) -> d.key = v, d -> d.key).add()
                .append(new KeyedCodec<>("Target", Codec.STRING, true), (d, v) -> d.target = v, d -> d.target).add()
                .append(new KeyedCodec<>("@Name", Codec.STRING, true), (d, v) -> d.name = v, d -> d.name).add()
                .build();

        /**
         * These start as empty strings, but the handlers still guard against null before using a
         * field.
         */
        String action = "";
        String key = "";
        String target = "";
        String name = "";
    }

    /**
     * Prefixes each double quote with a backslash and turns null into "", for example He said "hi"
     * becomes He said \"hi\".
     */
    static String esc(String s) {
        return s == null ? "" : s.replace("\"", "\\\"");
    }

    /** Reads like "2 links: Hub, Mine" or "not linked". */
    static String linkSummary(FenmenexPortal plugin, Portal portal) {
        // Dangling link keys are skipped, so three links with one missing portal read "2 links:
        // ...", and links that all dangle give "0 links: " rather than "not linked".
        if (portal.links.isEmpty()) {
            return "not linked";
        }
        StringBuilder names = new StringBuilder();
        int found = 0;
        for (String linkedKey : portal.links) {
            Portal linked = plugin.portals.get(linkedKey);
            if (linked == null) {
                continue;
            }
            // The separator is based on the found count rather than the loop position, so a
            // skipped first entry leaves no leading comma.
            if (found > 0) {
                names.append(", ");
            }
            names.append(linked.name);
            found++;
        }
        return found + (found == 1 ? " link: " : " links: ") + names;
    }

    /** The list of portals, with edit and switch-public per entry. */
    public static class OverviewPage extends InteractiveCustomUIPage<PageData> {
        private final FenmenexPortal plugin;
        private final PlayerRef playerRef;
        private final UUID uuid;

        /**
         * CanDismiss lets the player close the list page.
         */
        public OverviewPage(FenmenexPortal plugin, PlayerRef playerRef) {
            super(playerRef, CustomPageLifetime.CanDismiss, PageData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.uuid = playerRef.getUuid();
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events,
                          Store<EntityStore> store) {
            // Owners are stored as UUID strings, which is why the uuid is converted here and
            // compared as a string in handleDataEvent.
            List<Map.Entry<String, Portal>> mine = plugin.portalsOf(uuid.toString());

            ui.append("Pages/FenmenexPortalPage.ui");
            // Ops see "unlimited"; others see the configured cap, for example 2 portals with a cap
            // of 5 gives "My Portals  (2 / 5)".
            String max = FenmenexPortal.isOp(uuid) ? "unlimited" : String.valueOf(plugin.config.maxPortalsPerPlayer);
            ui.set("#PageTitle.Text", "My Portals  (" + mine.size() + " / " + max + ")");

            // The list is cleared first so the first appended row is index 0, which keeps
            // "#List[i]" pointing at the i-th portal.
            ui.clear("#List");
            if (mine.isEmpty()) {
                // With no portals an inline message is shown and the method returns before any
                // button is bound.
                ui.appendInline("#List", "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"You have no portals yet. Place a Fenmenex Teleporter pad.\"; } }");
                return;
            }

            for (int i = 0; i < mine.size(); i++) {
                String key = mine.get(i).getKey();
                Portal p = mine.get(i).getValue();
                String row = "#List[" + i + "]";
                ui.append("#List", "Pages/FenmenexPortalRow.ui");
                ui.set(row + " #Name.Text", esc(p.name));
                ui.set(row + " #WhereLabel.Text", esc(p.where()));
                // Produces text such as "PUBLIC - 1 link: Hub".
                ui.set(row + " #StatusLabel.Text", esc((p.isPublic ? "PUBLIC - " : "PRIVATE - ") + linkSummary(plugin, p)));

                ui.append(row + " #EditBtnSlot", "Pages/BasicTextButton.ui");
                ui.set(row + " #EditBtnSlot[0].TextSpans", Message.raw("Edit / Links").color(GOLD));
                // The event carries the portal key rather than the row index, so the handler
                // resolves the portal afresh when the button is pressed.
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #EditBtnSlot[0]",
                        EventData.of("Action", "edit").append("Key", key), false);

                ui.append(row + " #PublicBtnSlot", "Pages/BasicTextButton.ui");
                ui.set(row + " #PublicBtnSlot[0].TextSpans",
                        p.isPublic ? Message.raw("Make private").color(RED) : Message.raw("Make public").color(GREEN));
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #PublicBtnSlot[0]",
                        EventData.of("Action", "togglepublic").append("Key", key), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageData data) {
            // A missing key and a portal deleted since the page was built are handled the same
            // way: the page is refreshed.
            Portal p = data.key == null ? null : plugin.portals.get(data.key);
            if (p == null) {
                // Portal is gone; refresh the list.
                plugin.reopenLater(uuid, null);
                return;
            }
            // Ownership is checked again when the event arrives because the state may have changed
            // since build; events from anyone but the owner or an op are dropped silently.
            if (!uuid.toString().equals(p.ownerUuid) && !FenmenexPortal.isOp(uuid)) {
                return;
            }
            if ("edit".equals(data.action)) {
                plugin.openEdit(playerRef, ref, store, data.key);
            } else if ("togglepublic".equals(data.action)) {
                // The page is reopened after the toggle so the button label and status reflect the
                // new state.
                plugin.setPublic(data.key, p, !p.isPublic);
                plugin.reopenLater(uuid, null);
            }
        }
    }

    /** Rename, the public switch and the links of one portal. */
    public static class EditPage extends InteractiveCustomUIPage<PageData> {
        private final FenmenexPortal plugin;
        private final PlayerRef playerRef;
        private final UUID uuid;
        /**
         * The page is tied to one portal key; both build and handleDataEvent look it up each time,
         * so a deleted portal is noticed.
         */
        private final String key;

        public EditPage(FenmenexPortal plugin, PlayerRef playerRef, String key) {
            super(playerRef, CustomPageLifetime.CanDismiss, PageData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.uuid = playerRef.getUuid();
            this.key = key;
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events,
                          Store<EntityStore> store) {
            Portal portal = plugin.portals.get(key);
            ui.append("Pages/FenmenexPortalEditPage.ui");
            // For a deleted portal only a title is shown, with an empty list and no bindings.
            if (portal == null) {
                ui.set("#PageTitle.Text", "Portal is gone");
                ui.clear("#List");
                return;
            }

            boolean isOp = FenmenexPortal.isOp(uuid);
            boolean isOwner = uuid.toString().equals(portal.ownerUuid);

            ui.set("#PageTitle.Text", esc(portal.name) + "  -  " + esc(portal.where()));
            ui.set("#NameField.Value", esc(portal.name));
            // An op viewing someone else's pad gets the owner's name appended, for example
            // "PRIVATE - only you  (owner: Alex)".
            ui.set("#StatusLabel.Text", esc((portal.isPublic ? "PUBLIC - anyone may enter" : "PRIVATE - only you")
                    + (isOwner ? "" : "  (owner: " + portal.ownerName + ")")));

            ui.append("#RenameBtnSlot", "Pages/BasicTextButton.ui");
            ui.set("#RenameBtnSlot[0].TextSpans", Message.raw("Rename").color(GOLD));
            // Pairing "@Name" with "#NameField.Value" makes the client send the text field's
            // current content, which the codec stores in PageData.name.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#RenameBtnSlot[0]",
                    EventData.of("Action", "rename").append("Key", key).append("@Name", "#NameField.Value"), false);

            ui.append("#PublicBtnSlot", "Pages/BasicTextButton.ui");
            ui.set("#PublicBtnSlot[0].TextSpans",
                    portal.isPublic ? Message.raw("Make private").color(RED) : Message.raw("Make public").color(GREEN));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#PublicBtnSlot[0]",
                    EventData.of("Action", "togglepublic").append("Key", key), false);

            // Links are offered to the owner's other pads.
            List<Map.Entry<String, Portal>> mine = plugin.portalsOf(portal.ownerUuid);
            ui.set("#LinksTitle.Text", "Links  (" + portal.links.size() + ")  -  walk onto this pad to travel to a linked pad");
            ui.clear("#List");
            // shown, not the loop position, is the row index because this portal is skipped;
            // otherwise every selector after it would be off by one.
            int shown = 0;
            for (Map.Entry<String, Portal> entry : mine) {
                if (entry.getKey().equals(key)) {
                    continue;
                }
                Portal other = entry.getValue();
                // Whether the pads are already linked is fixed at build time and decides both the
                // button label and whether the event says "link" or "unlink".
                boolean linked = portal.links.contains(entry.getKey());
                String row = "#List[" + shown + "]";
                ui.append("#List", "Pages/FenmenexPortalLinkRow.ui");
                ui.set(row + " #Name.Text", esc(other.name) + (other.isPublic ? "  [public]" : ""));
                ui.set(row + " #WhereLabel.Text", esc(other.where()));
                ui.append(row + " #LinkBtnSlot", "Pages/BasicTextButton.ui");
                ui.set(row + " #LinkBtnSlot[0].TextSpans",
                        linked ? Message.raw("Unlink").color(RED) : Message.raw("Link").color(GREEN));
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #LinkBtnSlot[0]",
                        EventData.of("Action", linked ? "unlink" : "link").append("Key", key).append("Target", entry.getKey()), false);
                shown++;
            }
            // shown stays 0 when the owner has no other pad, for example when this is their only
            // one.
            if (shown == 0) {
                ui.appendInline("#List", "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"Place a second pad to link this one.\"; } }");
            }

            ui.append("#BackBtnSlot", "Pages/BasicTextButton.ui");
            ui.set("#BackBtnSlot[0].TextSpans", Message.raw("All portals").color(GRAY));
            events.addEventBinding(CustomUIEventBindingType.Activating, "#BackBtnSlot[0]",
                    EventData.of("Action", "overview"), false);

            // Viewers who are neither owner nor op get the page without link rows, and any event
            // they send is ignored by handleDataEvent.
            if (!isOwner && !isOp) {
                ui.clear("#List");
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageData data) {
            // Navigation back is handled before the lookup and the permission check, so it still
            // works after the portal has been deleted.
            if ("overview".equals(data.action)) {
                plugin.openOverview(playerRef, ref, store);
                return;
            }
            Portal portal = plugin.portals.get(key);
            if (portal == null) {
                // The portal is gone; reopen the list.
                plugin.reopenLater(uuid, null);
                return;
            }
            if (!uuid.toString().equals(portal.ownerUuid) && !FenmenexPortal.isOp(uuid)) {
                return;
            }

            // A null action is mapped to "" so it falls through to the default branch.
            switch (data.action == null ? "" : data.action) {
                case "rename" -> {
                    // A blank or whitespace-only name is refused; break leaves the switch, so the
                    // page is still reopened below.
                    String newName = data.name == null ? "" : data.name.trim();
                    if (newName.isEmpty()) {
                        playerRef.sendMessage(Message.raw("Enter a name first."));
                        break;
                    }
                    // Names are cut to 24 characters before the clash check, so a 30-character
                    // entry is checked and stored as its first 24 characters.
                    if (newName.length() > 24) {
                        newName = newName.substring(0, 24);
                    }
                    Portal clash = plugin.portalByName(newName);
                    // The clash check skips this same portal, so saving its current name again is
                    // allowed.
                    if (clash != null && clash != portal) {
                        playerRef.sendMessage(Message.raw("A portal named '" + newName + "' already exists."));
                        break;
                    }
                    // The old name is captured before rename so the message can show both names.
                    String old = portal.name;
                    plugin.rename(key, portal, newName);
                    playerRef.sendMessage(Message.raw("Renamed '" + old + "' to '" + newName + "'."));
                }
                case "togglepublic" -> plugin.setPublic(key, portal, !portal.isPublic);
                case "link", "unlink" -> {
                    // The target must exist and be a different portal; otherwise the event does
                    // nothing and the page simply reopens.
                    Portal target = data.target == null ? null : plugin.portals.get(data.target);
                    if (target != null && !data.target.equals(key)) {
                        // The same-owner rule is checked against the payload here rather than
                        // relying on which rows build listed.
                        if (!target.ownerUuid.equals(portal.ownerUuid)) {
                            playerRef.sendMessage(Message.raw("Portals can only be linked to pads of the same owner."));
                            break;
                        }
                        // The final argument is true for "link" and false for "unlink"; both use
                        // the same call.
                        plugin.setLink(portal, key, target, data.target, "link".equals(data.action));
                    }
                }
                default -> {
                }
            }
            // Every path past the permission check, including a refused rename or a blocked link,
            // ends here, so the edit page is rebuilt with current data.
            plugin.reopenLater(uuid, key);
        }
    }

    /** The "where to?" list of destinations. */
    public static class MenuPage extends InteractiveCustomUIPage<PageData> {
        private final FenmenexPortal plugin;
        private final PlayerRef playerRef;
        private final String fromKey;
        /**
         * Destinations are fixed when the page is created; build does not query them again, so the
         * list shows the state at opening time.
         */
        private final List<Map.Entry<String, Portal>> destinations;

        public MenuPage(FenmenexPortal plugin, PlayerRef playerRef, String fromKey,
                        List<Map.Entry<String, Portal>> destinations) {
            // Unlike the other two pages, this menu can also be closed through an interaction, not
            // only dismissed.
            super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PageData.CODEC);
            this.plugin = plugin;
            this.playerRef = playerRef;
            this.fromKey = fromKey;
            this.destinations = destinations;
        }

        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder events,
                          Store<EntityStore> store) {
            Portal from = plugin.portals.get(fromKey);
            ui.append("Pages/FenmenexPortalPage.ui");
            // If the starting pad is gone the title falls back to "Portal  -  where to?".
            ui.set("#PageTitle.Text", (from == null ? "Portal" : esc(from.name)) + "  -  where to?");
            ui.clear("#List");
            for (int i = 0; i < destinations.size(); i++) {
                String key = destinations.get(i).getKey();
                Portal p = destinations.get(i).getValue();
                String row = "#List[" + i + "]";
                ui.append("#List", "Pages/FenmenexPortalLinkRow.ui");
                ui.set(row + " #Name.Text", esc(p.name));
                ui.set(row + " #WhereLabel.Text", esc(p.where()));
                ui.append(row + " #LinkBtnSlot", "Pages/BasicTextButton.ui");
                ui.set(row + " #LinkBtnSlot[0].TextSpans", Message.raw("Go").color(GREEN));
                // Only the destination key is sent; the starting pad comes from this page's
                // fromKey field.
                events.addEventBinding(CustomUIEventBindingType.Activating, row + " #LinkBtnSlot[0]",
                        EventData.of("Action", "go").append("Target", key), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageData data) {
            // Any other event, including "go" with a missing or empty target, just closes the menu
            // without travelling.
            if ("go".equals(data.action) && data.target != null && !data.target.isEmpty()) {
                // Close the page first, then travel.
                close();
                plugin.travelFromMenu(ref, store, playerRef, fromKey, data.target);
            } else {
                close();
            }
        }
    }
}
