/*
 * Tests ShaderPack under Robolectric: validating pack files, installing a pack or a zip of packs
 * and caches into a cache folder through a ContentResolver Uri, exporting that folder to a zip,
 * and removing the packs. An install merges only records not already in the cache's pack and
 * reports how many were new. A merge that adds records deletes the DONE marker, and one that adds
 * none keeps it. A refused install throws an IOException with the user-facing message and leaves
 * no .import work file.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ShaderPackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Robolectric's application resolver, through which file Uris are opened as streams.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private File file(byte[] data) throws IOException {
        return Fixtures.write(tmp.newFile(), data);
    }

    private String install(byte[] data, File cache) throws IOException {
        return ShaderPack.install(cr, Uri.fromFile(file(data)), cache);
    }

    @Test
    public void readChecksTheLayout() throws Exception {
        ShaderPack.Info ok = ShaderPack.read(file(Fixtures.pack(5, 1, 2)));
        assertEquals(2, ok.shaders);
        assertEquals(2, ok.computes);
        // Two records of 16 + 2176 bytes after the 12-byte header give 4396 bytes.
        assertEquals(12 + 2 * (16 + 2176), ok.bytes);

        // Each bad pack breaks one thing: the first magic byte, byte 4, a first argument of 6, one
        // byte cut from the end, a record whose int 12 bytes into its head claims 1 code byte that
        // is not there, or 11 bytes, too short for the header.
        byte[] magic = Fixtures.pack(0, 1);
        magic[0] = 'X';
        byte[] version = Fixtures.pack(0, 1);
        version[4] = 2;
        byte[] cut = Arrays.copyOf(Fixtures.pack(0, 1), 12 + 16 + 2175);
        byte[] longer = Fixtures.pack(0, 1);
        ByteBuffer.wrap(longer).order(ByteOrder.LITTLE_ENDIAN).putInt(12 + 12, 1);
        for (byte[] bad : new byte[][] {magic, version, Fixtures.pack(6, 1), cut, longer, new byte[11]})
            assertNull(ShaderPack.read(file(bad)));
    }

    @Test
    public void installMergesUnseenRecordsAndDropsTheMarker() throws Exception {
        File cache = tmp.newFolder("cache");
        assertEquals("2 new shaders in the pack. Used from the next start.", install(Fixtures.pack(0, 1, 2), cache));
        // done() reads this 16-byte marker as 2.
        File done = Fixtures.write(new File(cache, ShaderPack.DONE), new byte[16]);
        assertEquals(2, ShaderPack.done(cache));
        // Records 2 and 1 are already in the pack, so none are new and the marker stays.
        assertEquals("0 new shaders in the pack. Used from the next start.", install(Fixtures.pack(0, 2, 1), cache));
        assertTrue(done.exists());
        // Only record 3 is new, and its repeat counts once, so the marker is dropped.
        assertEquals("1 new shaders in the pack. Used from the next start.", install(Fixtures.pack(0, 2, 3, 3), cache));
        assertFalse(done.exists());
        // The three merged shaders total under 0.05 MB, so the size prints as 0.0.
        assertEquals("3 shaders (0.0 MB)", ShaderPack.describe(ShaderPack.installed(cache)));
    }

    @Test
    public void installTakesZipsOfPacksAndCaches() throws Exception {
        File cache = tmp.newFolder("cache");
        // The .pack inside folder x is merged and spirv.bin is copied into the cache by its bare
        // name, while other.bin counts as neither.
        assertEquals("1 new shaders in the pack, 1 caches replaced. Used from the next start.",
                install(Fixtures.zip("x/a.pack", Fixtures.pack(0, 1), "x/spirv.bin", new byte[] {1},
                        "other.bin", new byte[1]), cache));
        // A 20-byte .pack that fails validation is skipped without refusing the zip, and the cache
        // file is still taken.
        assertEquals("1 caches replaced. Used from the next start.",
                install(Fixtures.zip("bad.pack", new byte[20], "pipelines_estado.bin", new byte[1]), cache));
        assertTrue(new File(cache, "spirv.bin").isFile() && new File(cache, "pipelines_estado.bin").isFile());
        String[][] refused = {
            {"not a shader pack (make one with tools/ge3_shader_pack.py)", null},
            {"nothing for the shader pack in that zip", "readme.txt"}};
        for (String[] c : refused) {
            try {
                install(c[1] == null ? new byte[20] : Fixtures.zip(c[1], new byte[1]), cache);
                throw new AssertionError(c[0]);
            } catch (IOException e) {
                assertEquals(c[0], e.getMessage());
            }
        }
        assertFalse(new File(cache, ShaderPack.NAME + ".import").exists());
    }

    @Test
    public void exportZipsWhatExistsAndRemoveDeletesThePacks() throws Exception {
        File cache = tmp.newFolder("cache");
        File out = tmp.newFile("out.zip");
        try {
            // An empty cache folder has nothing to export, so the export is refused.
            ShaderPack.export(cr, Uri.fromFile(out), cache);
            throw new AssertionError();
        } catch (IOException e) {
            assertEquals("nothing to export yet: play a little first", e.getMessage());
        }
        Fixtures.write(new File(cache, ShaderPack.NAME), Fixtures.pack(0, 1));
        Fixtures.write(new File(cache, "pipelines_recientes.bin"), new byte[1]);
        assertEquals("2 files exported (0.0 MB)", ShaderPack.export(cr, Uri.fromFile(out), cache));
        List<String> names = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(out.toPath()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The zip holds the pack first, then the cache file.
        assertEquals(List.of(ShaderPack.NAME, "pipelines_recientes.bin"), names);

        new File(cache, ShaderPack.NAME).delete();
        Fixtures.write(new File(cache, ShaderPack.GAME), new byte[1]);
        Fixtures.write(new File(cache, ShaderPack.DONE), new byte[1]);
        // Returns true because packs were deleted, taking the DONE marker with them; the second
        // call finds none and returns false.
        assertTrue(ShaderPack.remove(cache));
        assertFalse(new File(cache, ShaderPack.GAME).exists() || new File(cache, ShaderPack.DONE).exists());
        assertFalse(ShaderPack.remove(cache));
    }
}
