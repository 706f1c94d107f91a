/*
 * Tests Ini over its file in a temporary folder. It checks what on() counts as on, including a
 * bare file named after the key, and that writes merge into the file, delete the standalone file
 * and leave no .tmp behind. It also checks that reset clears both, and that env entries are
 * filtered while other keys survive.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class IniTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File ini(String text) throws Exception {
        return Fixtures.write(new File(tmp.getRoot(), Ini.NAME), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void onReadsNumbersWordsAndStandaloneFiles() throws Exception {
        // Nonzero numbers and the word on count as on; 0 and other words do not.
        ini("[x]\na = 1\nb = on\nc = 0.5\nd = 0\ne = text\n");
        // An empty file named f makes f on with no ini entry.
        tmp.newFile("f");
        Ini i = new Ini(tmp.getRoot());
        assertTrue(i.on("a") && i.on("b") && i.on("c"));
        assertFalse(i.on("d") || i.on("e"));
        assertTrue(i.on("f"));
        assertFalse(i.on("g"));
        // An Ini without a folder reads nothing.
        assertFalse(new Ini(null).on("f"));
    }

    @Test
    public void writesMergeWithTheFileAndDropStandaloneFiles() throws Exception {
        // Made before the file exists, yet its writes still merge with the file written
        // afterwards.
        Ini i = new Ini(tmp.getRoot());
        ini("x = 1\n");
        tmp.newFile("y");
        i.set("y", "2");
        assertFalse(new File(tmp.getRoot(), "y").exists());
        Ini fresh = new Ini(tmp.getRoot());
        assertEquals("1", fresh.get("x"));
        assertEquals("2", fresh.get("y"));
        // Turning a key off removes it from the file rather than writing 0.
        i.setOn("x", false);
        assertNull(new Ini(tmp.getRoot()).get("x"));
        assertFalse(new File(tmp.getRoot(), Ini.NAME + ".tmp").exists());

        tmp.newFile("z");
        // reset deletes the ini file and each listed standalone file.
        i.reset(new String[] {"z"});
        assertFalse(new File(tmp.getRoot(), Ini.NAME).exists() || new File(tmp.getRoot(), "z").exists());
        assertNull(i.get("y"));
    }

    @Test
    public void envKeepsOtherKeys() throws Exception {
        ini("env.OLD = 1\nother = 2\n");
        Ini i = new Ini(tmp.getRoot());
        // "FOO=" keeps an empty value, "=x" and "FOO2" are dropped, and spaces around = are
        // trimmed.
        i.setEnv(Arrays.asList("FOO=", "=x", "FOO2", "BAR = baz"));
        assertEquals(List.of("FOO=", "BAR=baz"), i.env());
        assertEquals("2", new Ini(tmp.getRoot()).get("other"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), Ini.NAME).toPath()),
                StandardCharsets.UTF_8).contains("env.FOO = \n"));
    }
}
