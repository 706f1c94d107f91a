/*
 * Ports a PC mod's romfs/ to the Switch's, for ModFiles.importZip. The sound part is real: every
 * file whose first four bytes are SBKR, SRQR or RIFF is read whole and, where SoundPort.bank,
 * request or wave gives new bytes, written over. The archive and texture part is a stand-in:
 * making PC archives and textures into the Switch's needs formats that no file here describes,
 * so they are left as they are (archives and textures count 0, halved 0, skipped stays empty).
 */
package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Makes the PC files of a mod into the Switch game's. */
final class ArcPort {
    private ArcPort() {}

    /** What portTree changed: counts, and the names left as on PC. */
    static final class Result {
        int archives, textures, halved, sounds;
        final List<String> skipped = new ArrayList<>();

        boolean changed() { return archives + textures + halved + sounds > 0; }
    }

    /** Ports every file under romfs; a missing folder ports nothing. */
    static Result portTree(File romfs) throws IOException {
        Result r = new Result();
        port(romfs, r);
        return r;
    }

    private static void port(File dir, Result r) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) { port(k, r); continue; }
            byte[] head = new byte[4];
            int n;
            try (InputStream in = Files.newInputStream(k.toPath())) { n = in.readNBytes(head, 0, 4); }
            String magic = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (!magic.equals("SBKR") && !magic.equals("SRQR") && !magic.equals("RIFF")) continue;
            byte[] body = Files.readAllBytes(k.toPath());
            byte[] out = SoundPort.bank(body);
            if (out == null) out = SoundPort.request(body);
            if (out == null) out = SoundPort.wave(body);
            if (out == null) continue;
            Files.write(k.toPath(), out);
            r.sounds++;
        }
    }
}
