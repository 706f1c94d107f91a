/*
 * Tests SaveFiles, which manages a game's save folder and its dated backups. The tests cover
 * keeping at most ten backups, mapping the paths of an incoming save onto the SAVEDATA and
 * systemdata folders, and refusing an import with nothing wanted before any backup is made. They
 * also cover restoring a backup that the restore's own pruning deletes, and describing the save in
 * English and Chinese. Runs as plain JUnit, using a temporary folder as the game folder.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupKeepsTen() throws Exception {
        File game = tmp.getRoot();
        Fixtures.write(new File(game, "save/SAVEDATA1/savedata1.bin"), new byte[] {1});
        // Twelve backups of one save leave ten, so older ones are pruned.
        for (int i = 0; i < 12; i++) SaveFiles.backup(game);
        assertEquals(10, SaveFiles.backups(game).size());
    }

    @Test
    public void entriesMapOntoTheSaveFolders() {
        // A path is kept from its SAVEDATA or systemdata folder on. A file outside those keeps
        // only its name, and a file deeper inside SAVEDATA1 is flattened to x.bin.
        assertEquals("SAVEDATA2/data.bin", SaveFiles.savePath("Switch/save/SAVEDATA2/data.bin"));
        assertEquals("systemdata/a", SaveFiles.savePath("x/systemdata/a"));
        assertEquals("abc.bin", SaveFiles.savePath("misc/abc.bin"));
        assertEquals("x.bin", SaveFiles.savePath("SAVEDATA1/sub/x.bin"));
        // An empty name, dot files, text, notes, links, temp files and desktop metadata files are
        // all unwanted.
        for (String junk : new String[] {"", ".hidden", "README.TXT", "notes.md", "link.url", "a.tmp",
                "Desktop.ini", "Thumbs.db"})
            assertFalse(junk, SaveFiles.wanted(junk));
        assertTrue(SaveFiles.wanted("savedata1.bin"));
    }

    @Test
    public void nothingWantedIsRefusedBeforeAnyBackup() throws Exception {
        File game = tmp.getRoot();
        Fixtures.write(new File(game, "save/SAVEDATA1/savedata1.bin"), new byte[] {1});
        SaveFiles.Incoming in = new SaveFiles.Incoming();
        in.offer("x/readme.txt", new byte[1]);
        try {
            SaveFiles.install(game, in);
            throw new AssertionError();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(" save in it"));
        }
        // The refusal comes first, so no backup of the existing save is made.
        assertTrue(SaveFiles.backups(game).isEmpty());
    }

    @Test
    public void restoresABackupThatPruningRemoves() throws Exception {
        File game = tmp.getRoot();
        Fixtures.write(new File(game, "save/SAVEDATA1/savedata1.bin"), new byte[] {9});
        // Ten backups named 2000-01-00 to 2000-01-09 each store their index as the save byte, and
        // backups() lists the oldest last, at index 9.
        for (int i = 0; i < 10; i++)
            Fixtures.write(new File(SaveFiles.backupsDir(game), "2000-01-0" + i + " 00-00-00/SAVEDATA1/savedata1.bin"),
                    new byte[] {(byte) i});
        File oldest = SaveFiles.backups(game).get(9);
        // Restoring first backs up the current save, which makes eleven backups. Pruning back to
        // ten then deletes the oldest, which is the backup being restored.
        String msg = SaveFiles.restore(game, oldest);
        assertTrue(msg, msg.startsWith("Save from 2000-01-00 00-00-00 restored. The one before is backed up as "));
        assertFalse(oldest.exists());
        // The save still holds byte 0, so the backup was read before it was pruned.
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(new File(game, "save/SAVEDATA1/savedata1.bin").toPath()));
        assertEquals(10, SaveFiles.backups(game).size());
    }

    @Test
    public void describeCountsSlotsAndLeavesTmpFilesOut() throws Exception {
        File game = tmp.getRoot();
        assertEquals("No save here yet.", SaveFiles.describe(game, false));
        assertEquals("还没有存档。", SaveFiles.describe(game, true));
        long when = 1_700_000_000_000L;
        // Out of these five files, describe counts two slots, and tree lists four, leaving out
        // only the .tmp file.
        for (String f : new String[] {"SAVEDATA1/savedata1.bin", "savedata2/SAVEDATA2.BIN",
                "SAVEDATA3/deep/savedata3.bin", "SYSTEMDATA/system.bin", "SAVEDATA4/savedata4.bin.tmp"})
            Fixtures.write(new File(game, "save/" + f), new byte[1]).setLastModified(when);
        // Formats the time with the same pattern and Locale.ROOT in the default time zone,
        // matching the text that describe produces.
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(when));
        assertEquals("Save: 2 slot(s), last written " + at + ".", SaveFiles.describe(game, false));
        assertEquals("共有 2 个存档栏位，上次写入于 " + at + "。", SaveFiles.describe(game, true));
        assertEquals(4, SaveFiles.tree(SaveFiles.saveDir(game)).size());
    }
}
