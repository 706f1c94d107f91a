package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Test helper: writes game dumps, shader packs and PK archives. */
final class Fixtures {
    private Fixtures() {}

    /** An ExeFS in dir: main (NSO0, the build id at 0x40) and main.npdm (META, ACI0 with appId). */
    static File exefs(File dir, long appId, String buildHex, boolean subsdk) throws IOException {
        dir.mkdirs();
        ByteBuffer main = ByteBuffer.allocate(0x60);
        main.put("NSO0".getBytes());
        for (int i = 0; i < 20; i++)
            main.put(0x40 + i, (byte) Integer.parseInt(buildHex.substring(2 * i, 2 * i + 2), 16));
        Files.write(new File(dir, "main").toPath(), main.array());
        ByteBuffer npdm = ByteBuffer.allocate(0x100).order(ByteOrder.LITTLE_ENDIAN);
        npdm.put("META".getBytes()).putInt(0x70, 0x80).put(0x80, (byte) 'A').put(0x81, (byte) 'C')
                .put(0x82, (byte) 'I').put(0x83, (byte) '0').putLong(0x90, appId);
        Files.write(new File(dir, "main.npdm").toPath(), npdm.array());
        if (subsdk) Files.write(new File(dir, "subsdk0").toPath(), new byte[1]);
        return dir;
    }

    /** A folder that holds resource/. */
    static File romfs(File dir) {
        new File(dir, "resource").mkdirs();
        return dir;
    }

    /** A DLC folder: data.bin inside dir. */
    static File dlc(File dir) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, "data.bin").toPath(), new byte[1]);
        return dir;
    }

    /** A whole dump of the known build with two DLC under start. */
    static void whole(File start) throws IOException {
        exefs(new File(start, "exefs"), Game.APP_ID, Game.BUILD_ID, true);
        romfs(new File(start, "romfs"));
        dlc(new File(start, "DLC [01001C700873F001]"));
        dlc(new File(start, "DLC [01001C700873F002]"));
    }

    /** A zip of the given entries: a name, then its bytes, and so on. */
    static byte[] zip(Object... nameThenBytes) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(out)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry((String) nameThenBytes[i]));
                z.write((byte[]) nameThenBytes[i + 1]);
            }
        }
        return out.toByteArray();
    }

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** An RSPK pack with one record of the given stage and no variable part per fingerprint. */
    static byte[] pack(int stage, long... prints) {
        ByteBuffer b = ByteBuffer.allocate(12 + prints.length * (16 + 2176)).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RSPK".getBytes()).putInt(1).putInt(prints.length);
        for (int i = 0; i < prints.length; i++)
            b.putLong(12 + i * (16 + 2176), prints[i]).putInt(12 + i * (16 + 2176) + 8, stage);
        return b.array();
    }

    /** An archive entry holding one control block of the stage and, after it, a code blob of len
     *  bytes (its magic, then fill). */
    static byte[] shaderEntry(int stage, int len, int fill) {
        ByteBuffer b = ByteBuffer.allocate(0x880 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x98761234).putInt(0x700, len).putInt(0x704, len).putInt(0x714, stage);
        b.putInt(0x880, 0x12345678);
        for (int i = 0x884; i < b.capacity(); i++) b.put(i, (byte) fill);
        return b.array();
    }

    /** name.pkh and name.pk in the romfs's package folder, each entry zlib-packed. */
    static void archive(File romfs, String name, byte[]... entries) throws IOException {
        File dir = ShaderPackBuilder.packageFile(romfs);
        dir.mkdirs();
        java.io.ByteArrayOutputStream pk = new java.io.ByteArrayOutputStream();
        ByteBuffer pkh = ByteBuffer.allocate(8 + 24 * entries.length);
        pkh.put("PKH\0".getBytes()).putInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            java.util.zip.Deflater d = new java.util.zip.Deflater();
            d.setInput(entries[i]);
            d.finish();
            byte[] buf = new byte[entries[i].length + 64];
            int n = d.deflate(buf);
            d.end();
            pkh.putLong(16 + 24 * i, pk.size()).putInt(24 + 24 * i, entries[i].length).putInt(28 + 24 * i, n);
            pk.write(buf, 0, n);
        }
        Files.write(new File(dir, name + ".pkh").toPath(), pkh.array());
        Files.write(new File(dir, name + ".pk").toPath(), pk.toByteArray());
    }
}
