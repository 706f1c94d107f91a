/*
 * Manages the folders under the game's mods directory. list() reads each subfolder into a Mod,
 * setOn() and delete() rename or remove one, and the import methods create new ones. An import is
 * staged in a hidden folder whose name starts with a dot, which list() skips. Import.add() fills
 * that folder, using place() to map each archive path onto romfs/ or cheats/, and freeDir() then
 * supplies a free name to rename it to. Cheat files follow the installed build: buildId() reads it
 * from the exefs main file, and the cheat methods all go by that 16-character ID. setOn, delete
 * and importZip share the class lock, so none of them overlaps an import.
 */
package io.github.ixlavan.ge3port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The game's mods folder: listing, switching, deleting and importing mods and cheats. */
final class ModFiles {

    /**
     * One mod folder as list() found it. dir follows the folder's current name and is updated by
     * setOn() after a rename, while name never carries the # prefix.
     */
    static final class Mod {
        File dir;
        String name;
        boolean on;
        boolean romfs;
        boolean cheats;
    }

    private ModFiles() {}

    static File modsDir(File game) {
        return new File(game, "mods");
    }

    /**
     * Returns an empty list when mods/ is missing or unreadable, since listFiles() then gives
     * null. romfs is true when the folder has either a romfs/ or a resource/ subfolder.
     */
    static List<Mod> list(File game) {
        List<Mod> out = new ArrayList<>();
        File[] dirs = modsDir(game).listFiles(File::isDirectory);
        if (dirs == null) return out;
        // Sorting by the bare name keeps a mod in place whether it is on or off: #Beta and Alpha
        // list as Alpha, Beta.
        Arrays.sort(dirs, (a, b) -> bare(a.getName()).compareToIgnoreCase(bare(b.getName())));
        for (File d : dirs) {
            if (d.getName().startsWith(".")) continue; // staging folders of an import in progress
            Mod m = new Mod();
            m.dir = d;
            m.on = !d.getName().startsWith("#");
            m.name = bare(d.getName());
            m.romfs = new File(d, "romfs").isDirectory() || new File(d, "resource").isDirectory();
            m.cheats = new File(d, "cheats").isDirectory();
            out.add(m);
        }
        return out;
    }

    /**
     * Strips one leading #: "#Foo" gives "Foo", and "Foo" stays as it is.
     */
    private static String bare(String n) {
        return n.startsWith("#") ? n.substring(1) : n;
    }

    /** A # in front of the folder name turns the mod off; its files stay the same. */
    static synchronized boolean setOn(Mod m, boolean on) {
        // The name is rebuilt from the bare name, so switching "Foo" off targets "#Foo" and
        // switching it on targets "Foo". When the mod is already in that state, target equals dir
        // and nothing is renamed.
        File target = new File(m.dir.getParentFile(), (on ? "" : "#") + m.name);
        if (target.equals(m.dir)) return true;
        // An existing folder with the target name is never overwritten. On false, dir and on keep
        // their old values.
        if (target.exists() || !m.dir.renameTo(target)) return false;
        m.dir = target;
        m.on = on;
        return true;
    }

    static synchronized boolean delete(Mod m) {
        return deleteTree(m.dir);
    }

    /**
     * Works depth-first because File.delete() fails on a non-empty directory. Only the top
     * folder's result is returned, so a child that could not be deleted shows up as that last
     * delete failing.
     */
    static boolean deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete();
    }

    /** 16 hex chars of the build ID: the cheats of a mod go by build, one file per build. */
    static String buildId(File game) {
        // Reads the 8 bytes at offset 0x40 of main and prints each one as two uppercase hex
        // digits, giving 16 characters. A missing file, or one too short for readFully, gives
        // null, which each caller checks for.
        File main = new File(exefs(game), "main");
        try (RandomAccessFile r = new RandomAccessFile(main, "r")) {
            byte[] b = new byte[8];
            r.seek(0x40);
            r.readFully(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The first line of rutas.txt that starts with exefs= after trimming names the folder. Without
     * the file or such a line, it falls back to game/exefs.
     */
    private static File exefs(File game) {
        try {
            for (String line : Files.readAllLines(new File(game, "rutas.txt").toPath(),
                    StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (l.startsWith("exefs=")) return new File(l.substring(6).trim());
            }
        } catch (IOException ignored) {}
        return new File(game, "exefs");
    }

    /** The cheat files that match the current build in a mod. */
    static List<File> cheatFiles(Mod m, String buildId) {
        // A match is a .txt file whose name has at least 20 characters (16 plus ".txt") and whose
        // first 16 equal the build ID in any case. Returns an empty list when there is no cheats
        // folder or the build is unknown.
        List<File> out = new ArrayList<>();
        File[] files = new File(m.dir, "cheats").listFiles();
        if (files == null || buildId == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (!n.toLowerCase(Locale.ROOT).endsWith(".txt") || n.length() < 20) continue;
            if (n.substring(0, 16).equalsIgnoreCase(buildId)) out.add(f);
        }
        return out;
    }

    /** The mod's cheat files that don't match the installed build (they exist for another). */
    static int otherBuilds(Mod m, String buildId) {
        File[] all = new File(m.dir, "cheats").listFiles(
                (d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
        // Counts every .txt file and subtracts the matches, so a .txt name too short to hold a
        // build ID also counts as another build's.
        return all == null ? 0 : all.length - cheatFiles(m, buildId).size();
    }

    /**
     * One header line of a cheat file. master is true for a {name} line and false for a [name]
     * line.
     */
    static final class Cheat {
        String name;
        boolean master;
        String key;
    }

    /** The [name]/{name} lines of a cheat file, each with a key made of the mod and cheat
        names, so it does not collide between mods. */
    static List<Cheat> cheats(Mod m, File cheatFile) {
        List<Cheat> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(cheatFile.toPath(), StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (l.isEmpty()) continue;
                char c = l.charAt(0);
                if (c != '[' && c != '{') continue;
                int end = l.indexOf(c == '[' ? ']' : '}');
                Cheat ch = new Cheat();
                // A header without its closing bracket takes everything after the opening bracket
                // as the name.
                ch.name = (end < 0 ? l.substring(1) : l.substring(1, end)).trim();
                ch.master = c == '{';
                ch.key = key(m.name, ch.name);
                out.add(ch);
            }
        } catch (IOException ignored) {}
        // An unreadable file gives an empty list, because readAllLines fails before any line is
        // added.
        return out;
    }

    /** FNV-1a of the UTF-8 bytes -> the same id on every run. */
    static String key(String mod, String cheat) {
        // Hashes "mod/cheat" using the 32-bit FNV offset basis and prime, and lets the int
        // multiplication overflow. %08x prints the int as eight hex digits even when it is
        // negative, so every key is "cheat_" plus 8 hex characters.
        byte[] b = (mod + "/" + cheat).getBytes(StandardCharsets.UTF_8);
        int h = 0x811C9DC5;
        for (byte v : b) h = (h ^ (v & 0xFF)) * 0x01000193;
        return String.format(Locale.ROOT, "cheat_%08x", h);
    }

    /**
     * Asks the content provider for the file's display name. Returns null when there is no row or
     * the query throws.
     */
    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri,
                new String[] {android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Drops the last extension, replaces characters not allowed in file names with _, and uses the
     * fallback when nothing is left. For example, "My.Mod.zip" becomes "My.Mod" and "#Hidden.7z"
     * becomes "Hidden".
     */
    private static String folderName(String raw, String fallback) {
        String n = raw == null ? fallback : raw;
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        n = n.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // A leading # would switch the mod off, a leading . would hide it from the list.
        while (n.startsWith("#") || n.startsWith(".")) n = n.substring(1);
        return n.isEmpty() ? fallback : n;
    }

    /**
     * Tries " (2)", " (3)" and so on until neither the name nor its # form exists, so a mod that
     * is switched off is never clashed with. With "Mod" and "#Mod (2)" present, the result is "Mod
     * (3)".
     */
    private static File freeDir(File game, String base) {
        File d = new File(modsDir(game), base);
        for (int i = 2; d.exists() || new File(modsDir(game), "#" + d.getName()).exists(); i++)
            d = new File(modsDir(game), base + " (" + i + ")");
        return d;
    }

    // --- import: bring files/archives and fit them onto the paths ---

    /** The paths where the game takes files from, relative to the mod folder. */
    private static String place(String path) {
        // Looks for romfs/, resource/, the native folder or cheats/ at the start of the path or
        // right after a slash, and keeps what follows. "MyMod/romfs/data/a.arc" gives
        // "romfs/data/a.arc", and "x/nativePC/ui/b.tex" gives "romfs/nativeNXx64/ui/b.tex".
        // Anything else gives null and is dropped.
        String p = path.toLowerCase(Locale.ROOT);
        int i;
        // Requiring a slash before the match keeps a folder like "myromfs/" from counting, and
        // `at` then goes on to a later match, so "myromfs/romfs/a.arc" still gives "romfs/a.arc".
        if ((i = at(p, "romfs/")) >= 0)
            return "romfs/" + path.substring(i + 6);
        if ((i = at(p, "resource/")) >= 0) {
            // PC textures/models: the Switch game can't read them. Out.
            if (p.startsWith("resource/target/win/", i)) return null;
            // Unlike romfs/, the resource/ folder is kept and placed under romfs/.
            return "romfs/" + path.substring(i);
        }
        String nx = NATIVE.toLowerCase(Locale.ROOT);
        if ((i = at(p, nx + "/")) >= 0)
            return "romfs/" + NATIVE + path.substring(i + nx.length());
        for (String plat : new String[] {"nativepc/", "nativedx11x64/"})
            if ((i = at(p, plat)) >= 0)
                return "romfs/" + NATIVE + "/" + path.substring(i + plat.length());
        if ((i = at(p, "cheats/")) >= 0
                && p.endsWith(".txt")) return "cheats/" + path.substring(i + 7);
        return null;
    }

    /** The first place where folder starts the path or follows a slash, or -1. */
    private static int at(String p, String folder) {
        int i = p.indexOf(folder);
        while (i > 0 && p.charAt(i - 1) != '/') i = p.indexOf(folder, i + 1);
        return i;
    }

    /**
     * Matches a whole folder name containing one of these words, in any case and at any level.
     * "Mod/Backup files/romfs/a" is skipped, but a top-level file named backup.txt is not, since
     * the pattern needs a trailing slash.
     */
    private static final Pattern NOT_THE_MOD = Pattern.compile(
            "(?i)(^|/)[^/]*(uninstall|backup|original|vanilla|default files)[^/]*/");

    /**
     * Copies one import's files into the work folder and counts them. files and cheats count
     * distinct targets, and pcOnly counts the PC-only files that were left out.
     */
    private static final class Import {
        final File work;
        final Map<String, Integer> depth = new HashMap<>(); // lowercase target path -> depth of its source
        int files, cheats, pcOnly;
        boolean pc; // a path had nativePC/ or nativeDX11x64/ in it
        Import(File work) { this.work = work; }

        void add(String rawPath, InputStream in) throws IOException {
            // Backslashes become slashes first, so paths made on Windows pass the checks below.
            String path = rawPath.replace('\\', '/');
            if (path.contains("../")) throw new IOException("the archive has a path that leaves its folder");
            if (NOT_THE_MOD.matcher(path).find()) return; // backups and uninstallers, not the mod
            String target = place(path);
            if (target == null) {
                if (path.toLowerCase(Locale.ROOT).contains("resource/target/win/")) pcOnly++;
                return;
            }
            // Depth is the number of slashes in the source path. When two files map to one target,
            // the shallower one is kept: romfs/a.arc (depth 1) wins over Extra/romfs/a.arc (depth
            // 2) in either order, and at equal depth the first one stays.
            int depthN = path.length() - path.replace("/", "").length();
            Integer old = depth.get(target.toLowerCase(Locale.ROOT));
            if (old != null && old <= depthN) return; // shallower wins only
            String lp = path.toLowerCase(Locale.ROOT);
            pc |= lp.contains("nativepc/") || lp.contains("nativedx11x64/");
            File out = new File(work, target);
            Files.createDirectories(out.getParentFile().toPath());
            // Copies until the stream ends. For a zip, that is the end of the current entry.
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            depth.put(target.toLowerCase(Locale.ROOT), depthN);
            // The counters go up only for a new target, so an overwrite by a shallower copy is not
            // counted twice.
            if (old == null) { if (target.startsWith("cheats/")) cheats++; else files++; }
        }
    }

    /** The folder of the last successful import. */
    static volatile File lastImported;

    /** The Switch game's native folder name. */
    static final String NATIVE = "nativeNXx64";

    /** Imports a .zip, .rar (RAR5) or .7z into mods/, fitting its files on the game's paths.
        Returns a summary. */
    static synchronized String importZip(ContentResolver cr, Uri src, File game) throws IOException {
        // Stages the files, checks that something usable came out, runs ArcPort.portTree on
        // romfs/, renames the folder to a free name and builds the summary. If any step throws,
        // finally removes the staging folder and the temporary copies, so no partial mod is left
        // behind.
        String display = displayName(cr, src);
        File modsDir = modsDir(game);
        Files.createDirectories(modsDir.toPath());
        // The dot prefix keeps the staging folder out of list() while the import runs.
        File work = Files.createTempDirectory(modsDir.toPath(), ".import-").toFile();
        Import imp = new Import(work);
        File archive = null;
        File extracted = null;
        try {
            // The format goes by the first bytes: RAR5, 7z or ZIP.
            boolean rar5, sevenZ;
            try (InputStream in = cr.openInputStream(src)) {
                if (in == null) throw new IOException("can't open it");
                byte[] h = new byte[8];
                int n = 0, r;
                while (n < 8 && (r = in.read(h, n, 8 - n)) > 0) n += r;
                // RAR is recognized by "Rar!" with at least 7 bytes read, and ZIP by "PK".
                // Anything else is refused before any copying starts.
                rar5 = n >= 7 && h[0] == 'R' && h[1] == 'a' && h[2] == 'r' && h[3] == '!';
                sevenZ = !rar5 && n >= 6 && SevenZip.is7z(h);
                if (!rar5 && !sevenZ && (n < 4 || h[0] != 'P' || h[1] != 'K'))
                    throw new IOException("only .zip, .rar (RAR5) and .7z archives");
            }
            if (rar5 || sevenZ) {
                // The extractors work on a local copy of the archive.
                archive = new File(work.getParentFile(), work.getName() + ".archive");
                // Reading the header used up the first stream, so the source is opened again.
                try (InputStream in = cr.openInputStream(src)) {
                    if (in == null) throw new IOException("can't open it");
                    Files.copy(in, archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                extracted = new File(work.getParentFile(), work.getName() + ".files");
                try {
                    if (rar5) Rar5.extract(archive, extracted);
                    else SevenZip.extract(archive, extracted);
                } catch (Rar5.RarException e) {
                    throw new IOException(e.getMessage());
                } catch (OutOfMemoryError e) {
                    throw new IOException("the archive is too big to unpack here: unpack it"
                            + " and zip it, or copy its folder into mods/");
                }
                archive.delete();
                // Setting archive to null tells finally that there is nothing left to delete.
                archive = null;
                addTree(extracted, "", imp);
            } else try (InputStream in = cr.openInputStream(src)) {
                if (in == null) throw new IOException("can't open it");
                try (ZipInputStream zin = new ZipInputStream(in)) {
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null)
                        if (!e.isDirectory()) imp.add(e.getName(), zin);
                }
            }
            // Nothing counted means the archive is refused. The message says whether only PC-only
            // files were found.
            if (imp.files + imp.cheats == 0)
                throw new IOException(imp.pcOnly > 0
                        ? "only PC textures and models in it (resource/target/win/), which the"
                        + " Switch game can't read yet"
                        : "nothing for the game in it (no romfs/, resource/ or cheats/ folder)");
            // Ports the PC archives in the mod to the Switch's.
            ArcPort.Result ported = ArcPort.portTree(new File(work, "romfs"));
            File dest = freeDir(game, folderName(display, "Mod"));
            // If the rename fails, work is still set, and finally deletes it.
            if (!work.renameTo(dest)) throw new IOException("can't make " + dest.getName());
            work = null; // so the finally block keeps it
            lastImported = dest;
            StringBuilder msg = new StringBuilder(dest.getName()).append(": ");
            if (imp.files > 0) msg.append(imp.files).append(" game file(s)");
            if (imp.cheats > 0) msg.append(imp.files > 0 ? ", " : "").append(imp.cheats)
                    .append(" cheat file(s)");
            // The ported counts describe the PC archives that were converted. Otherwise, a
            // nativePC path alone is still reported as a PC mod.
            if (ported.changed()) msg.append(" (a PC mod: ").append(ported.archives)
                    .append(" archive(s) made into the Switch's")
                    .append(ported.textures > 0 ? ", " + ported.textures + " texture(s)" : "")
                    .append(ported.halved > 0 ? ", " + ported.halved
                            + " of them at the Switch's half size" : "")
                    .append(ported.sounds > 0 ? ", " + ported.sounds + " sound(s)" : "")
                    .append(")");
            else if (imp.pc) msg.append(" (a PC mod, put on the Switch game's paths)");
            if (imp.pcOnly > 0) msg.append(". Left out: ").append(imp.pcOnly)
                    .append(" PC texture/model file(s) (resource/target/win/), which the"
                            + " Switch game can't read yet");
            if (!ported.skipped.isEmpty()) msg.append(". Left as on PC, may not show right: ")
                    .append(String.join(", ", ported.skipped));
            return msg.toString();
        } finally {
            if (work != null) deleteTree(work);
            if (archive != null) archive.delete();
            if (extracted != null) deleteTree(extracted);
        }
    }

    /** The unpacked files map onto the game paths like if they came out of a zip. */
    private static void addTree(File dir, String rel, Import imp) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) {
            String path = rel.isEmpty() ? k.getName() : rel + "/" + k.getName();
            if (k.isDirectory()) addTree(k, path, imp);
            else try (InputStream fin = Files.newInputStream(k.toPath())) {
                imp.add(path, fin);
            }
        }
    }

    /** Imports a cheat file into a new mod folder, saved under the game's build ID. A file
        named after another build is refused. Returns the name of the folder. */
    static String importCheats(ContentResolver cr, Uri src, File game) throws IOException {
        String buildId = buildId(game);
        if (buildId == null) throw new IOException("can't read the game's build ID");
        String display = displayName(cr, src);
        // A name of exactly 16 hex digits, once ".txt" is dropped, is taken as a build ID and must
        // equal the game's, in any case.
        String raw = display != null ? display.replaceAll("(?i)\\.txt$", "") : "Cheats";
        if (raw.matches("(?i)[0-9a-f]{16}") && !raw.equalsIgnoreCase(buildId))
            throw new IOException("it's for build " + raw.toUpperCase(Locale.ROOT)
                    + ", and this game is " + buildId);
        byte[] bytes;
        try (InputStream in = cr.openInputStream(src)) {
            if (in == null) throw new IOException("can't open it");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
            bytes = b.toByteArray();
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // The whole file is read first; the check only needs one [ anywhere in the text.
        if (!text.contains("[")) throw new IOException("no cheats in it ([name] lines)");
        // A file named by its build ID goes into a folder called Cheats; others keep their name.
        File dest = freeDir(game, raw.matches("(?i)[0-9a-f]{16}") ? "Cheats"
                : folderName(raw, "Cheats"));
        File cheatDir = new File(dest, "cheats");
        Files.createDirectories(cheatDir.toPath());
        Files.write(new File(cheatDir, buildId + ".txt").toPath(), bytes);
        return dest.getName();
    }

    /** The named mod's cheat file for the installed build. */
    static File cheatFile(File game, String modName) {
        String buildId = buildId(game);
        if (buildId == null) return null;
        // Builds the path without checking that it exists, using modName exactly as given, #
        // included if passed.
        return new File(new File(new File(modsDir(game), modName), "cheats"), buildId + ".txt");
    }
}
