/*
 * Tests ShaderPackBuilder, which scans the archives under a game's romfs for shader programs and
 * writes each distinct one once into the pack at ShaderPack.GAME. It always leaves a marker file
 * holding the outcome: the summary, a "failed:" line, or a skipped note. Once that marker exists,
 * wanted() reports false, so a failed or cancelled build is not offered again. The two helpers
 * that choose a code blob and read a length from a 0x880-byte control block are checked on their
 * own.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShaderPackBuilderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ignores progress notes and leaves cancelled() as it is, and the builds below run to the end
     * with it.
     */
    private static final ShaderPackBuilder.Progress QUIET = (note, pct) -> { };

    private String marker() throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), ShaderPackBuilder.MARKER).toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * Writes an archive into the temp root's romfs, so repeated calls add archives to the same
     * game.
     */
    private File game(String name, byte[]... entries) throws IOException {
        Fixtures.archive(new File(tmp.getRoot(), "romfs"), name, entries);
        return tmp.getRoot();
    }

    @Test
    public void buildWritesEachProgramOnce() throws Exception {
        byte[] text = "{\"json\": true}".getBytes();
        // A 0x900-byte entry that starts with '{' like the JSON one, so it is not taken as a
        // shader.
        byte[] big = new byte[0x900];
        big[0] = '{';
        File game = game("archive00", Fixtures.shaderEntry(1, 64, 7), Fixtures.shaderEntry(1, 64, 7),
                text, big);
        // The second archive repeats program (1, 64, 7) and adds (5, 80, 9).
        game("extra", Fixtures.shaderEntry(5, 80, 9), Fixtures.shaderEntry(1, 64, 7));
        assertTrue(ShaderPackBuilder.wanted(game));
        String summary = ShaderPackBuilder.build(game, QUIET);
        // Repeats of (1, 64, 7), within archive00 and again in extra, count once, so two shaders
        // remain, one new per archive.
        assertTrue(summary, summary.startsWith("2 shaders from the game files (4 programs in 4 files;"
                + " new per archive: archive00 1, extra 1;"));
        assertEquals(summary + "\n", marker());
        assertFalse(ShaderPackBuilder.wanted(game));
        File pack = new File(game, ShaderPack.GAME);
        ShaderPack.Info info = ShaderPack.read(pack);
        assertEquals(2, info.shaders);
        assertEquals(1, info.computes);
        // The first record: its control block, then the code blob from its magic on.
        byte[] b = Files.readAllBytes(pack.toPath());
        // The pack header is 12 bytes, and the int 12 bytes into the first record is 64, the code
        // length given to shaderEntry. From offset 28 (12 + 16) comes the whole entry: 0x880
        // control bytes plus the 64 code bytes.
        assertEquals(64, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(12 + 12));
        assertArrayEquals(Fixtures.shaderEntry(1, 64, 7), java.util.Arrays.copyOfRange(b, 28, 28 + 0x880 + 64));
    }

    @Test
    public void noShadersLeavesNoPack() throws Exception {
        // Neither entry is a shader, so the build must fail.
        File game = game("archive00", "<xml/>".getBytes(), new byte[0x900]);
        try {
            ShaderPackBuilder.build(game, QUIET);
            throw new AssertionError();
        } catch (IOException e) {
            assertEquals("no shaders found in the game's archives (1 files read)", e.getMessage());
        }
        assertEquals("failed: no shaders found in the game's archives (1 files read)\n", marker());
        assertFalse(new File(game, ShaderPack.GAME).exists());
        // A failed build leaves neither the pack nor its .build work file.
        assertFalse(new File(game, "ge3_shaders_game.pack.build").exists());
    }

    @Test
    public void cancelWritesTheSkippedMarker() throws Exception {
        File game = game("archive00", Fixtures.shaderEntry(1, 64, 7));
        // Reports cancelled from the start, so the build stops before writing a pack.
        ShaderPackBuilder.Progress cancel = new ShaderPackBuilder.Progress() {
            @Override public void at(String note, int pct) { }
            @Override public boolean cancelled() { return true; }
        };
        try {
            ShaderPackBuilder.build(game, cancel);
            throw new AssertionError();
        } catch (ShaderPackBuilder.Cancelled expected) {
            // The skipped marker is written even on cancel, which is why wanted() turns false.
            assertEquals("skipped (make it in Settings -> Performance -> Shader pack)\n", marker());
        }
        assertFalse(ShaderPackBuilder.wanted(game));
        assertFalse(new File(game, ShaderPack.GAME).exists());
    }

    @Test
    public void pickTakesTheNextUnusedBlobThatFitsElseAnEarlierOne() {
        // Each call marks the code it returns as used. The results fit the reading that a code c
        // fits when c plus the fourth argument is at most the fifth: 3000 + 4000 fits, then 9000 +
        // 1500 does not, so the earlier 100 is taken. After that nothing is free, until 9000 +
        // 1000 = 10000 fits exactly.
        int[] codes = {100, 3000, 9000};
        boolean[] used = new boolean[3];
        assertEquals(3000, ShaderPackBuilder.pick(codes, used, 2000, 4000, 10000));
        assertEquals(100, ShaderPackBuilder.pick(codes, used, 2000, 1500, 10000));
        assertEquals(-1, ShaderPackBuilder.pick(codes, used, 2000, 1500, 10000));
        assertEquals(9000, ShaderPackBuilder.pick(codes, used, 2000, 1000, 10000));
    }

    @Test
    public void printLengthTrustsOnlyAPlausibleLayout() {
        ByteBuffer c = ByteBuffer.allocate(0x880).order(ByteOrder.LITTLE_ENDIAN);
        c.putInt(0x700, 0x500).putInt(0x704, 0x400).putInt(0x748, 0x30).putInt(0x754, 0x100).putInt(0x758, 0x200);
        // The span 0x100 + 0x200 = 0x300 lies inside 0x704's 0x400, so that length is returned.
        assertEquals(0x400, ShaderPackBuilder.printLength(c.array()));
        c.putInt(0x758, 0x400); // the span runs past 0x704's length
        // The span 0x100 + 0x400 = 0x500 no longer fits in 0x400, so the value at 0x700 is
        // returned instead.
        assertEquals(0x500, ShaderPackBuilder.printLength(c.array()));
        c.putInt(0x700, (1 << 20) + 1);
        // A value at 0x700 above 1 << 20 is not plausible, so no length, 0, is returned.
        assertEquals(0, ShaderPackBuilder.printLength(c.array()));
    }
}
