package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Test helper: writes the parts of a game dump that DumpScanner looks for. */
final class Dumps {
    private Dumps() {}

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

    static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }
}
