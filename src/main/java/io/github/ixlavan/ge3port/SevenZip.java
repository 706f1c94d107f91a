/*
 * Unpacks a .7z archive for ModFiles.importZip. is7z tests the six-byte signature; extract hands
 * the archive to commons-compress's SevenZFile (LZMA and LZMA2 through xz) and writes every file
 * entry under the target folder at its path.
 */
package io.github.ixlavan.ge3port;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** .7z archives: the signature test and unpacking into a folder. */
final class SevenZip {
    private SevenZip() {}

    /** '7', 'z', 0xBC, 0xAF, 0x27, 0x1C at the start of the file. */
    static boolean is7z(byte[] h) {
        return h.length >= 6 && h[0] == '7' && h[1] == 'z' && (h[2] & 0xff) == 0xBC
                && (h[3] & 0xff) == 0xAF && h[4] == 0x27 && h[5] == 0x1C;
    }

    static void extract(File archive, File dir) throws IOException {
        try (SevenZFile z = SevenZFile.builder().setFile(archive).get()) {
            for (SevenZArchiveEntry e : z.getEntries()) {
                if (e.isDirectory()) continue;
                String path = e.getName().replace('\\', '/');
                // The same rule as ModFiles.Import.add, checked before anything is written.
                if (path.contains("../")) throw new IOException("the archive has a path that leaves its folder");
                File out = new File(dir, path);
                Files.createDirectories(out.getParentFile().toPath());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
