/*
 * Moves the game's save between its save folder, zips, hand-picked document folders and dated
 * backup folders. Imports gather files into an Incoming: readZip or readFolder offers each one,
 * wanted drops junk, and savePath maps it to SYSTEMDATA/... or SAVEDATAn/.... install then writes
 * them under save/. install and restore both call backup before writing, which copies the current
 * tree into save_backups and prunes old copies, and both clear the .pendiente marker afterwards.
 * Each file written into save/ goes to a .tmp file that is synced and then renamed, and tree skips
 * those .tmp names.
 */
package io.github.ixlavan.ge3port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Import, export and backups of the game's save: save/SYSTEMDATA and
 *  save/SAVEDATAn. Every import or restore backs up the current save first. */
final class SaveFiles {
    private SaveFiles() {
    }

    /**
     * How many backup folders survive pruning. Since backups lists newest first, every folder from
     * index 10 on is deleted.
     */
    private static final int KEEP_BACKUPS = 10;
    /**
     * Matches a SYSTEMDATA or SAVEDATA<digits> folder, in any case, as a whole path segment
     * holding the final file. Group 2 is that folder plus the file name, so any wrapper folders
     * above it are dropped.
     */
    private static final java.util.regex.Pattern SAVE_FOLDER =
            java.util.regex.Pattern.compile(
                    "(?i)(^|/)((SYSTEMDATA|SAVEDATA\\d+)/[^/]+)$");

    static File saveDir(File gameDir) {
        return new File(gameDir, "save");
    }

    static File backupsDir(File gameDir) {
        return new File(gameDir, "save_backups");
    }

    /** Where an entry goes under save/: SYSTEMDATA/... or SAVEDATAn/...,
     *  otherwise just its file name. */
    static String savePath(String entry) {
        // For example, "GE3/save/SAVEDATA2/data.bin" gives "SAVEDATA2/data.bin" with its case
        // kept, while "misc/abc.bin" has no such folder and falls through to "abc.bin".
        java.util.regex.Matcher m = SAVE_FOLDER.matcher(entry);
        if (m.find()) {
            return m.group(2);
        }
        // lastIndexOf gives -1 when there is no slash, so the +1 makes it start at 0 and return
        // the whole entry.
        return entry.substring(entry.lastIndexOf('/') + 1);
    }

    /** The save is the save: never carry thumbnails, readmes, temp files or
     *  garbage from other operating systems along. */
    static boolean wanted(String name) {
        // The lower-cased copy makes the extension and name checks case-insensitive, so
        // "README.TXT" and "Thumbs.db" are dropped too. A leading dot rejects hidden files, and an
        // empty name is rejected.
        String l = name.toLowerCase(Locale.ROOT);
        return !name.isEmpty() && !name.startsWith(".")
                && !l.endsWith(".tmp") && !l.endsWith(".txt")
                && !l.endsWith(".md") && !l.endsWith(".url")
                && !l.equals("desktop.ini") && !l.equals("thumbs.db");
    }

    /**
     * Save files keyed by their path under save/, in the order they were offered. A later file
     * that maps to the same path replaces the earlier data but keeps the earlier position in the
     * map.
     */
    static final class Incoming {
        final Map<String, byte[]> files = new LinkedHashMap<>();

        void offer(String entryPath, byte[] data) {
            // Only the last segment is filtered, so a wanted file inside a hidden folder still
            // passes.
            String name = entryPath.substring(entryPath.lastIndexOf('/') + 1);
            if (!wanted(name)) {
                return;
            }
            files.put(savePath(entryPath), data);
        }
    }

    /** The save files inside a zip. Whatever folders sit around SYSTEMDATA
     *  and SAVEDATAn, each file lands at its place under save/. */
    static Incoming readZip(ContentResolver resolver, Uri zipUri) throws IOException {
        Incoming r = new Incoming();
        // Both streams are closed by try-with-resources even when reading an entry fails part-way.
        try (InputStream in = resolver.openInputStream(zipUri)) {
            if (in == null) {
                throw new IOException("can't open it");
            }
            try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(in)) {
                java.util.zip.ZipEntry e;
                while ((e = z.getNextEntry()) != null) {
                    if (e.isDirectory()) {
                        continue;
                    }
                    // Backslashes become slashes so that entries stored with Windows separators
                    // still match SAVE_FOLDER and the last-segment split. readAll stops at the end
                    // of the current entry, because the zip stream reports end of data there.
                    r.offer(e.getName().replace('\\', '/'), readAll(z));
                }
            }
        }
        // Refusing here means a zip with nothing usable never reaches install, so it never
        // triggers a backup.
        if (r.files.isEmpty()) {
            throw new IOException("no save files in it");
        }
        return r;
    }

    /** Same thing for a folder instead of a zip, picked by hand. */
    static Incoming readFolder(ContentResolver resolver, Uri treeUri) throws IOException {
        Incoming r = new Incoming();
        // The walk starts at the picked tree's root document, at depth 0 with an empty path
        // prefix.
        walk(resolver, treeUri, DocumentsContract.getTreeDocumentId(treeUri), 0, r);
        if (r.files.isEmpty()) {
            throw new IOException("no save files in that folder");
        }
        return r;
    }

    private static void walk(ContentResolver resolver, Uri tree, String docId,
                             int depth, Incoming out) throws IOException {
        walk(resolver, tree, docId, depth, "", out);
    }

    /**
     * Reads all children of docId into a list and closes the cursor before recursing or opening
     * any file. It then descends into subfolders and offers each wanted file under its path
     * relative to the picked folder, so savePath can still find the SYSTEMDATA or SAVEDATAn folder
     * in it.
     */
    private static void walk(ContentResolver resolver, Uri tree, String docId,
                             int depth, String prefix, Incoming out) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        List<String[]> entries = new ArrayList<>(); // {id, name, mime}
        try (Cursor c = resolver.query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            // A null cursor yields no children instead of failing.
            while (c != null && c.moveToNext()) {
                entries.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } catch (RuntimeException e) {
            // Provider failures that surface as runtime exceptions are turned into an IOException,
            // the same failure type callers already handle.
            throw new IOException("can't read that folder");
        }
        for (String[] en : entries) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(en[2])) {
                // Go at most four levels below the picked folder.
                if (depth < 4) {
                    walk(resolver, tree, en[0], depth + 1, prefix + en[1] + "/", out);
                }
                continue;
            }
            String name = en[1];
            // A child with no display name, or with an unwanted one, is never opened.
            if (name == null || !wanted(name)) {
                continue;
            }
            try (InputStream in = resolver.openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, en[0]))) {
                // A document whose stream can't be opened is skipped rather than failing the whole
                // import.
                if (in != null) {
                    out.offer(prefix + en[1], readAll(in));
                }
            }
        }
    }

    /** Backs up what was there and installs the given one. Returns a message
     *  for the user, naming the backup if one was taken. */
    static String install(File gameDir, Incoming incoming) throws IOException {
        // Checked before backup so that an empty import leaves no new backup behind.
        if (incoming.files.isEmpty()) {
            throw new IOException("no God Eater 3 save in it");
        }
        // Must run before any file is written, so the backup holds the old save. It is null when
        // save/ was empty.
        String backed = backup(gameDir);

        File dir = saveDir(gameDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't write " + dir);
        }
        for (Map.Entry<String, byte[]> e : incoming.files.entrySet()) {
            // Keys are relative paths such as "SAVEDATA1/x.bin", so their parent folders may need
            // creating. Files already in save/ that the import lacks are left in place.
            File f = new File(dir, e.getKey());
            File parent = f.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("can't write " + parent);
            }
            writeFile(f, e.getValue());
        }
        // Drop the pending marker in save.bak left from the save before.
        clearPending(gameDir);

        StringBuilder msg = new StringBuilder()
                .append(incoming.files.size()).append(" save file(s) imported.");
        // backed is null only when there was nothing to back up, and then the message names no
        // backup.
        if (backed != null) {
            msg.append(" The save before is backed up as ").append(backed).append('.');
        }
        return msg.toString();
    }

    /**
     * The result of an export: a suggested file name, the complete zip bytes held in memory, and
     * the message for the user.
     */
    static final class Zip {
        final String name;
        final byte[] bytes;
        final String message;

        Zip(String name, byte[] bytes, String message) {
            this.name = name;
            this.bytes = bytes;
            this.message = message;
        }
    }

    /**
     * Reads the whole save into memory and zips every file under a "save/" folder. The name comes
     * from stamp, so exports made at different seconds get different names. It throws through
     * current when there is no save.
     */
    static Zip exportSwitch(File gameDir) throws IOException {
        Map<String, byte[]> all = current(gameDir);
        // Every entry goes under save/.
        return new Zip("ge3-save " + stamp() + ".zip",
                zip(all, "save/"),
                "Save exported (" + all.size() + " files): for the Switch "
                        + "(JKSV, Checkpoint), Eden or Yuzu as it is.");
    }

    /* --- reading the current save --- */

    private static Map<String, byte[]> current(File gameDir) throws IOException {
        // The map follows tree's sorted order, so the zip lists entries sorted by path.
        Map<String, byte[]> all = new LinkedHashMap<>();
        for (Map.Entry<String, File> e : tree(saveDir(gameDir)).entrySet()) {
            all.put(e.getKey(), java.nio.file.Files.readAllBytes(e.getValue().toPath()));
        }
        if (all.isEmpty()) {
            throw new IOException("no save here yet");
        }
        return all;
    }

    /** The files under dir by their path relative to it, sorted, without the
     *  .tmp files. */
    static Map<String, File> tree(File dir) {
        // The TreeMap sorts by relative path string, which makes backups and exports list files in
        // a stable order.
        Map<String, File> out = new java.util.TreeMap<>();
        tree(dir, "", out);
        return out;
    }

    private static void tree(File dir, String prefix, Map<String, File> out) {
        // listFiles returns null when dir is missing or not a folder. That gives an empty map,
        // which callers read as "no save".
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File k : kids) {
            if (k.isDirectory()) {
                tree(k, prefix + k.getName() + "/", out);
            } else if (k.isFile() && !k.getName().endsWith(".tmp")) {
                out.put(prefix + k.getName(), k);
            }
        }
    }

    /* --- backups --- */

    /** Newest first. */
    static List<File> backups(File gameDir) {
        List<File> out = new ArrayList<>();
        // Only folders count as backups, so stray files in save_backups are ignored.
        File[] dirs = backupsDir(gameDir).listFiles(File::isDirectory);
        if (dirs == null) {
            return out;
        }
        // Descending name order is newest first, because stamp names sort in time order as plain
        // strings.
        java.util.Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        java.util.Collections.addAll(out, dirs);
        return out;
    }

    /** Copy of what is there right now into a dated folder. Returns the name
     *  of the backup, or null if there was nothing to back up. */
    static String backup(File gameDir) throws IOException {
        // If there is nothing to copy, no folder is created and null tells the caller no backup
        // was taken.
        Map<String, File> t = tree(saveDir(gameDir));
        if (t.isEmpty()) {
            return null;
        }
        String stamp = stamp();
        File dir = new File(backupsDir(gameDir), stamp);
        // Two backups in the same second: the second one gets a number.
        int n = 2;
        // Starts at n = 2, so a clash on the stamp name tries "<stamp> (2)", then "<stamp> (3)",
        // and so on, until a name is free.
        while (dir.exists()) {
            dir = new File(backupsDir(gameDir), stamp + " (" + n + ")");
            n++;
        }
        if (!dir.mkdirs()) {
            throw new IOException("can't write " + dir);
        }
        for (Map.Entry<String, File> e : t.entrySet()) {
            File to = new File(dir, e.getKey());
            // Nested keys such as "SAVEDATA1/x.bin" need their subfolder inside the new backup.
            java.nio.file.Files.createDirectories(to.getParentFile().toPath());
            // Files.copy fails if the target exists, which cannot happen here because the folder
            // was just made.
            java.nio.file.Files.copy(e.getValue().toPath(), to.toPath());
        }
        // Pruning runs after the new copy exists, so it counts too. With 12 folders, the two
        // oldest are deleted and the new one, being newest, is kept.
        List<File> all = backups(gameDir);
        for (int i = KEEP_BACKUPS; i < all.size(); i++) {
            ModFiles.deleteTree(all.get(i));
        }
        return dir.getName();
    }

    /** Puts a backup back. The current save is backed up first like every
     *  other import. */
    static String restore(File gameDir, File backupDir) throws IOException {
        Map<String, File> t = tree(backupDir);
        if (t.isEmpty()) {
            throw new IOException("that backup is empty");
        }
        // Read the backup before taking a new one: that may prune this one.
        Map<String, byte[]> data = new LinkedHashMap<>();
        for (Map.Entry<String, File> e : t.entrySet()) {
            data.put(e.getKey(), java.nio.file.Files.readAllBytes(e.getValue().toPath()));
        }
        // This may prune backupDir itself when it is among the oldest, which is why its contents
        // were already read into memory.
        String backed = backup(gameDir);
        File dir = saveDir(gameDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't write " + dir);
        }
        // Each file goes through writeFile, so a failure part-way leaves any file not yet written
        // as it was.
        for (Map.Entry<String, byte[]> e : data.entrySet()) {
            File to = new File(dir, e.getKey());
            java.nio.file.Files.createDirectories(to.getParentFile().toPath());
            writeFile(to, e.getValue());
        }
        // As in install(): drop the pending marker.
        clearPending(gameDir);
        return "Save from " + backupDir.getName() + " restored."
                + (backed != null ? " The one before is backed up as " + backed + "." : "");
    }

    private static void clearPending(File gameDir) {
        // The result of delete is ignored, so a missing marker or folder is not an error.
        new File(new File(gameDir, "save.bak"), ".pendiente").delete();
    }

    /** A line a human can read about what is there now. */
    static String describe(File gameDir, boolean chinese) {
        Map<String, File> t = tree(saveDir(gameDir));
        if (t.isEmpty()) {
            return chinese ? "还没有存档。" : "No save here yet.";
        }
        // The newest modification time among all save files. With no readable time it stays 0, the
        // epoch.
        long newest = 0;
        int slots = 0;
        for (Map.Entry<String, File> e : t.entrySet()) {
            newest = Math.max(newest, e.getValue().lastModified());
            // The key is the path relative to save/ and matches() needs the whole string, so
            // "SAVEDATA1/savedata1.bin" counts as a slot in any case but a deeper copy does not.
            if (e.getKey().matches("(?i)SAVEDATA\\d+/savedata\\d+\\.bin")) {
                slots++;
            }
        }
        // The time is formatted in the device's default time zone, and Locale.ROOT keeps the
        // digits plain.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(newest));
        return chinese
                ? "共有 " + slots + " 个存档栏位，上次写入于 " + when + "。"
                : "Save: " + slots + " slot(s), last written " + when + ".";
    }

    /**
     * Only builds the path of that file; nothing here reads or writes it.
     */
    static File pendingMessage(File gameDir) {
        return new File(gameDir, "save_imported.txt");
    }

    /* --- helpers --- */

    private static String stamp() {
        // Sortable, and without ':' so it works as a file name.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date());
    }

    static void write(ContentResolver resolver, Uri uri, byte[] bytes) throws IOException {
        // Mode "wt" truncates the target, so a shorter export leaves no tail of an older file
        // behind.
        try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
            if (out == null) {
                throw new IOException("can't write there");
            }
            out.write(bytes);
        }
    }

    /**
     * Writes to "<dst>.tmp", forces it to disk with sync, then renames it over dst. A crash
     * mid-write therefore leaves the old file plus a .tmp that tree ignores.
     */
    private static void writeFile(File dst, byte[] data) throws IOException {
        File tmp = new File(dst.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        }
        if (!tmp.renameTo(dst)) {
            // On a failed rename the temp file is removed and dst keeps its previous contents.
            tmp.delete();
            throw new IOException("can't write " + dst.getName());
        }
    }

    /**
     * Builds the whole zip in memory, one stored entry per map key with prefix in front, in map
     * order.
     */
    private static byte[] zip(Map<String, byte[]> all, String prefix) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                z.putNextEntry(new java.util.zip.ZipEntry(prefix + e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[64 * 1024];
        // read returns -1 at end of stream, which ends the loop. Data is copied in 64 KiB chunks.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
