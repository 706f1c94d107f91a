/*
 * Tests GpuInfo.read on a gpu.txt written to a temporary folder. With no file the GPU is unknown
 * and answers yes to both vendor checks and to noBc. The vendor is read in decimal or 0x hex,
 * flags turn on only with 1, bc 0 sets noBc, and a bad number stops reading but keeps the lines
 * before it.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class GpuInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private GpuInfo read(String text) throws Exception {
        Fixtures.write(new File(tmp.getRoot(), "gpu.txt"), text.getBytes());
        return GpuInfo.read(tmp.getRoot());
    }

    @Test
    public void unknownGpuCountsAsEveryVendorWithoutBc() {
        // No gpu.txt has been written here.
        GpuInfo g = GpuInfo.read(tmp.getRoot());
        assertFalse(g.known);
        assertTrue(g.adreno() && g.mali() && g.noBc());
    }

    @Test
    public void vendorInDecimalOrHexAndTheFlags() throws Exception {
        GpuInfo adreno = read("vendor 20803\nname Adreno 650\n");
        assertTrue(adreno.adreno());
        assertFalse(adreno.mali() || adreno.noBc() || adreno.eds || adreno.vids);
        assertEquals("Adreno 650", adreno.name);

        GpuInfo mali = read("vendor 0x13B5\nbc 0\neds 1\nvids 1\n");
        assertTrue(mali.mali() && mali.noBc() && mali.eds && mali.vids);
        assertFalse(mali.adreno());

        // eds 2 does not turn the flag on, and a vendor other than these two answers no to both
        // checks.
        GpuInfo other = read("vendor 0x10DE\neds 2\n");
        assertFalse(other.adreno() || other.mali() || other.noBc() || other.eds);
    }

    @Test
    public void badNumberKeepsWhatWasReadBefore() throws Exception {
        // Reading stops at the bad vendor line, so vids after it stays off and the GPU stays
        // unknown.
        GpuInfo g = read("eds 1\nvendor zz\nvids 1\n");
        assertTrue(g.eds);
        assertFalse(g.known || g.vids);
    }
}
