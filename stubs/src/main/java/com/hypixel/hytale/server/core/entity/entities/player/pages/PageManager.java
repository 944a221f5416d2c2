// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The one page a player has open: built and printed when opened, clicked and dismissed from the console. */
public final class PageManager {
    private static final Pattern ID = Pattern.compile("#(\\w+)");
    InteractiveCustomUIPage<?> page;
    private UICommandBuilder ui;
    private UIEventBuilder events;

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder ui = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, ui, events, store);
        page.manager = this;
        this.page = page;
        this.ui = ui;
        this.events = events;
        String player = store.getComponent(ref, PlayerRef.getComponentType()).getUsername();
        HytaleServer.print("* " + player + " sees page " + page.getClass().getSimpleName() + ":");
        ui.getLines().forEach(line -> HytaleServer.print("    " + line));
        events.getBindings().forEach((selector, data) -> {
            HytaleServer.print("    bind " + selector + " " + data.getValues());
            check(selector);
        });
        ui.getSelectors().forEach(this::check);
    }

    /** Every #Id that a selector names must be declared by a document or markup appended to the page. */
    private void check(String selector) {
        Matcher m = ID.matcher(selector);
        while (m.find())
            if (!ui.getDeclared().contains(m.group(1))) HytaleServer.print("* page error: #" + m.group(1) + " is not declared (" + selector + ")");
    }

    /** Activates a binding; an @-key sends the field value it names, as set on the page or typed in {@code typed}. */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector, Map<String, String> typed) {
        EventData data = page == null ? null : events.getBindings().get(selector);
        if (data == null) {
            HytaleServer.print("* no binding " + selector + " on the open page");
            return;
        }
        Map<String, String> fields = new HashMap<>(ui.getValues());
        fields.putAll(typed);
        Map<String, String> sent = new HashMap<>();
        data.getValues().forEach((key, value) -> sent.put(key, key.startsWith("@") ? fields.getOrDefault(value, "") : value));
        page.receive(ref, store, sent);
    }

    public void dismiss() {
        if (page == null) return;
        page = null;
        HytaleServer.print("* page closed");
    }
}
