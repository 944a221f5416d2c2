// Stand-in of the game server (stubs/), not the real API: written from the plugin's calls.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The commands that build a page, kept as printable lines, with the ids its documents declare. */
public final class UICommandBuilder {
    private static final Pattern DECLARED = Pattern.compile("#(\\w+)\\s*\\{");
    private final List<String> lines = new ArrayList<>();
    private final List<String> selectors = new ArrayList<>();
    private final Set<String> declared = new HashSet<>();
    private final Map<String, String> values = new HashMap<>();

    public void append(String document) { append(null, document); }

    public void append(String selector, String document) {
        lines.add("append " + (selector == null ? "" : selector + " ") + document);
        if (selector != null) selectors.add(selector);
        try (InputStream in = UICommandBuilder.class.getResourceAsStream("/Common/UI/Custom/" + document)) {
            if (in == null) lines.add("page error: no document " + document);
            else declare(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            lines.add("page error: " + document + " unreadable: " + e);
        }
    }

    public void appendInline(String selector, String markup) {
        lines.add("inline " + selector + " " + markup);
        selectors.add(selector);
        declare(markup);
    }

    public void set(String selector, String value) {
        lines.add("set " + selector + " = " + value);
        selectors.add(selector);
        values.put(selector, value);
    }

    public void set(String selector, Message value) { set(selector, value.toString()); }

    public void clear(String selector) {
        lines.add("clear " + selector);
        selectors.add(selector);
    }

    private void declare(String markup) {
        Matcher m = DECLARED.matcher(markup);
        while (m.find()) declared.add(m.group(1));
    }

    public List<String> getLines() { return lines; }

    public List<String> getSelectors() { return selectors; }

    public Set<String> getDeclared() { return declared; }

    public Map<String, String> getValues() { return values; }
}
