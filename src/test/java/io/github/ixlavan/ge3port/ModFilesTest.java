/*
 * Checks, under Robolectric, how ModFiles brings mods and cheats into a game folder. Zip, RAR5 and
 * 7z archives are read through a ContentResolver Uri. Their entries are mapped onto the game's
 * paths inside a new folder under ModFiles.modsDir, and a one-line summary is returned. A refused
 * import must throw an IOException carrying the user-facing message and must leave modsDir empty.
 * Cheat files are served by a test content provider and checked against the game's build, and the
 * listing helpers read cheat files, names and headers back out of an installed mod.
 */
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
import org.robolectric.Robolectric;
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
    /**
     * Each test gets a fresh temporary root, so modsDir starts empty, which the count and
     * emptiness asserts rely on.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One cheat: a [name] header line followed by one code line, the shape the cheat checks below
     * accept.
     */
    static final byte[] CHEATS = "[Infinite HP]\n04000000 00000000 00000001\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Goes through the application's ContentResolver with a file Uri, so importZip reads the
     * archive as a stream from the Uri, not by path.
     */
    static String importZip(File archive, File game) throws IOException {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return ModFiles.importZip(cr, Uri.fromFile(archive), game);
    }

    /**
     * Shared by the three format tests: their archives put the same two files under differently
     * named top folders, yet each lands in a mod named Mod.
     */
    private void assertLanded(File game, String summary) throws IOException {
        File mod = new File(ModFiles.modsDir(game), "Mod");
        assertEquals("Mod: 1 game file(s), 1 cheat file(s)", summary);
        assertArrayEquals("arcdata".getBytes(), Files.readAllBytes(new File(mod, "romfs/data/a.arc").toPath()));
        assertArrayEquals(CHEATS, Files.readAllBytes(new File(mod, "cheats/C0F144F5139F542E.txt").toPath()));
        // Exactly one mod is listed, so the import created no second folder.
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
        // The RAR5 archive comes from the test resources, unlike the zip and 7z archives, which
        // are built in code.
        try (InputStream in = getClass().getResourceAsStream("/mod.rar")) {
            Files.copy(in, rar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        assertLanded(game, importZip(rar, game));
    }

    @Test
    public void imports7z() throws Exception {
        File game = tmp.newFolder("game");
        File f = tmp.newFile("m.7z");
        // Each 7z entry is put, written and closed before the next one, the order SevenZOutputFile
        // expects.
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
        // Builds a 16-byte little-endian bank: the SBKR tag in bytes 0 to 3 and the PC wave value
        // as an int at offset 8, with the rest left zero.
        ByteBuffer bank = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        bank.put("SBKR".getBytes()).putInt(8, SoundPort.WAVE_PC);
        File z = Fixtures.write(tmp.newFile("pc.zip"), Fixtures.zip("PC/nativePC/sound/a.sbkr", bank.array()));
        String summary = importZip(z, game);
        assertTrue(summary, summary.contains("1 sound(s)"));
        // The nativePC folder is placed under romfs at ModFiles.NATIVE, and the bank keeps its
        // name.
        File out = new File(ModFiles.modsDir(game), "Mod/romfs/" + ModFiles.NATIVE + "/sound/a.sbkr");
        // Only the int at offset 8 is checked: the import has swapped WAVE_PC for WAVE_NX there.
        assertEquals(SoundPort.WAVE_NX, ByteBuffer.wrap(Files.readAllBytes(out.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).getInt(8));
    }

    /**
     * Serves the file through FolderProvider so that importCheats gets a document Uri whose name
     * it uses to name and check the cheats. The static root is set before the provider is
     * registered and sits in "picked", beside the game folder rather than inside it.
     */
    private static String importDocument(File game, String name, byte[] data) throws IOException {
        FolderProvider.root = new File(game.getParentFile(), "picked");
        Fixtures.write(new File(FolderProvider.root, name), data);
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return ModFiles.importCheats(cr, FolderProvider.document(name), game);
    }

    @Test
    public void placesEachPathOnTheGamesOrLeavesItOut() throws Exception {
        File game = tmp.newFolder("game");
        // Entries are given as path and bytes. Two pairs aim at the same game path (s.arc, t.arc).
        // In both, the entry nearer the archive root wins, whether it comes first or second. The
        // mix also covers backslash separators, PC folders that are moved to Switch ones, a PC
        // texture path, and folders whose names only contain romfs or cheats or look like backups
        // or uninstallers.
        File z = Fixtures.write(tmp.newFile("m.zip"), Fixtures.zip(
                "Extra/romfs/s.arc", "deep".getBytes(), "romfs/s.arc", "top".getBytes(),
                "romfs/t.arc", "first".getBytes(), "x/romfs/t.arc", "second".getBytes(),
                "B\\resource\\x.dat", new byte[1], "resource/target/win/t.tex", new byte[1],
                "C/nativePC/ui/b.tex", new byte[1], "D/nativeDX11x64/c.bin", new byte[1],
                "cheats/0123456789ABCDEF.txt", CHEATS, "Backup files/romfs/z.arc", new byte[1],
                "MyUninstaller/romfs/y.arc", new byte[1], "myromfs/q.arc", new byte[1],
                "myromfs/romfs/r.arc", new byte[1], "Mycheats/cheats/FEDCBA9876543210.txt", CHEATS));
        // The 6 game files are s.arc, t.arc, x.dat, b.tex, c.bin and r.arc. The z.arc, y.arc and
        // q.arc entries are dropped without appearing in the summary, while the win texture is
        // named as left out.
        assertEquals("Mod: 6 game file(s), 2 cheat file(s) (a PC mod, put on the Switch game's paths)."
                + " Left out: 1 PC texture/model file(s) (resource/target/win/), which the Switch game"
                + " can't read yet", importZip(z, game));
        File mod = new File(ModFiles.modsDir(game), "Mod");
        assertEquals("top", new String(Files.readAllBytes(new File(mod, "romfs/s.arc").toPath())));
        assertEquals("first", new String(Files.readAllBytes(new File(mod, "romfs/t.arc").toPath())));
        for (String f : new String[] {"romfs/resource/x.dat", "romfs/nativeNXx64/ui/b.tex",
                "romfs/nativeNXx64/c.bin", "cheats/0123456789ABCDEF.txt", "romfs/r.arc",
                "cheats/FEDCBA9876543210.txt"})
            assertTrue(f, new File(mod, f).isFile());
        // The only thing in modsDir is the Mod folder, so the import left no other folder there.
        assertEquals(java.util.Set.of("Mod"), java.util.Set.of(ModFiles.modsDir(game).list()));
    }

    @Test
    public void refusedImportsLeaveNothingBehind() throws Exception {
        File game = tmp.newFolder("game");
        // Each case pairs the expected IOException message with the single zip entry to write, or
        // with null for bytes that are not an archive at all.
        String[][] cases = {
            {"only .zip, .rar (RAR5) and .7z archives", null},
            {"the archive has a path that leaves its folder", "romfs/../../evil.arc"},
            {"only PC textures and models in it (resource/target/win/), which the Switch game can't read yet",
                "resource/target/win/t.tex"}};
        for (String[] c : cases) {
            File f = Fixtures.write(tmp.newFile(), c[1] == null ? "not an archive".getBytes()
                    : Fixtures.zip(c[1], new byte[1]));
            try {
                importZip(f, game);
                throw new AssertionError(c[0]);
            } catch (IOException e) {
                assertEquals(c[0], e.getMessage());
            }
            // Checked after every case, so even an import refused partway through its entries has
            // removed what it wrote.
            assertEquals(0, ModFiles.modsDir(game).list().length);
        }
    }

    @Test
    public void newModTakesAFreeNamePastSwitchedOffOnes() throws Exception {
        File game = tmp.newFolder("game");
        // Mod is taken, and by the test's name "#Mod (2)" is the switched-off form of Mod (2), so
        // the new mod gets Mod (3).
        new File(ModFiles.modsDir(game), "Mod").mkdirs();
        new File(ModFiles.modsDir(game), "#Mod (2)").mkdirs();
        File z = Fixtures.write(tmp.newFile("m.zip"), Fixtures.zip("romfs/a.arc", new byte[1]));
        // With no cheats in the archive, the summary carries no cheat count.
        assertEquals("Mod (3): 1 game file(s)", importZip(z, game));
    }

    @Test
    public void importCheatsGoesByTheBuild() throws Exception {
        File game = tmp.newFolder("game");
        // Gives the game an exefs built from Game.APP_ID and Game.BUILD_ID, which is what the
        // refusal message below reports as this game's build.
        Fixtures.exefs(new File(game, "exefs"), Game.APP_ID, Game.BUILD_ID, true);
        // Each row holds a file name, its contents and the expected refusal: a name that is
        // another build's hex id, then a file with no [name] headers.
        String[][] refused = {
            {"0123456789abcdef.txt", "[A]\n", "it's for build 0123456789ABCDEF, and this game is C0F144F5139F542E"},
            {"My Cheats.txt", "no headers\n", "no cheats in it ([name] lines)"}};
        for (String[] c : refused) {
            try {
                importDocument(game, c[0], c[1].getBytes());
                throw new AssertionError(c[2]);
            } catch (IOException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // A file named for this build, even in lower case, is imported as "Cheats", while any
        // other accepted name keeps its base name.
        assertEquals("Cheats", importDocument(game, "c0f144f5139f542e.txt", CHEATS));
        assertEquals("My Cheats", importDocument(game, "My Cheats.txt", CHEATS));
        // The imported cheat file holds exactly the picked bytes.
        assertArrayEquals(CHEATS, Files.readAllBytes(ModFiles.cheatFile(game, "My Cheats").toPath()));
    }

    @Test
    public void cheatFilesAndTheirHeaders() throws Exception {
        File game = tmp.newFolder("game");
        File dir = new File(ModFiles.modsDir(game), "Mod/cheats");
        // The header rules: [A] is a cheat, {B} is marked master, and "  [C" counts despite its
        // leading spaces and missing bracket. The code line, the blank line and "plain" make none,
        // which gives the three cheats checked below.
        Fixtures.write(new File(dir, "c0f144f5139f542e.txt"), "[A]\n0400\n{B}\n  [C\n\nplain\n".getBytes());
        Fixtures.write(new File(dir, "0123456789ABCDEF.txt"), CHEATS);
        Fixtures.write(new File(dir, "short.txt"), CHEATS);
        Fixtures.write(new File(dir, "notes.md"), CHEATS);
        ModFiles.Mod m = ModFiles.list(game).get(0);
        java.util.List<File> files = ModFiles.cheatFiles(m, "C0F144F5139F542E");
        // Only the file named for this build matches, and the match ignores case.
        assertEquals(java.util.List.of(new File(dir, "c0f144f5139f542e.txt")), files);
        // Two of the three other files count as cheats for other builds.
        assertEquals(2, ModFiles.otherBuilds(m, "C0F144F5139F542E"));
        // A null build matches no cheat file.
        assertEquals(0, ModFiles.cheatFiles(m, null).size());

        java.util.List<ModFiles.Cheat> cheats = ModFiles.cheats(m, files.get(0));
        assertEquals(3, cheats.size());
        assertEquals("A", cheats.get(0).name);
        // The key is "cheat_" followed by eight hex digits, here for the cheat named A.
        assertEquals("cheat_7af584bf", cheats.get(0).key);
        assertTrue(cheats.get(1).master && cheats.get(1).name.equals("B"));
        assertEquals("C", cheats.get(2).name);
    }
}
