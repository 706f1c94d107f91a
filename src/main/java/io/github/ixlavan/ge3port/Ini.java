/*
 * Keeps settings as an ordered key-to-value map loaded from ge3.ini in a folder. Every write
 * reloads the file first, applies one change and saves the whole map, so changes made elsewhere
 * since construction survive. A setting with no entry can still read as on when a file named after
 * it exists in the folder, and set() deletes that file once the ini holds the setting. Without a
 * folder, everything stays in memory.
 */
package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's own ge3.ini in the game folder: "name = value" lines, 1 is on.
 * Each write rewrites the file whole via temp + rename. env.* entries hold
 * environment variables.
 */
final class Ini {

    private static final String HEADER = "# God Eater 3 port settings, written by the settings menu. name = value; 1 is on.";
    static final String NAME = "ge3.ini";

    /**
     * A LinkedHashMap keeps file order, so save() writes keys back in place and puts new keys
     * at the end. A key repeated in the file keeps its first position and its last value.
     */
    private final LinkedHashMap<String, String> v = new LinkedHashMap<>();
    private final File folder;

    Ini(File folder) { this.folder = folder; load(); }

    private void load() {
        v.clear();
        if (folder == null) return;
        try {
            // A missing or unreadable file leaves the map empty.
            for (String ln : Files.readAllLines(new File(folder, NAME).toPath(),
                                                StandardCharsets.UTF_8)) {
                String s = ln.trim();
                int eq = s.indexOf('=');
                // Section headers and lines with '=' first or missing are skipped, so keys from
                // different "[x]" sections share one key space.
                if (s.isEmpty() || s.startsWith("#") || s.startsWith(";") ||
                        s.startsWith("[") || eq <= 0) continue;
                v.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
            }
        } catch (IOException ignored) {}
    }

    String get(String name) { return v.get(name); }

    boolean on(String name) {
        // For example, a setting "foo" with no entry reads as on when the file folder/foo exists.
        String s = v.get(name);
        if (s == null)   // no entry: a standalone file named after the setting
                         // counts as on
            return folder != null && new File(folder, name).exists();
        // "on", "true", "yes" or any nonzero number reads as on
        if (s.equals("on") || s.equals("true") || s.equals("yes")) return true;
        // "1" and "0.5" read as on; "0", "off" and any other text read as off.
        try { return Float.parseFloat(s) != 0f; }
        catch (NumberFormatException e) { return false; }
    }

    void set(String name, String value) {
        load();   // merge against the state on disk, not a stale
                  // snapshot
        if (value == null || value.isEmpty()) v.remove(name);
        else v.put(name, value);
        // the standalone file for this setting is replaced by the ini entry
        if (folder != null) new File(folder, name).delete();
        save();
    }

    /**
     * Off removes the entry rather than writing 0, so on() falls back to the standalone file,
     * which set() has just deleted.
     */
    void setOn(String name, boolean on) { set(name, on ? "1" : null); }

    void reset(String[] names) {
        // Nothing is saved here; the ini file is deleted, so the next load reads no settings.
        v.clear();
        if (folder == null) return;   // no folder: memory-only reset
        new File(folder, NAME).delete();
        for (String n : names) new File(folder, n).delete();   // standalone files
    }

    private void save() {
        if (folder == null) return;   // no folder: keep it in memory only
        StringBuilder sb = new StringBuilder();
        sb.append(HEADER).append('\n');
        for (Map.Entry<String, String> e : v.entrySet())
            sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        File tmp = new File(folder, NAME + ".tmp");
        try {
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            // ATOMIC_MOVE means a reader sees either the old file or the new one in full. On
            // failure the change lives only in memory until the next load().
            Files.move(tmp.toPath(), new File(folder, NAME).toPath(),
                       StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // a leftover temp must not remain as a junk file
            tmp.delete();
        }
    }

    // ---- one-off reads and writes for a given folder ----

    static boolean fileOn(File folder, String name) {
        // Each call builds a new Ini, so the file is read fresh.
        return name != null && folder != null && new Ini(folder).on(name);
    }

    static void setFile(File folder, String name, boolean on) {
        if (name == null || folder == null) return;
        new Ini(folder).setOn(name, on);
    }

    // ---- environment variables (env.* entries) ----

    /** The env.* entries as NAME=value lines, in file order. */
    List<String> env() {
        load();
        List<String> out = new ArrayList<>();
        // For example, "env.FOO = bar" becomes "FOO=bar".
        for (Map.Entry<String, String> e : v.entrySet())
            if (e.getKey().startsWith("env."))
                out.add(e.getKey().substring(4) + "=" + e.getValue());
        return out;
    }

    /** Rewrite the whole env set ("" values included), leaving every other
     * key untouched. Lines without '=' or a name are skipped. */
    void setEnv(List<String> lines) {
        load();
        v.keySet().removeIf(k -> k.startsWith("env."));
        for (String pair : lines) {
            int eq = pair.indexOf('=');
            // A line such as "=x" or "FOO" is skipped. "FOO=" stores an empty value, where set()
            // would remove the entry instead.
            if (eq <= 0) continue;
            v.put("env." + pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        save();
    }
}
