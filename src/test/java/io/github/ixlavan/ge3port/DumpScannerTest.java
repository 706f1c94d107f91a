/*
 * Tests DumpScanner on dumps that Fixtures writes into a temporary folder. It checks the command's
 * printed lines, how bad ExeFS folders are rejected and which problem is kept, and that an unknown
 * build is still taken with a note. It also checks how DLC indexes come from folder names, and how
 * rutas.txt is written, loaded back and refused once the dump changes.
 */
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
        // System.out is swapped for a buffer so main's lines can be compared; the finally restores
        // it even if main throws.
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
        // Fixtures.whole makes two DLC folders, so the count is 2, the indexes run 1..2 and none
        // are unknown.
        assertEquals("dlc: 2 (1..2), unknown: 0, ready: true", lines[2]);
    }

    @Test
    public void exefsRejectionsKeepTheFirstProblemUntilAGoodOne() throws Exception {
        File root = tmp.getRoot();
        // Four ExeFS folders, each wrong in one way: another app id, a zeroed main.npdm written
        // over the good one, a zeroed main, and no subsdk0.
        Fixtures.exefs(new File(root, "a other"), 0x0100000000010000L, Game.BUILD_ID, true);
        Fixtures.write(new File(Fixtures.exefs(new File(root, "b nometa"), Game.APP_ID, Game.BUILD_ID, true),
                "main.npdm"), new byte[0x100]);
        Fixtures.write(new File(Fixtures.exefs(new File(root, "c nonso"), Game.APP_ID, Game.BUILD_ID, true),
                "main"), new byte[0x60]);
        Fixtures.exefs(new File(root, "d nosubsdk"), Game.APP_ID, Game.BUILD_ID, false);
        // problems[i] is what a scan of dirs[i] alone reports.
        String[] problems = {
            "The ExeFS in \"a other\" belongs to a different game.",
            "The ExeFS in \"b nometa\" is encrypted or not an extracted ExeFS.",
            "The ExeFS in \"c nonso\" is encrypted or not an extracted ExeFS.",
            "The ExeFS in \"d nosubsdk\" is missing the file subsdk0: copy the whole ExeFS folder."};
        String[] dirs = {"a other", "b nometa", "c nonso", "d nosubsdk"};
        for (int i = 0; i < dirs.length; i++) {
            DumpScanner.Result r = DumpScanner.scan(new File(root, dirs[i]));
            assertNull(r.exefs);
            assertEquals(problems[i], r.exefsProblem);
        }
        // Scanning the root sees all four bad folders, and the problem kept is the one from "a
        // other".
        DumpScanner.Result all = DumpScanner.scan(root);
        assertEquals(problems[0], all.exefsProblem);
        // Once a valid ExeFS exists, its path is taken and the kept problem is cleared.
        Fixtures.exefs(new File(root, "e good"), Game.APP_ID, Game.BUILD_ID, true);
        all = DumpScanner.scan(root);
        assertNull(all.exefsProblem);
        assertEquals(new File(root, "e good").getPath(), all.exefs);
    }

    @Test
    public void unknownBuildIsTakenWithANote() throws Exception {
        // A well-formed ExeFS whose build id is not a known one.
        Fixtures.exefs(tmp.getRoot(), Game.APP_ID, "0011223344556677889900112233445566778899", true);
        DumpScanner.Result r = DumpScanner.scan(tmp.getRoot());
        assertEquals(tmp.getRoot().getPath(), r.exefs);
        assertNull(r.version);
        // The note quotes the first 16 hex digits of the build id.
        assertTrue(r.versionNote, r.versionNote.startsWith("Untested version (build 0011223344556677)"));
    }

    @Test
    public void dlcIndexFromTitleIdOrAocFolder() throws Exception {
        File root = tmp.getRoot();
        Fixtures.dlc(new File(root, "DLC [01001C700873F005]/inner"));
        Fixtures.dlc(new File(root, "aoc/12"));
        Fixtures.dlc(new File(root, "misc"));
        Fixtures.dlc(new File(root, "[01001C700873E000]")); // the game's own id: index 0
        DumpScanner.Result r = DumpScanner.scan(root);
        // Index 5 comes from the bracketed id of the parent folder, even though data.bin lies one
        // level deeper, and index 12 comes from the number of the aoc folder.
        assertEquals(new File(root, "DLC [01001C700873F005]/inner").getPath(), r.dlc.get(5));
        assertEquals(new File(root, "aoc/12").getPath(), r.dlc.get(12));
        assertEquals(2, r.dlc.size());
        // misc and the game's own id give no index, so they are counted as unknown rather than
        // stored.
        assertEquals(2, r.unknownDlc);
    }

    @Test
    public void pathsAreWrittenAndLoadedBackWhileTheDumpHolds() throws Exception {
        File root = tmp.getRoot();
        Fixtures.whole(root);
        DumpScanner.writePaths(root, DumpScanner.scan(root));
        DumpScanner.Result r = DumpScanner.load(root);
        assertEquals(new File(root, "exefs").getPath(), r.exefs);
        assertEquals(new File(root, "romfs").getPath(), r.romfs);
        assertEquals(Game.VERSION, r.version);
        assertEquals(java.util.Set.of(1, 2), r.dlc.keySet());

        File rutas = new File(root, "rutas.txt");
        String text = new String(java.nio.file.Files.readAllBytes(rutas.toPath()), "UTF-8");
        // An extra aoc line pointing at a missing path makes load refuse the whole file.
        Fixtures.write(rutas, (text + "aoc x=/nowhere\n").getBytes("UTF-8"));
        assertNull(DumpScanner.load(root));
        Fixtures.write(rutas, text.getBytes("UTF-8"));
        // With the file restored, deleting subsdk0 from the dump also makes load return null, so
        // the caller scans again.
        new File(root, "exefs/subsdk0").delete();
        assertNull(DumpScanner.load(root));
    }
}
