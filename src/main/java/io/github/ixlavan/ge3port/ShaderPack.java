/*
 * Reads, validates, merges, imports and exports a binary shader pack kept in the cache folder,
 * together with the pipeline cache files that travel with it. A pack is a 12-byte little-endian
 * header (ASCII "RSPK", version 1, unsigned record count) followed by records. Each record is a
 * 16-byte header with an 8-byte fingerprint at 0, a stage int at 8 and a length at 12, then a
 * fixed CONTROL-sized block, then that many bytes. read checks this layout and prints collects the
 * fingerprints. merge appends only unseen records to the installed pack. install stages the user's
 * file, validates and merges it, and deletes the DONE marker when records were added. export zips
 * the pack with the caches.
 */
package io.github.ixlavan.ge3port;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The shader pack ("RSPK" file): reading, merging, import and export, along
 *  with the pipeline caches that travel with it. */
final class ShaderPack {
    private ShaderPack() {
    }

    /**
     * The installed pack that imports merge into and export sends out.
     */
    static final String NAME = "ge3_shaders.pack";
    /**
     * Marker whose size done reports. It is deleted whenever the pack gains records or is removed.
     */
    static final String DONE = "spirv_warm.done";
    static final String GAME = "ge3_shaders_game.pack";
    /**
     * The only cache names install accepts from a zip and export writes out, matched by exact base
     * name.
     */
    static final String[] CACHES = {"spirv.bin", "pipelines_estado.bin", "pipelines_recientes.bin"};
    /**
     * Size of the fixed block each record carries between its 16-byte header and its variable
     * part: 2048 + 128 = 2176 bytes.
     */
    private static final int CONTROL = 2048 + 128;

    /**
     * Counts filled by read: records, records with stage 5, and the file length in bytes.
     */
    static final class Info {
        int shaders;
        int computes;
        long bytes;
    }

    /** Estructura de un pack, o null si no lo es. */
    static Info read(File pack) {
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            long len = raf.length();
            // Anything shorter than the 12-byte file header is not a pack.
            if (len < 12) {
                return null;
            }
            // Sized 16 for record headers. Only the first 12 bytes are used for the file header.
            byte[] head = new byte[16];
            raf.readFully(head, 0, 12);
            ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // Requires the four ASCII bytes "RSPK" and version 1.
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RSPK")
                    || bb.getInt(4) != 1) {
                return null;
            }
            long n = Integer.toUnsignedLong(bb.getInt(8));
            Info c = new Info();
            long pos = 12;
            for (long i = 0; i < n; i++) {
                // Each record header must fit inside the file before it is read.
                if (pos + 16 > len) {
                    return null;
                }
                raf.seek(pos);
                raf.readFully(head);
                int stage = bb.getInt(8);
                long vlen = Integer.toUnsignedLong(bb.getInt(12));
                // For example, a record at position 12 with length 100 ends at 12 + 16 + 2176 +
                // 100 = 2304, where the next record starts. Bytes after the last record are not
                // checked here.
                pos += 16 + CONTROL + vlen;
                // A stage outside 0..5, or a record running past the end of the file, makes the
                // whole file invalid.
                if (stage < 0 || stage > 5 || pos > len) {
                    return null;
                }
                c.shaders++;
                if (stage == 5) {
                    c.computes++;
                }
            }
            c.bytes = len;
            return c;
        } catch (IOException e) {
            // I/O errors are reported the same way as a bad layout, by returning null.
            return null;
        }
    }

    static Info installed(File cacheDir) {
        File pack = new File(cacheDir, NAME);
        // null when there is no installed pack or it fails read.
        return pack.isFile() ? read(pack) : null;
    }

    static long done(File cacheDir) {
        // A missing file has length 0, so this gives 0. Otherwise it is the marker's size in
        // 8-byte units.
        return new File(cacheDir, DONE).length() / 8;
    }

    /** "N shaders (x.x MB)". */
    static String describe(Info p) {
        // For example, 1,572,864 bytes shows as "1.5 MB", since it divides by 1,048,576.
        return String.format(Locale.ROOT, "%d shaders (%.1f MB)", p.shaders, p.bytes / 1048576.0);
    }

    /**
     * Walks the same record layout as read and collects each record's 8-byte fingerprint. This
     * gives merge the set to test new records against.
     */
    private static Set<Long> prints(File pack) throws IOException {
        Set<Long> s = new HashSet<>();
        try (RandomAccessFile raf = new RandomAccessFile(pack, "r")) {
            byte[] head = new byte[16];
            ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            raf.readFully(head, 0, 12);
            long n = Integer.toUnsignedLong(bb.getInt(8));
            long pos = 12;
            for (long i = 0; i < n; i++) {
                raf.seek(pos);
                raf.readFully(head);
                s.add(bb.getLong(0)); // record fingerprint
                pos += 16 + CONTROL + Integer.toUnsignedLong(bb.getInt(12));
            }
        }
        return s;
    }

    /** Appends to dst the records of src it doesn't have yet. Returns how
     *  many were added. */
    private static int merge(File src, File dst) throws IOException {
        // With no installed pack yet, the source is copied whole and all of its records count as
        // added.
        if (!dst.isFile()) {
            // First pack: a plain copy.
            java.nio.file.Files.copy(src.toPath(), dst.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Info c = read(dst);
            return c == null ? 0 : c.shaders;
        }
        // Fingerprints already in dst. New records are added to this set as they are appended.
        Set<Long> seen = prints(dst);
        try (RandomAccessFile in = new RandomAccessFile(src, "r");
             RandomAccessFile out = new RandomAccessFile(dst, "rw")) {
            byte[] head = new byte[16];
            ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(head, 0, 12);
            long nsrc = Integer.toUnsignedLong(bb.getInt(8));
            byte[] four = new byte[4];
            out.seek(8);
            out.readFully(four);
            long ndst = Integer.toUnsignedLong(
                    ByteBuffer.wrap(four).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
            // Find the end of the last record.
            long wpos = 12;
            // Only each record's length field at offset 12 is read, which is enough to step to the
            // next record.
            for (long i = 0; i < ndst; i++) {
                out.seek(wpos + 12);
                out.readFully(four);
                wpos += 16 + CONTROL + Integer.toUnsignedLong(
                        ByteBuffer.wrap(four).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
            }
            out.setLength(wpos); // drop anything past the last record
            int added = 0;
            long rpos = 12;
            for (long i = 0; i < nsrc; i++) {
                in.seek(rpos);
                in.readFully(head);
                long vlen = Integer.toUnsignedLong(bb.getInt(12));
                // One record's full size: header, fixed block and variable part.
                int size = (int) (16 + CONTROL + vlen);
                // add returns false for a fingerprint already present, including a repeat inside
                // src itself, so each fingerprint is appended at most once.
                if (seen.add(bb.getLong(0))) {
                    byte[] rec = new byte[size];
                    in.seek(rpos);
                    in.readFully(rec);
                    out.seek(wpos);
                    out.write(rec);
                    wpos += size;
                    ndst++;
                    added++;
                }
                rpos += size;
            }
            // Write back the record count.
            byte[] newc = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0, (int) ndst).array();
            out.seek(8);
            out.write(newc);
            return added;
        }
    }

    /** Installs the file the user picked: a bare .pack, or a zip holding a
     *  .pack and/or the pipeline caches. */
    static String install(ContentResolver resolver, Uri src, File cacheDir) throws IOException {
        // Staging file for the incoming pack, so the installed pack is only touched through merge.
        File tmp = new File(cacheDir, NAME + ".import");
        boolean pack = false;
        int caches = 0;
        try (InputStream in = resolver.openInputStream(src)) {
            if (in == null) {
                throw new IOException("can't open the file");
            }
            // Buffered so the first bytes can be peeked with mark and reset, then read again as
            // part of the stream.
            InputStream buffered = new BufferedInputStream(in);
            buffered.mark(4);
            byte[] magic = new byte[4];
            int got = buffered.read(magic);
            buffered.reset();
            // A file starting with the bytes "PK" is read as a zip. Anything else is copied as a
            // bare pack and validated later.
            if (got == 4 && magic[0] == 'P' && magic[1] == 'K') { // zip
                java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(buffered);
                java.util.zip.ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (e.isDirectory()) {
                        continue;
                    }
                    // Only the base name is compared, so folders inside the zip don't matter.
                    String base = new File(e.getName()).getName();
                    if (base.toLowerCase(Locale.ROOT).endsWith(".pack")) {
                        // The copy takes only the current entry. With several .pack entries, each
                        // overwrites the staging file, so the last one is the one merged.
                        java.nio.file.Files.copy(zip, tmp.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        pack = true;
                    } else {
                        for (String s : CACHES) {
                            if (s.equals(base)) {
                                // Each cache entry is read in full into a .import file before it
                                // is moved over the live name. A failed read therefore never
                                // replaces the existing cache.
                                File staged = new File(cacheDir, s + ".import");
                                java.nio.file.Files.copy(zip, staged.toPath(),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                java.nio.file.Files.move(staged.toPath(),
                                        new File(cacheDir, s).toPath(),
                                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                caches++;
                            }
                        }
                    }
                }
            } else {
                java.nio.file.Files.copy(buffered, tmp.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                pack = true;
            }
        }
        int added = 0;
        String msg = "";
        if (pack) {
            // An invalid pack is discarded. It is an error only when the zip also brought no
            // caches; otherwise only the caches are reported.
            if (read(tmp) == null) {
                tmp.delete();
                if (caches == 0) {
                    throw new IOException("not a shader pack (make one with tools/ge3_shader_pack.py)");
                }
            } else {
                added = merge(tmp, new File(cacheDir, NAME));
                tmp.delete();
                if (added > 0) {
                    // New records make the DONE marker stale, so it is deleted.
                    new File(cacheDir, DONE).delete();
                }
                msg = String.format(Locale.ROOT, "%d new shaders in the pack", added);
            }
        }
        if (caches > 0) {
            // A combined result reads, for example, "3 new shaders in the pack, 2 caches
            // replaced".
            msg += (msg.isEmpty() ? "" : ", ") + caches + " caches replaced";
        }
        if (msg.isEmpty()) {
            // Reached only for a zip that held neither a .pack nor a known cache name.
            throw new IOException("nothing for the shader pack in that zip");
        }
        return msg + ". Used from the next start.";
    }

    /** Zips the installed pack together with whichever pipeline caches
     *  exist. */
    static String export(ContentResolver resolver, Uri dst, File cacheDir) throws IOException {
        int files = 0;
        long bytes = 0;
        try (java.io.OutputStream out = resolver.openOutputStream(dst)) {
            if (out == null) {
                throw new IOException("can't write there");
            }
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                    new BufferedOutputStream(out));
            // The pack comes first, followed by the caches in CACHES order.
            String[] wanted = new String[CACHES.length + 1];
            wanted[0] = NAME;
            System.arraycopy(CACHES, 0, wanted, 1, CACHES.length);
            byte[] buf = new byte[64 * 1024];
            for (String name : wanted) {
                File f = new File(cacheDir, name);
                // Missing files are skipped, so the zip holds only what exists.
                if (!f.isFile()) {
                    continue;
                }
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                try (java.io.FileInputStream fin = new java.io.FileInputStream(f)) {
                    for (int n; (n = fin.read(buf)) > 0; ) {
                        zip.write(buf, 0, n);
                    }
                }
                zip.closeEntry();
                files++;
                bytes += f.length();
            }
            // The zip wrapper is never closed itself. finish writes the zip's closing directory
            // and flush pushes the buffered bytes through before the outer try closes out.
            zip.finish();
            zip.flush();
        }
        if (files == 0) {
            throw new IOException("nothing to export yet: play a little first");
        }
        return String.format(Locale.ROOT, "%d files exported (%.1f MB)", files, bytes / 1048576.0);
    }

    /** Removes the pack, the game pack and the .done marker. Returns whether
     *  either pack was deleted. */
    static boolean remove(File cacheDir) {
        new File(cacheDir, DONE).delete();
        // GAME is deleted into a variable first, so the short-circuit on the next line cannot skip
        // it. NAME, as the left operand, is always attempted.
        boolean game = new File(cacheDir, GAME).delete();
        return new File(cacheDir, NAME).delete() || game;
    }
}
