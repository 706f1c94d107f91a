/*
 * Parses gpu.txt into a fixed set of GPU flags, and each flag keeps its default when its line is
 * absent. known turns true only when a vendor line parses, and the vendor queries answer true for
 * an unknown GPU.
 */
package io.github.ixlavan.ge3port;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * GPU facts read from gpu.txt: one "key value" pair per line.
 */
final class GpuInfo {
    final boolean known, bc, eds, vids;   // known=false: no vendor line read
    final int vendor;
    final String name;

    private GpuInfo(boolean known, int vendor, boolean bc, String name,
                    boolean eds, boolean vids) {
        this.known = known; this.vendor = vendor; this.bc = bc;
        this.name = name; this.eds = eds; this.vids = vids;
    }

    static GpuInfo read(File dir) {
        boolean known = false, bc = true, eds = false, vids = false;
        int vendor = 0; String name = "";
        if (dir != null) {
            try {
                for (String ln : Files.readAllLines(new File(dir, "gpu.txt").toPath())) {
                    // Splits at the first space only, so a name keeps its inner spaces; a line
                    // without a value is skipped.
                    String[] kv = ln.trim().split(" ", 2);
                    if (kv.length < 2) continue;
                    switch (kv[0]) {
                        // Integer.decode takes decimal or 0x-prefixed hex. A bad number throws,
                        // which stops parsing but keeps the values read before it.
                        case "vendor": vendor = Integer.decode(kv[1]); known = true; break;
                        // bc defaults to on and only a literal "0" turns it off, while eds and
                        // vids need a literal "1".
                        case "bc":   bc = !kv[1].equals("0"); break;
                        case "name": name = kv[1]; break;
                        case "eds":  eds = kv[1].equals("1"); break;
                        case "vids": vids = kv[1].equals("1"); break;
                        default: break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        return new GpuInfo(known, vendor, bc, name, eds, vids);
    }

    /**
     * With no vendor line, adreno() and mali() are both true.
     */
    boolean adreno() { return !known || vendor == 0x5143; }
    boolean mali()   { return !known || vendor == 0x13B5; }

    /** True when the GPU is unknown or gpu.txt says "bc 0". */
    boolean noBc() { return !known || !bc; }
}
