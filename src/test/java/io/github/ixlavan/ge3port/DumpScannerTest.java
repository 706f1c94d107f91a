package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

public class DumpScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandPrintsWhatTheScanFound() throws Exception {
        File start = tmp.getRoot();
        Fixtures.whole(start);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DumpScanner.main(new String[] {start.getPath()});
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals(3, lines.length);
        assertEquals("exefs: " + new File(start, "exefs") + " versión: " + Game.VERSION, lines[0]);
        assertEquals("romfs: " + new File(start, "romfs"), lines[1]);
        assertEquals("dlc: 2 (1..2), unknown: 0, ready: true", lines[2]);
    }
}
