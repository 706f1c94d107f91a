package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class SaveFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupKeepsTen() throws Exception {
        File game = tmp.getRoot();
        Fixtures.write(new File(game, "save/SAVEDATA1/savedata1.bin"), new byte[] {1});
        for (int i = 0; i < 12; i++) SaveFiles.backup(game);
        assertEquals(10, SaveFiles.backups(game).size());
    }
}
