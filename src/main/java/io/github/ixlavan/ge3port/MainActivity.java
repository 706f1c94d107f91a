/*
 * The app's start screen. The game folder is getExternalFilesDir(null): the user copies the dump
 * into it, and rutas.txt, ge3.ini, mods/, save/, save_backups/ and the shader packs live there.
 * onCreate reuses rutas.txt through DumpScanner.load or scans the folder and writes it, shows what
 * was found, and offers the shader pack build when ShaderPackBuilder wants one. Each button picks
 * a document through the system picker and hands its Uri to ModFiles, SaveFiles or ShaderPack in
 * onActivityResult; every outcome lands in the status text, and the mods list is rebuilt.
 */
package io.github.ixlavan.ge3port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Finds the dump and manages the mods, cheats, saves and shader pack of the game folder. */
public final class MainActivity extends Activity {
    /**
     * Request codes handed to startActivityForResult and switched on in onActivityResult to choose
     * the handler, so each must stay distinct.
     */
    private static final int MOD = 1, CHEATS = 2, SAVE_ZIP = 3, SAVE_FOLDER = 4, SAVE_EXPORT = 5,
            PACK_IMPORT = 6, PACK_EXPORT = 7;

    /**
     * The app's external files folder, which every job reads and writes as the game folder.
     */
    private File game;
    /**
     * True when the default language is Chinese; it is passed on to SaveFiles.describe and
     * ShaderPackDialog.
     */
    private boolean cn;
    /**
     * Set once in onCreate by start() and put at the head of every refresh, so it does not change
     * while this activity lives.
     */
    private String dump;          // the start screen's findings
    private SaveFiles.Zip export; // the save zip waiting for its place
    private TextView status;
    private LinearLayout mods;
    private LinearLayout.LayoutParams indent; // a mod's cheats stand under it, indented

    /** An IOException's message becomes the status, as a returned message does. */
    private interface Job {
        /**
         * Returns the status message, or null to show only the findings; pick returns null because
         * its outcome arrives later through onActivityResult.
         */
        String run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(Game.NAME);
        game = getExternalFilesDir(null);
        cn = Locale.getDefault().getLanguage().equals("zh");
        // Twelve density-independent pixels in screen pixels; at density 2.0, for example, pad is
        // 24 px and the cheat indent is 48 px.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        // -2 is WRAP_CONTENT for both width and height.
        indent = new LinearLayout.LayoutParams(-2, -2);
        indent.leftMargin = 2 * pad;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        status = new TextView(this);
        column.addView(status);
        button(column, "Import mod", () -> pick(Intent.ACTION_OPEN_DOCUMENT, MOD, null));
        button(column, "Import cheats", () -> pick(Intent.ACTION_OPEN_DOCUMENT, CHEATS, null));
        button(column, "Import save (zip)", () -> pick(Intent.ACTION_OPEN_DOCUMENT, SAVE_ZIP, null));
        button(column, "Import save (folder)",
                () -> pick(Intent.ACTION_OPEN_DOCUMENT_TREE, SAVE_FOLDER, null));
        // exportSwitch runs before the picker; if it throws, run catches the IOException, no
        // picker opens and the message becomes the status. The Zip is kept in export so
        // SAVE_EXPORT can write its bytes to the chosen document.
        button(column, "Export save", () -> {
            export = SaveFiles.exportSwitch(game);
            return pick(Intent.ACTION_CREATE_DOCUMENT, SAVE_EXPORT, export.name);
        });
        button(column, "Restore a backup", this::restore);
        button(column, "Import shader pack", () -> pick(Intent.ACTION_OPEN_DOCUMENT, PACK_IMPORT, null));
        button(column, "Export shader pack",
                () -> pick(Intent.ACTION_CREATE_DOCUMENT, PACK_EXPORT, "ge3_shaders.zip"));
        // The dialog reports back through refresh; returning null lets run refresh at once with no
        // message.
        button(column, "Make shader pack", () -> {
            ShaderPackDialog.show(this, game, cn, false, this::refresh);
            return null;
        });
        button(column, "Remove shader pack",
                () -> ShaderPack.remove(game) ? "Shader pack removed." : "No shader pack here.");
        button(column, "Environment", this::environment);
        mods = new LinearLayout(this);
        mods.setOrientation(LinearLayout.VERTICAL);
        column.addView(mods);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        // start must run before refresh, because refresh puts dump first in the status.
        dump = start();
        refresh(null);
        // Offered without a click, with the true flag, only when ShaderPackBuilder.wanted says the
        // folder wants a pack.
        if (ShaderPackBuilder.wanted(game)) ShaderPackDialog.show(this, game, cn, true, this::refresh);
    }

    /** rutas.txt when it still holds, else a scan of the game folder, as lines for the status. */
    private String start() {
        // A null from load means rutas.txt is absent or no longer matches the dump; only then is
        // the folder scanned.
        DumpScanner.Result r = DumpScanner.load(game);
        String note = "";
        if (r == null) {
            r = DumpScanner.scan(game);
            // Only a ready scan is written, so an incomplete dump is scanned again at the next
            // start; a failed write becomes a note under the findings instead of stopping the
            // start.
            if (r.ready()) {
                try {
                    DumpScanner.writePaths(game, r);
                } catch (IOException e) {
                    note = "\n" + e.getMessage();
                }
            }
        }
        // Each line shows the found path, else the reason the candidate was rejected, else a
        // fallback; an ExeFS rejected for another game's id, for example, shows that problem in
        // place of a path.
        return "ExeFS: " + (r.exefs != null ? r.exefs : r.exefsProblem != null ? r.exefsProblem
                        : "not found in " + game)
                + "\nRomFS: " + (r.romfs != null ? r.romfs : r.romfsProblem != null ? r.romfsProblem
                        : "not found in " + game)
                + "\nVersion: " + (r.version != null ? r.version
                        : r.versionNote != null ? r.versionNote : "unknown")
                + "\nDLC: " + r.dlc.size() + note;
    }

    private void button(LinearLayout column, String label, Job job) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(label);
        b.setOnClickListener(v -> run(job));
        column.addView(b);
    }

    /** Runs a job and puts its message, or its IOException's, in the status. */
    private void run(Job job) {
        // Every job ends in refresh, so the status and mods list are rebuilt after each action,
        // whether the job returned or threw.
        String msg;
        try {
            msg = job.run();
        } catch (IOException e) {
            msg = e.getMessage();
        }
        refresh(msg);
    }

    private String pick(String action, int request, String title) {
        Intent i = new Intent(action);
        // The tree picker takes no category or type. File pickers ask for openable documents: a
        // zip when a title is given, which only the two export buttons do, and any type otherwise.
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)) {
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(title != null ? "application/zip" : "*/*");
        }
        if (title != null) i.putExtra(Intent.EXTRA_TITLE, title);
        startActivityForResult(i, request);
        return null;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no Uri, ends here and leaves the status as it
        // was.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The request code decides which handler gets the Uri; run turns its message or
        // IOException into the status.
        run(() -> {
            switch (request) {
                case MOD: return ModFiles.importZip(getContentResolver(), uri, game);
                case CHEATS: return ModFiles.importCheats(getContentResolver(), uri, game);
                case SAVE_ZIP:
                    return SaveFiles.install(game, SaveFiles.readZip(getContentResolver(), uri));
                case SAVE_FOLDER:
                    return SaveFiles.install(game, SaveFiles.readFolder(getContentResolver(), uri));
                case SAVE_EXPORT:
                    // Writes the Zip prepared by the Export save click, then shows its message.
                    SaveFiles.write(getContentResolver(), uri, export.bytes);
                    return export.message;
                case PACK_IMPORT: return ShaderPack.install(getContentResolver(), uri, game);
                case PACK_EXPORT: return ShaderPack.export(getContentResolver(), uri, game);
                default: return null;
            }
        });
    }

    /**
     * names keeps the order of backups, so the clicked index picks the matching file; with no
     * backups the dialog lists nothing.
     */
    private String restore() {
        List<File> backups = SaveFiles.backups(game);
        String[] names = new String[backups.size()];
        for (int i = 0; i < names.length; i++) names[i] = backups.get(i).getName();
        new AlertDialog.Builder(this).setTitle("Restore a backup")
                .setItems(names, (d, which) -> run(() -> SaveFiles.restore(game, backups.get(which))))
                .show();
        return null;
    }

    private String environment() {
        EditText text = new EditText(this);
        // One environment entry per line; on Save the text is split at newlines and setEnv decides
        // which lines it keeps.
        text.setText(String.join("\n", new Ini(game).env()));
        new AlertDialog.Builder(this).setTitle("Environment").setView(text)
                .setPositiveButton("Save", (d, w) -> {
                    new Ini(game).setEnv(Arrays.asList(text.getText().toString().split("\n")));
                    refresh("Environment saved.");
                })
                .show();
        return null;
    }

    /** The status (findings, save, shader pack, then msg) and the mods list, read anew. */
    private void refresh(String msg) {
        // Everything is read from disk again on each call, so the screen follows whatever the last
        // job changed.
        ShaderPack.Info pack = ShaderPack.installed(game);
        status.setText(dump + "\n" + SaveFiles.describe(game, cn)
                + "\nShader pack: " + (pack != null ? ShaderPack.describe(pack) : "none")
                + (msg != null ? "\n\n" + msg : ""));
        // The list is rebuilt from scratch: for each mod, its box and then its Delete button, in
        // that order.
        mods.removeAllViews();
        Ini ini = new Ini(game);
        String build = ModFiles.buildId(game);
        for (ModFiles.Mod m : ModFiles.list(game)) {
            CheckBox on = new CheckBox(this);
            on.setText(m.name);
            on.setChecked(m.on);
            // Toggling or deleting a mod changes its folder and then refreshes, which rebuilds
            // this list and all its listeners.
            on.setOnCheckedChangeListener((v, checked) -> {
                ModFiles.setOn(m, checked);
                refresh(null);
            });
            mods.addView(on);
            Button delete = new Button(this);
            delete.setAllCaps(false);
            delete.setText("Delete");
            delete.setOnClickListener(v -> {
                ModFiles.delete(m);
                refresh(null);
            });
            mods.addView(delete);
            // A disabled mod lists no cheats.
            if (!m.on) continue;
            for (File f : ModFiles.cheatFiles(m, build)) {
                for (ModFiles.Cheat c : ModFiles.cheats(m, f)) {
                    CheckBox cheat = new CheckBox(this);
                    cheat.setText(c.name);
                    cheat.setChecked(ini.on(c.key));
                    // A cheat box only writes the ini; nothing else on screen depends on it, so no
                    // refresh follows.
                    cheat.setOnCheckedChangeListener((v, checked) -> new Ini(game).setOn(c.key, checked));
                    // Each cheat gets its own copy of indent rather than sharing one LayoutParams
                    // object.
                    mods.addView(cheat, new LinearLayout.LayoutParams(indent));
                }
            }
            // Cheat files meant for a build other than buildId are only counted in a note, never
            // shown as boxes.
            int other = ModFiles.otherBuilds(m, build);
            if (other > 0) {
                TextView t = new TextView(this);
                t.setText(other + " cheat file(s) for another build");
                mods.addView(t, new LinearLayout.LayoutParams(indent));
            }
        }
    }
}
