package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final byte[] CHEATS = "[Infinite HP]\n04000000 00000000 00000001\n".getBytes(StandardCharsets.UTF_8);

    static String importZip(File archive, File game) throws IOException {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return ModFiles.importZip(cr, Uri.fromFile(archive), game);
    }

    private void assertLanded(File game, String summary) throws IOException {
        File mod = new File(ModFiles.modsDir(game), "Mod");
        assertEquals("Mod: 1 game file(s), 1 cheat file(s)", summary);
        assertArrayEquals("arcdata".getBytes(), Files.readAllBytes(new File(mod, "romfs/data/a.arc").toPath()));
        assertArrayEquals(CHEATS, Files.readAllBytes(new File(mod, "cheats/C0F144F5139F542E.txt").toPath()));
        assertEquals(1, ModFiles.list(game).size());
    }

    @Test
    public void importsZip() throws Exception {
        File game = tmp.newFolder("game");
        File z = Fixtures.write(tmp.newFile("m.zip"), Fixtures.zip("Zip Mod/romfs/data/a.arc", "arcdata".getBytes(),
                "Zip Mod/cheats/C0F144F5139F542E.txt", CHEATS));
        assertLanded(game, importZip(z, game));
    }

    @Test
    public void importsRar5() throws Exception {
        File game = tmp.newFolder("game");
        File rar = tmp.newFile("m.rar");
        try (InputStream in = getClass().getResourceAsStream("/mod.rar")) {
            Files.copy(in, rar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        assertLanded(game, importZip(rar, game));
    }

    @Test
    public void imports7z() throws Exception {
        File game = tmp.newFolder("game");
        File f = tmp.newFile("m.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(f)) {
            for (Object[] e : new Object[][] {{"7z Mod/romfs/data/a.arc", "arcdata".getBytes()},
                    {"7z Mod/cheats/C0F144F5139F542E.txt", CHEATS}}) {
                SevenZArchiveEntry en = new SevenZArchiveEntry();
                en.setName((String) e[0]);
                out.putArchiveEntry(en);
                out.write((byte[]) e[1]);
                out.closeArchiveEntry();
            }
        }
        assertLanded(game, importZip(f, game));
    }

    @Test
    public void portsThePcModsSoundBank() throws Exception {
        File game = tmp.newFolder("game");
        ByteBuffer bank = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        bank.put("SBKR".getBytes()).putInt(8, SoundPort.WAVE_PC);
        File z = Fixtures.write(tmp.newFile("pc.zip"), Fixtures.zip("PC/nativePC/sound/a.sbkr", bank.array()));
        String summary = importZip(z, game);
        assertTrue(summary, summary.contains("1 sound(s)"));
        File out = new File(ModFiles.modsDir(game), "Mod/romfs/" + ModFiles.NATIVE + "/sound/a.sbkr");
        assertEquals(SoundPort.WAVE_NX, ByteBuffer.wrap(Files.readAllBytes(out.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).getInt(8));
    }
}
