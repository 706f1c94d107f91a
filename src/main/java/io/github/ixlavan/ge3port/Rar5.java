/*
 * Unpacks a .rar archive (RAR5 included) for ModFiles.importZip by handing it to junrar. A
 * failure inside junrar becomes a RarException with a message the user can read.
 */
package io.github.ixlavan.ge3port;

import com.github.junrar.Junrar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** .rar archives: unpacking into a folder. */
final class Rar5 {
    private Rar5() {}

    static final class RarException extends Exception {
        RarException(String message) { super(message); }
    }

    static void extract(File archive, File dir) throws IOException, RarException {
        try {
            Files.createDirectories(dir.toPath());
            Junrar.extract(archive, dir);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException("can't unpack the .rar ("
                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()) + ")");
        }
    }
}
