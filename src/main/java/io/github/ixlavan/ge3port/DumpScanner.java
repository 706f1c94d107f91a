/*
 * Walks a folder tree depth-first, looking for an extracted ExeFS, a RomFS and DLC folders, and
 * fills one Result as it goes. scan() runs visit() over the tree, which tests each folder for an
 * ExeFS (main plus main.npdm), the RomFS marker or the DLC marker. Once the walk ends, checkPair()
 * compares the RomFS against the ExeFS build. The first usable ExeFS and RomFS win, and a rejected
 * candidate leaves a problem message that a later accepted one clears. writePaths() and load()
 * keep the findings in rutas.txt, so a later launch can reuse them after rechecking the files on
 * disk.
 */
package io.github.ixlavan.ge3port;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the extracted ExeFS, the RomFS and the DLC folders inside any folder
 * tree, wherever the user put them.
 */
final class DumpScanner {

    /**
     * Spanish messages are used only when the JVM default locale language is "es". tr() then
     * returns its first argument, and the English one otherwise; the choice is fixed when the
     * class loads.
     */
    private static final boolean ES = Locale.getDefault().getLanguage().equals("es");
    static String tr(String es, String en) { return ES ? es : en; }

    // A title id ("01" + 16 hex digits in all) inside a folder name; the DLC
    // folders below it are indexed by it.
    private static final Pattern TITLE_ID =
        Pattern.compile("(?i)(?<![0-9a-f])(01[0-9a-f]{14})(?![0-9a-f])");

    /**
     * Depth counts folders below the start folder, which is depth 0. MAX_DIRS caps the folders
     * entered over the whole scan, so a scan of a huge tree stops after that many and keeps
     * whatever it found so far.
     */
    private static final int MAX_DEPTH = 8;
    private static final int MAX_DIRS = 50_000;

    /**
     * Holds the findings of one scan and is also rebuilt by load(); every visit() call of a scan
     * fills the same object.
     */
    static final class Result {
        String exefs, romfs;       // directories
        String exefsProblem;       // why the ExeFS found will not do, or null
        String version;            // version name when the build is known,
                                   // else null
        String versionNote;        // note when the version is untested; else null
        String metadataSize;       // the RomFS version file's size when this
                                   // game knows it, else null
        String romfsProblem;       // why the RomFS found will not do, or null
        /**
         * A TreeMap keeps the DLC indexes sorted, so writePaths() writes them in ascending order
         * and main() can print the first and last key.
         */
        final TreeMap<Integer, String> dlc = new TreeMap<>();  // index -> AOC
                                                   // directory
        int unknownDlc;            // DLC folders whose index could not be found
        /**
         * Only the ExeFS and the RomFS are required; DLC is optional.
         */
        boolean ready() { return exefs != null && romfs != null; }
    }

    static Result scan(File start) {
        DumpScanner s = new DumpScanner();
        // The start folder is depth 0, and -1 means no title id has been seen yet. checkPair()
        // must run after the whole walk, because the ExeFS that sets metadataSize may be found
        // after the RomFS.
        s.visit(start, 0, -1);
        s.checkPair();
        return s.result;
    }

    // Drops a RomFS whose version file size does not match the ExeFS build.
    private void checkPair() {
        // There is nothing to compare unless both folders were found, the accepted build carries a
        // size and the game names a version file. With Game.VERSION_FILE null, as in Game, this
        // always returns here.
        if (result.exefs == null || result.romfs == null ||
            result.metadataSize == null || Game.VERSION_FILE == null) {
            return;
        }
        File rf = new File(result.romfs, Game.VERSION_FILE);
        // metadataSize is the expected byte count as decimal text, taken from the third column of
        // KNOWN_BUILDS. File.length() is 0 for a missing file, so a missing version file also
        // counts as a mismatch.
        if (rf.length() != Long.parseLong(result.metadataSize)) {
            result.romfsProblem = tr(
                "La RomFS es de otra versión que el ExeFS (" + result.version +
                "): extrae las dos de la misma copia, con la misma actualización instalada.",
                "The RomFS is from a different version than the ExeFS (" + result.version +
                "): extract both from the same copy, with the same update installed.");
            // Clearing romfs makes ready() false, so the caller sees romfsProblem instead of a
            // mismatched pair.
            result.romfs = null;
        }
    }

    // A marker with a '/' names a file below a child folder; without one,
    // * and ? wildcards are matched against the children of the folder.
    private static boolean has(File dir, Set<String> names, String child) {
        // A null marker never matches.
        if (child == null) return false;
        int slash = child.indexOf('/');
        if (slash >= 0) {
            // For a marker such as "romfs/x.bin", the first segment must be a listed child and the
            // full path must be a regular file. Wildcards are not expanded in this form.
            return names.contains(child.substring(0, slash)) && new File(dir, child).isFile();
        }
        // A plain name is an exact, case-sensitive set lookup.
        if (child.indexOf('?') < 0 && child.indexOf('*') < 0) return names.contains(child);
        Pattern p = globPattern(child);
        for (String name : names) {
            if (p.matcher(name).matches()) return true;
        }
        return false;
    }

    /** A case-sensitive * and ? pattern for one path segment. */
    static Pattern globPattern(String glob) {
        // Every literal character is quoted, so dots in a marker match only dots, and matches()
        // must cover the whole name. For example "data*.bin" matches "data.bin" and "data_01.bin"
        // but not "Data.bin".
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            re.append(c == '?' ? "." : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString());
    }

    /**
     * Counts the folders entered across the whole scan and is checked against MAX_DIRS.
     */
    private int visited;
    private final Result result = new Result();

    private void visit(File dir, int depth, long titleId) {
        // Because of the short-circuit, folders rejected for depth do not count toward MAX_DIRS.
        if (depth > MAX_DEPTH || ++visited > MAX_DIRS) return;
        String[] entries = dir.list();
        // list() gives null for a folder that cannot be read, and such a folder is skipped
        // silently.
        if (entries == null) return;
        Matcher m = TITLE_ID.matcher(dir.getName());
        // A title id in this folder's name replaces the inherited one, so a DLC folder takes the
        // id of its nearest named ancestor. For example, a folder "GE3 [01001C700873F001]" passes
        // 0x01001C700873F001 down to everything below it; the leading "01" keeps the value
        // positive in a long.
        if (m.find()) titleId = Long.parseLong(m.group(1), 16);
        Set<String> names = new HashSet<>(Arrays.asList(entries));
        // The ExeFS test does not end the visit, so the same folder can still be checked as a
        // RomFS or DLC folder, or walked into.
        if (names.contains("main") && names.contains("main.npdm")) checkExefs(dir);
        // A RomFS or DLC folder is a leaf: nothing inside it is visited, so its contents never
        // count toward MAX_DIRS. When a folder holds both markers, the RomFS marker wins.
        if (has(dir, names, Game.ROMFS_MARKER)) { checkRomfs(dir, names); return; }
        // "data.bin" marks an AOC DLC directory: register it, do not recurse.
        if (has(dir, names, Game.DLC_MARKER)) { addDlc(dir, titleId); return; }
        // Sorting makes the walk order, and so which ExeFS, RomFS or DLC folder counts as first,
        // independent of the order list() returns.
        Arrays.sort(entries);
        for (String e : entries) {
            File child = new File(dir, e);
            // Hidden, dot-prefixed entries are skipped.
            if (!e.startsWith(".") && child.isDirectory()) visit(child, depth + 1, titleId);
        }
    }

    /** The first EXEFS_EXTRA file that is absent from an ExeFS folder, or
     *  null when none is missing. */
    static String missingExefsFile(File exefsDir) {
        // Reports the first absent file in EXEFS_EXTRA order.
        if (Game.EXEFS_EXTRA == null) return null;
        for (String f : Game.EXEFS_EXTRA) {
            if (!new File(exefsDir, f).isFile()) return f;
        }
        return null;
    }

    // Takes the first ExeFS of this game; until then keeps why the first
    // rejected one would not do.
    private void checkExefs(File dir) {
        // Once an ExeFS is accepted, later candidates are ignored entirely.
        if (result.exefs != null) return;
        File np = new File(dir, "main.npdm");
        File mf = new File(dir, "main");
        // At most 0x10000 bytes of main.npdm are read, and the ACI0 section must fall inside what
        // was read. From main only 0x60 bytes are needed, covering its magic and the Build ID at
        // 0x40..0x53.
        byte[] npdm = read(np, 0x10000);
        byte[] h = read(mf, 0x60);
        // A file too short for the offsets read below is skipped without recording a problem.
        if (npdm == null || h == null || npdm.length < 0x80 || h.length < 0x60) return;
        // Only the first rejection's message is kept, so a problem from a later folder never
        // overwrites it.
        if (!magic(npdm, 0, "META")) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr(
                    "El ExeFS de \"" + dir.getName() + "\" está cifrado o no es un ExeFS extraído.",
                    "The ExeFS in \"" + dir.getName() + "\" is encrypted or not an extracted ExeFS.");
            return;
        }
        if (!magic(h, 0, "NSO0")) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr(
                    "El ExeFS de \"" + dir.getName() + "\" está cifrado o no es un ExeFS extraído.",
                    "The ExeFS in \"" + dir.getName() + "\" is encrypted or not an extracted ExeFS.");
            return;
        }
        String missing = missingExefsFile(dir);
        if (missing != null) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr(
                    "Al ExeFS de \"" + dir.getName() + "\" le falta el archivo " + missing +
                    ": copia la carpeta del ExeFS entera.",
                    "The ExeFS in \"" + dir.getName() + "\" is missing the file " + missing +
                    ": copy the whole ExeFS folder.");
            return;
        }
        // At 0x70 sits the little-endian 32-bit offset of the ACI0 section. A value with the top
        // bit set turns negative after the int cast and fails aci < 0. The bound aci + 0x18 covers
        // the 8-byte program id read at aci + 0x10. A folder without ACI0 is skipped with no
        // message.
        int aci = (int) le(npdm, 0x70, 4);
        if (aci < 0 || aci + 0x18 > npdm.length || !magic(npdm, aci, "ACI0")) return;
        StringBuilder bid = new StringBuilder();
        // The 20 Build ID bytes become 40 lowercase hex digits, the form stored in KNOWN_BUILDS.
        for (int i = 0x40; i < 0x54; i++) bid.append(String.format("%02x", h[i] & 0xff));
        long appid = le(npdm, aci + 0x10, 8);
        // An npdm whose ACI0 program id equals APP_ID (0x01001C700873E000) passes this test.
        if (appid != Game.APP_ID) {
            if (result.exefsProblem == null)
                result.exefsProblem = tr(
                    "El ExeFS de \"" + dir.getName() + "\" es de otro juego.",
                    "The ExeFS in \"" + dir.getName() + "\" belongs to a different game.");
            return;
        }
        String[] known = null;
        // If two rows matched, the last one would win.
        for (String[] b : Game.KNOWN_BUILDS) if (bid.toString().equals(b[0])) known = b;
        result.exefs = dir.getPath();
        // Clears any earlier rejection, so an accepted ExeFS reports no problem.
        result.exefsProblem = null;
        if (known != null) {
            result.version = known[1];
            // A row with no third column, or a null one, leaves metadataSize null, and checkPair()
            // then skips its check.
            result.metadataSize = known.length > 2 ? known[2] : null;
        } else {
            // Unknown build: accepted, with a note saying it is untested.
            result.versionNote = tr(
                "Versión no probada (build " + bid.substring(0, 16) +
                "): debería funcionar; probado con la " + Game.VERSION +
                ". Si algo falla, dilo indicando tu versión.",
                "Untested version (build " + bid.substring(0, 16) +
                "): it should work; tested with " + Game.VERSION +
                ". If something breaks, report it with your version.");
        }
    }

    private void checkRomfs(File dir, Set<String> names) {
        // The first accepted RomFS is kept. Unlike the ExeFS case, each later rejection overwrites
        // romfsProblem.
        if (result.romfs != null) return;
        String marker = Game.UPDATE_MARKER;
        // With UPDATE_MARKER null, every RomFS found is accepted.
        if (marker != null && !has(dir, names, marker)) {
            result.romfsProblem = tr(
                "La RomFS no trae la actualización: vuelve a extraerla con la actualización aplicada.",
                "The RomFS does not include the update: extract it again with the update applied.");
            return;
        }
        result.romfs = dir.getPath();
        result.romfsProblem = null;
    }

    // Index from the title id's offset past the game's DLC id base, or else
    // from the name of a numbered folder inside a folder named "aoc".
    private void addDlc(File dir, long titleId) {
        long idx = -1;
        // DLC title ids are counted from APP_ID + 0x1000. For example, 0x01001C700873F005 −
        // 0x01001C700873F000 = 5.
        if (titleId >= 0) idx = titleId - (Game.APP_ID + 0x1000);
        File base = dir.getParentFile();
        // The fallback is used only when the title id gave no index in 1..0xFFF; a folder such as
        // aoc/12 gives 12.
        if ((idx <= 0 || idx >= 0x1000) && base != null && base.getName().equals("aoc")) {
            try { idx = Integer.parseInt(dir.getName()); } catch (NumberFormatException ignored) {}
        }
        // An index outside 1..0xFFF is counted as unknown and not stored.
        if (idx <= 0 || idx >= 0x1000) { result.unknownDlc++; return; }
        // putIfAbsent keeps the first folder found for each index, which in the sorted walk is the
        // alphabetically earliest.
        result.dlc.putIfAbsent((int) idx, dir.getPath());
    }

    // --- rutas.txt: where the scanner's findings live between launches -------
    //
    //   # Written by the app's start screen: where each part of the game files is.
    //   exefs=<dir>, romfs=<dir>, then "aoc <n>=<dir>" per DLC.

    /** Persists the findings: write a temp file, rename over. Throws when the
     * rename fails. */
    static void writePaths(File folder, Result r) throws IOException {
        // Writing to a temp file first means a write that throws leaves the previous rutas.txt as
        // it was.
        File tmp = new File(folder, "rutas.txt.tmp");
        try (FileWriter w = new FileWriter(tmp)) {
            w.write("# Written by the app's start screen: where each part of the game files is.\n");
            w.write("exefs=" + r.exefs + "\n");
            w.write("romfs=" + r.romfs + "\n");
            for (Map.Entry<Integer, String> e : r.dlc.entrySet()) {
                w.write("aoc " + e.getKey() + "=" + e.getValue() + "\n");
            }
        }
        if (!tmp.renameTo(new File(folder, "rutas.txt")))
            throw new IOException("cannot write rutas.txt in " + folder);
    }

    /** Reads and validates rutas.txt: null when unreadable, with a bad aoc
     * number, or pointing at a dump that is not complete on disk anymore. */
    static Result load(File folder) {
        Result r = new Result();
        // A missing file throws IOException, so load() returns null when no rutas.txt exists.
        try (BufferedReader br = new BufferedReader(new FileReader(new File(folder, "rutas.txt")))) {
            String line;
            while ((line = br.readLine()) != null) {
                int eq = line.indexOf('=');
                // Comments and lines without '=' are skipped. The value is everything after the
                // first '=', so a path may contain '='. Other keys are ignored, and a non-numeric
                // "aoc" key throws NumberFormatException, which makes load() return null.
                if (line.startsWith("#") || eq < 0) continue;
                String key = line.substring(0, eq), val = line.substring(eq + 1);
                if (key.equals("exefs")) r.exefs = val;
                else if (key.equals("romfs")) r.romfs = val;
                else if (key.startsWith("aoc "))
                    r.dlc.put(Integer.parseInt(key.substring(4)), val);
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        // The RomFS is rechecked with the marker the scan relied on: the update marker when the
        // game has one, else the RomFS marker, tested here with a plain exists().
        String marker = Game.UPDATE_MARKER != null ? Game.UPDATE_MARKER : Game.ROMFS_MARKER;
        // Any missing piece returns null, as if no rutas.txt existed. The DLC paths are not
        // rechecked.
        if (!r.ready() || !new File(r.exefs, "main").isFile() ||
            !new File(r.romfs, marker).exists() ||
            missingExefsFile(new File(r.exefs)) != null) return null;
        // Work the version out again from the ExeFS itself.
        byte[] h = read(new File(r.exefs, "main"), 0x60);
        // version and versionNote are worked out again from main. metadataSize stays null, so no
        // pair check follows a load.
        if (h != null && h.length >= 0x60) {
            StringBuilder bid = new StringBuilder();
            for (int i = 0x40; i < 0x54; i++) bid.append(String.format("%02x", h[i] & 0xff));
            for (String[] b : Game.KNOWN_BUILDS) if (bid.toString().equals(b[0])) r.version = b[1];
            if (r.version == null) r.versionNote = tr(
                "Versión no probada (build " + bid.substring(0, 16) +
                "): debería funcionar; probado con la " + Game.VERSION +
                ". Si algo falla, dilo indicando tu versión.",
                "Untested version (build " + bid.substring(0, 16) +
                "): it should work; tested with " + Game.VERSION +
                ". If something breaks, report it with your version.");
        }
        return r;
    }

    private static byte[] read(File f, int max) {
        try (InputStream in = new FileInputStream(f)) {
            // A shorter file gives a shorter array, so callers check the length. Reading stops
            // when the buffer is full or read() returns -1. Any IOException, a missing file
            // included, gives null.
            byte[] buf = new byte[max];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return Arrays.copyOf(buf, n);
        } catch (IOException e) { return null; }
    }

    private static boolean magic(byte[] b, int off, String m) {
        // The caller must make sure that off + 4 <= b.length. Each byte is compared with a char,
        // so m must be ASCII.
        for (int i = 0; i < 4; i++) if (b[off + i] != m.charAt(i)) return false;
        return true;
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        // Little-endian: the bytes 78 56 34 12 at off with n = 4 give 0x12345678, and n = 8 fills
        // a whole long.
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xff);
        return v;
    }

    // Desktop smoke test: java DumpScanner <dir>.
    public static void main(String[] args) {
        // Takes the folder to scan as the first argument.
        Result r = scan(new File(args[0]));
        System.out.println("exefs: " + r.exefs +
            (r.exefsProblem != null ? " — " + r.exefsProblem : "") +
            " versión: " + (r.version != null ? r.version : "no probada") +
            (r.versionNote != null ? " — " + r.versionNote : ""));
        System.out.println("romfs: " + r.romfs +
            (r.romfsProblem != null ? " — " + r.romfsProblem : ""));
        System.out.println("dlc: " + r.dlc.size() +
            (r.dlc.isEmpty() ? "" : " (" + r.dlc.firstKey() + ".." + r.dlc.lastKey() + ")") +
            ", unknown: " + r.unknownDlc + ", ready: " + r.ready());
    }
}
