/*
 * Produces a pack of shader programs from the game's own archives. `wanted` decides whether a
 * build is due by checking the marker file and the archives. `build` then finds the romfs via
 * `romfs`, pairs index and data files via `archives`, and reads each index with `entries`. For
 * every entry it probes the first bytes with `unpack` and `skip`, inflates the whole entry into
 * one reusable direct buffer, and pairs control blocks with code blobs through `find` and `pick`.
 * It drops repeats by the `print` hash and streams records into a temporary file, which is renamed
 * into place only when at least one shader was written.
 */
package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Builds a shader pack from the user's own game files: scans the game's PK archives for
 * shader dumps and writes each distinct program once to ge3_shaders_game.pack.
 */
final class ShaderPackBuilder {
    /**
     * Once this file exists, `wanted` returns false whatever it says, so a failed or cancelled
     * build is not retried automatically.
     */
    static final String MARKER = "shader_pack_built.txt";

    private static final int HEADER = 0x30;
    private static final int CONTROL = 0x880;     // size of a control block
    /**
     * Entries are inflated whole into one buffer, and this caps both the entry size accepted and
     * how far that buffer may grow.
     */
    private static final int MAX_FILE = 96 << 20; // larger entries are skipped
    private static final int CODE_MAGIC = 0x12345678;
    private static final int COMPUTE_MAGIC = 0x12345679;
    private static final int CONTROL_MAGIC = 0x98761234;
    // tried first, before any other index in the package directory
    private static final String[] ARCHIVES = {"archive_patch10", "archive00", "archive01"};

    private ShaderPackBuilder() {}

    /**
     * Because this is an IOException, `build` must catch it before the general IOException
     * handler, or a cancel would be recorded as a failure.
     */
    static final class Cancelled extends IOException {
        Cancelled() { super("cancelled"); }
    }

    /**
     * The `cancelled` check is polled only where progress is reported, so a cancel takes effect at
     * the next report, not immediately.
     */
    interface Progress {
        void at(String note, int pct);
        default boolean cancelled() { return false; }
    }

    // the game's romfs: the romfs= line of rutas.txt if there is one, else romfs/ beside it
    static File romfs(File game) {
        // A missing or unreadable rutas.txt falls through to the romfs/ default. The first romfs=
        // line wins even when it names no directory, and then the result is null with no fallback.
        try {
            for (String line : Files.readAllLines(new File(game, "rutas.txt").toPath(), StandardCharsets.UTF_8))
                if (line.startsWith("romfs=")) {
                    File g = new File(line.substring(6).trim());
                    return g.isDirectory() ? g : null;
                }
        } catch (IOException ignored) {}
        File g = new File(game, "romfs");
        return g.isDirectory() ? g : null;
    }

    static File packageFile(File romfs) {
        return new File(romfs, "resource/target/nx/pack/mount/retail");
    }

    // index and data file pairs: the known archives first, then every other .pkh by name
    static File[][] archives(File romfs) {
        File dir = packageFile(romfs);
        List<File[]> pairs = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The known names go first so they are processed first. The `seen` set below keeps them
        // from being added a second time when the directory listing contains them again.
        List<String> names = new ArrayList<>(Arrays.asList(ARCHIVES));
        String[] listed = dir.list();
        if (listed != null) {
            Arrays.sort(listed);
            for (String s : listed)
                if (s.endsWith(".pkh")) names.add(s.substring(0, s.length() - 4));
        }
        for (String name : names) {
            File pkh = new File(dir, name + ".pkh");
            File pk = new File(dir, name + ".pk");
            // A name is used only when both its .pkh and its .pk exist.
            if (pkh.isFile() && pk.isFile() && seen.add(name)) pairs.add(new File[] {pkh, pk});
        }
        return pairs.toArray(new File[0][]);
    }

    static boolean wanted(File game) {
        if (new File(game, MARKER).exists()) return false;
        File root = romfs(game);
        return root != null && archives(root).length > 0;
    }

    // scans every archive entry big enough to hold a control block, decompresses it and
    // writes each control block with its code blob, deduplicated by a hash of the blob.
    // the marker file records the summary, the failure or the cancel
    static String build(File game, Progress progress) throws IOException {
        File root = romfs(game);
        if (root == null) throw new IOException("the game files (romfs) aren't set yet");
        File[][] pairs = archives(root);
        if (pairs.length == 0)
            throw new IOException("no " + packageFile(root).getPath() + "/archive00.pkh in the game files");
        // The total stored size of every entry, skipped ones included, is the denominator for
        // progress. The max(1) below guards against dividing by zero when all the archives are
        // empty.
        long t0 = System.currentTimeMillis();
        File tmp = new File(game, ShaderPack.GAME + ".build");
        try {
            // Inside the try, so an index that can't be read is recorded as a failure too.
            List<Entry[]> indexes = new ArrayList<>();
            long allStored = 0;
            for (File[] pair : pairs) {
                Entry[] entries = entries(pair[0]);
                indexes.add(entries);
                for (Entry e : entries) allStored += e.stored();
            }
            allStored = Math.max(1, allStored);
            StringBuilder perArchive = new StringBuilder();
            Set<Long> seen = new HashSet<>();
            // One buffer is reused across all entries and grown on demand. Little-endian order
            // makes the absolute getInt reads of control-block fields little-endian.
            ByteBuffer inflated = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
            byte[] raw = new byte[64 * 1024];
            byte[] out = new byte[64 * 1024];
            byte[] controlBlock = new byte[CONTROL];
            Inflater inf = new Inflater();
            int files = 0; // entries read whole
            int dumps = 0; // entries holding control blocks
            int programs = 0;
            int total = 0;
            long done = 0; // stored bytes of all entries so far, skipped ones too, so progress reaches 100
            int lastPct = -1;
            try (RandomAccessFile pack = new RandomAccessFile(tmp, "rw")) {
                // zero count for now, patched at the end
                pack.setLength(0);
                // The layout is RSPK, a little-endian 1 in bytes 4–7, and a record count in bytes
                // 8–11. The count is overwritten once all archives are done.
                pack.write(new byte[] {'R', 'S', 'P', 'K', 1, 0, 0, 0, 0, 0, 0, 0});
                for (int ax = 0; ax < pairs.length; ax++) {
                    String pkh = pairs[ax][0].getName();
                    String label = pkh.substring(0, pkh.length() - 4);
                    Entry[] entries = indexes.get(ax);
                    int before = total;
                    try (RandomAccessFile pkFile = new RandomAccessFile(pairs[ax][1], "r")) {
                        long pkFileLen = pkFile.length();
                        for (int ei = 0; ei < entries.length; ei++) {
                            Entry e = entries[ei];
                            done += e.stored();
                            int pct = (int) (done * 100 / allStored);
                            // Progress is reported whenever the percentage changes and also every
                            // 512 entries, for example at ei 0, 512 and 1024. This keeps cancel
                            // responsive inside long runs of tiny entries.
                            if (pct != lastPct || (ei & 0x1ff) == 0) {
                                if (progress.cancelled()) throw new Cancelled();
                                progress.at(label + ": " + total + " shaders so far", Math.min(99, pct));
                                lastPct = pct;
                            }
                            // too small for a control block and a little more
                            if (e.size < CONTROL + 8) continue;
                            if (e.size > MAX_FILE) continue;
                            // Entries whose stored bytes run past the end of the data file are
                            // skipped rather than read short.
                            if (e.offset + e.stored() > pkFileLen) continue;
                            // The buffer grows to the larger of the entry size and double the
                            // current capacity, capped at MAX_FILE. For example, a 1 MiB buffer
                            // meeting a 3 MiB entry becomes 3 MiB, and meeting a 1.5 MiB entry
                            // becomes 2 MiB.
                            if (inflated.capacity() < e.size)
                                inflated = ByteBuffer.allocateDirect(
                                        (int) Math.min(MAX_FILE, Math.max(e.size, inflated.capacity() * 2L))).order(ByteOrder.LITTLE_ENDIAN);
                            inflated.clear();
                            // This is a cheap 64-byte probe, so media and text entries are
                            // rejected without inflating them whole. `skip` reads the position,
                            // not the limit, because the buffer has not been flipped yet.
                            if (!unpack(pkFile, e, inflated, inf, raw, out, 64)) continue;
                            if (skip(inflated)) continue; // media or text, not a dump
                            inflated.clear();
                            if (!unpack(pkFile, e, inflated, inf, raw, out, (int) e.size)) continue;
                            inflated.flip();
                            files++;
                            int[] controls = find(inflated, CONTROL_MAGIC, null);
                            if (controls.length == 0) continue;
                            // Compute-blob offsets are found first and code-blob offsets are
                            // appended to them. Sorting afterwards gives `pick` one ascending list
                            // for its binary searches.
                            int[] codes = find(inflated, CODE_MAGIC, find(inflated, COMPUTE_MAGIC, null));
                            Arrays.sort(codes);
                            boolean[] used = new boolean[codes.length];
                            int limit = inflated.limit();
                            for (int ci : controls) {
                                // The block's fields are read at offsets up to 0x758 and it is
                                // copied whole, so a block that is cut off by the end of the entry
                                // is ignored.
                                if (ci + (long) CONTROL > limit) continue;
                                int kind = inflated.getInt(ci + 0x714); // shader stage
                                // The larger of the two length fields is used, so the chosen code
                                // blob is sure to hold whichever one `printLength` later picks.
                                long codeLen = Math.max(Integer.toUnsignedLong(inflated.getInt(ci + 0x700)),
                                        Integer.toUnsignedLong(inflated.getInt(ci + 0x704)));
                                if (kind < 0 || kind > 5 || codeLen == 0 || codeLen > 0x110000) continue;
                                int code = pick(codes, used, ci, (int) codeLen, limit);
                                if (code < 0) continue;
                                // This clamps the blob copy to the end of the inflated entry.
                                int codeLimit = (int) Math.min(codeLen, limit - code);
                                programs++;
                                inflated.position(ci);
                                inflated.get(controlBlock);
                                // dedup on a hash of the code blob
                                long hash = print(controlBlock, inflated, code, codeLimit);
                                // A zero hash means no usable fingerprint, so that program is
                                // counted but not written. Duplicates are detected across all
                                // archives, not just within one.
                                if (hash == 0 || !seen.add(hash)) continue;
                                byte[] blob = new byte[codeLimit];
                                inflated.position(code);
                                inflated.get(blob);
                                // Each record is written as an 8-byte hash, a 4-byte stage and a
                                // 4-byte blob length, followed by the CONTROL-byte block and then
                                // the blob.
                                ByteBuffer rec = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                rec.putLong(hash).putInt(kind).putInt(blob.length);
                                pack.write(rec.array());
                                pack.write(controlBlock);
                                pack.write(blob);
                                total++;
                            }
                            dumps++;
                        }
                    }
                    perArchive.append(perArchive.length() > 0 ? ", " : "")
                            .append(String.format(Locale.ROOT, "%s %d", label, total - before));
                }
                pack.seek(8);
                pack.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(total).array());
            } finally { inf.end(); }
            // An empty result throws before the move, so an existing ge3_shaders_game.pack is left
            // untouched. The finally clause then deletes the temporary file.
            if (total == 0) throw new IOException("no shaders found in the game's archives (" + files + " files read)");
            File built = new File(game, ShaderPack.GAME);
            // After this move the temporary file is gone, so the delete in the finally clause does
            // nothing on success.
            Files.move(tmp.toPath(), built.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String summary = String.format(Locale.ROOT,
                    "%d shaders from the game files (%d programs in %d files; new per archive: %s; %.0f MB) in %d s",
                    total, programs, dumps, perArchive, built.length() / 1048576.0, (System.currentTimeMillis() - t0) / 1000);
            writeMarker(game, summary);
            return summary;
        } catch (Cancelled c) {
            writeMarker(game, "skipped (make it in Settings -> Performance -> Shader pack)");
            throw c;
        } catch (IOException | RuntimeException e) {
            writeMarker(game, "failed: " + e.getMessage());
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString(), e);
        } finally { tmp.delete(); }
    }

    private static void writeMarker(File game, String what) {
        try {
            Files.write(new File(game, MARKER).toPath(),
                    (what + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    static final class Entry {
        long offset;
        long size;
        long packed;
        /**
         * A packed size of 0 means the entry is stored uncompressed, so its stored length equals
         * its size.
         */
        long stored() { return packed == 0 ? size : packed; }
    }

    // PKH index, big-endian: magic "PKH\0", entry count, then 24-byte entries whose last
    // 16 bytes are a u64 offset, a u32 size and a u32 packed size
    static Entry[] entries(File pkh) throws IOException {
        byte[] b = Files.readAllBytes(pkh.toPath());
        if (b.length < 8 || b[0] != 'P' || b[1] != 'K' || b[2] != 'H' || b[3] != 0)
            throw new IOException(pkh.getName() + " isn't a PK index this reads");
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN);
        // The count is checked against the file length before any entry is read. For example, n =
        // 10 needs at least 8 + 240 bytes.
        int n = buf.getInt(4);
        if (n < 0 || n * 24L + 8L > b.length)
            throw new IOException(pkh.getName() + " is cut short");
        Entry[] entries = new Entry[n];
        for (int i = 0; i < n; i++) {
            // Entry i starts at byte 8 + 24·i, so its last 16 bytes start at 24·i + 16, which is
            // `base` + 16.
            int base = i * 24;
            Entry e = new Entry();
            e.offset = buf.getLong(base + 16);
            e.size = Integer.toUnsignedLong(buf.getInt(base + 24));
            e.packed = Integer.toUnsignedLong(buf.getInt(base + 28));
            entries[i] = e;
        }
        return entries;
    }

    // reads up to limit bytes of an entry into dst, inflating it when it is packed;
    // false when the entry is short or its data is broken
    private static boolean unpack(RandomAccessFile pk, Entry e, ByteBuffer dst,
                                  Inflater inf, byte[] in, byte[] buf, int limit) throws IOException {
        long left = e.stored();
        pk.seek(e.offset);
        // A packed size equal to the size is treated as stored, so the bytes are copied as they
        // are, up to `limit`.
        if (e.packed == 0 || e.packed == e.size) {
            for (int want = (int) Math.min(limit, left); want > 0; ) {
                int got = pk.read(in, 0, Math.min(in.length, want));
                if (got <= 0) return false;
                dst.put(in, 0, got);
                want -= got;
            }
            return true;
        }
        // One Inflater is shared across entries and must be reset before each one.
        inf.reset();
        try {
            int got = 0;
            while (got < limit && !inf.finished()) {
                if (inf.needsInput()) {
                    if (left <= 0) return false;
                    int r = pk.read(in, 0, (int) Math.min(in.length, left));
                    if (r <= 0) return false;
                    left -= r;
                    inf.setInput(in, 0, r);
                }
                // Never asking for more than `limit` - `got` keeps `dst` from receiving more than
                // `limit` bytes, so the 64-byte probe stays at 64.
                int n = inf.inflate(buf, 0, Math.min(buf.length, limit - got));
                // No output while a dictionary is needed, or while input is wanted with none left,
                // means the stream cannot finish, so the entry counts as broken instead of looping
                // forever.
                if (n == 0 && (inf.needsDictionary() || (inf.needsInput() && left <= 0)))
                    return false;
                dst.put(buf, 0, n);
                got += n;
            }
            return true;
        } catch (DataFormatException bad) {
            return false;
        }
    }

    // true for files that can't hold a shader dump: too short, text or byte-order marks,
    // and known media container magics; only the first bytes are needed to tell
    private static boolean skip(ByteBuffer f) {
        // Position is the count of bytes written. Absolute gets are used so the buffer's state is
        // left as it is.
        if (f.position() < 8) return true;
        int b0 = f.get(0) & 0xff;
        if (b0 == '/' || b0 == '{' || b0 == '[' || b0 == '<' || b0 == ';'
                || b0 == 0xef || b0 == 0xff || b0 == 0xfe)
            return true;
        // ISO-8859-1 maps each byte to one char, so the four bytes compare exactly against the
        // ASCII magics.
        String magic = new String(new byte[] {f.get(0), f.get(1), f.get(2), f.get(3)}, StandardCharsets.ISO_8859_1);
        switch (magic) {
            case "RIFF": case "AFS2": case "CRID": case "@UTF":
            case "BNTX": case "DDS ": case "OTTO": case "FORM":
                return true;
            default:
                return false;
        }
    }

    /**
     * This scans byte by byte for the little-endian encoding of `magic`, overlapping matches
     * included. Hits in `reuse` are kept in front of the new ones.
     */
    static int[] find(ByteBuffer buf, int magic, int[] reuse) {
        int[] hits = reuse != null ? Arrays.copyOf(reuse, Math.max(16, reuse.length * 2)) : new int[1024];
        int count = reuse != null ? reuse.length : 0;
        int limit = buf.limit() - 3;
        byte b0 = (byte) magic, b1 = (byte) (magic >>> 8), b2 = (byte) (magic >>> 16), b3 = (byte) (magic >>> 24);
        for (int i = 0; i < limit; i++)
            if (buf.get(i) == b0 && buf.get(i + 1) == b1 && buf.get(i + 2) == b2 && buf.get(i + 3) == b3) {
                if (count == hits.length) hits = Arrays.copyOf(hits, count * 2);
                hits[count++] = i;
            }
        return Arrays.copyOf(hits, count);
    }

    // take the first still-unused code blob after the control block that fits in the file,
    // else the nearest unused one before it that ends by the control block
    static int pick(int[] codes, boolean[] used, int ci, int codeLen, long limit) {
        // The search for ci + 1 lands on the first code offset strictly after the control block.
        // With codes {100, 3000, 9000}, ci 2000, codeLen 4000 and limit 10000, it starts at 3000,
        // which fits because 7000 ≤ 10000.
        int i = Arrays.binarySearch(codes, ci + 1);
        if (i < 0) i = -i - 1;
        for (; i < codes.length && (used[i] || codes[i] + (long) codeLen > limit); i++) ;
        if (i < codes.length) {
            used[i] = true;
            return codes[i];
        }
        // An exact match at ci is stepped past. Otherwise the insertion point minus one is the
        // last offset below ci. With codes {100, 500} and ci 2000, 500 is tried first and taken if
        // 500 + codeLen ≤ 2000.
        i = Arrays.binarySearch(codes, ci);
        if (i < 0) i = -i - 2;
        else i--;
        // Blobs are marked used, so two control blocks in one entry never share one.
        for (; i >= 0 && (used[i] || codes[i] + codeLen > ci); i--) ;
        if (i >= 0) {
            used[i] = true;
            return codes[i];
        }
        return -1;
    }

    // little-endian u32
    private static int readU32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    // length to fingerprint: the field at 0x704 when the block's section layout is plausible,
    // else the one at 0x700; 0 when that is too large
    static long printLength(byte[] c) {
        long noPad = Integer.toUnsignedLong(readU32(c, 0x704));
        long cmd = Integer.toUnsignedLong(readU32(c, 0x748));
        long vstart = Integer.toUnsignedLong(readU32(c, 0x754));
        long vnum = Integer.toUnsignedLong(readU32(c, 0x758));
        // The 0x704 length is trusted only when the field at 0x714 is zero, the field at 0x748
        // equals HEADER, and the span at 0x754 of length at 0x758 ends within it. For example,
        // 0x30, 0x100 and 0x200 with 0x704 = 0x400 give 0x400.
        if (Integer.toUnsignedLong(readU32(c, 0x714)) == 0 && cmd == HEADER && vstart > cmd
                && vnum != 0 && vstart + vnum <= noPad && noPad <= (1 << 20))
            return noPad;
        // Lengths over 1 MiB return 0, which `print` treats as no fingerprint, even though `build`
        // accepts blobs up to 0x110000.
        long any = Integer.toUnsignedLong(readU32(c, 0x700));
        return any <= 1 << 20 ? any : 0;
    }

    // dedup fingerprint: FNV-1a over the blob's first printLength bytes; 0 when there is no
    // usable length or the blob doesn't hold that many bytes
    static long print(byte[] head, ByteBuffer buf, int code, int codeLimit) {
        long len = printLength(head);
        if (len == 0 || len > codeLimit) return 0;
        long hash = 0xcbf29ce484222325L;
        // These are the standard 64-bit FNV offset basis and prime. Each byte is XORed in before
        // multiplying.
        for (int i = 0; i < len; i++) hash = (hash ^ (buf.get(code + i) & 0xff)) * 0x100000001b3L;
        return hash;
    }
}
