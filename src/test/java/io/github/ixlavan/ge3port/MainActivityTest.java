/*
 * Drives MainActivity under Robolectric against a dump that Fixtures writes into the app's
 * external files folder before each test. Buttons are found by text and clicked; pick then takes
 * the intent the activity started and returns a Uri as the picker's result, so onActivityResult
 * runs with the real request code. Each test checks the status text and the game folder: mod and
 * cheat import, toggles and deletion, save import, export and restore, shader packs, and the
 * environment dialog.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File game;

    @Before
    public void dump() throws Exception {
        // The same folder MainActivity uses as its game folder, so its start screen scans these
        // fixtures.
        game = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Fixtures.whole(game);
    }

    private static MainActivity start() {
        // setup runs the lifecycle through onCreate, so the scan and the first refresh are done on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String status(MainActivity a) {
        // Content view, then the ScrollView, then the column, whose first child is the status as
        // MainActivity adds it.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** The view of that class with that text, anywhere on the screen. */
    private static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Depth-first search that returns the first match in view order, or null.
        if (type.isInstance(v) && ((TextView) v).getText().toString().equals(text)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    private static <T extends TextView> T find(MainActivity a, Class<T> type, String text) {
        return find(a.findViewById(android.R.id.content), type, text);
    }

    /** Clicks the button, then feeds the picked Uri back as the picker's result. */
    private static Intent pick(MainActivity a, String button, Uri picked) {
        find(a, Button.class, button).performClick();
        ShadowActivity s = shadowOf(a);
        // The latest intent started for a result; handing it back with RESULT_OK and the Uri calls
        // onActivityResult with its request code.
        Intent asked = s.getNextStartedActivityForResult().intent;
        s.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return asked;
    }

    private Uri file(String name, byte[] data) throws Exception {
        // A file Uri, so the content resolver reads the test file directly.
        return Uri.fromFile(Fixtures.write(new File(tmp.getRoot(), name), data));
    }

    @Test
    public void startScreen() throws Exception {
        MainActivity a = start();
        assertEquals(Game.NAME, a.getTitle().toString());
        String s = status(a);
        assertTrue(s, s.startsWith("ExeFS: " + new File(game, "exefs") + "\nRomFS: " + new File(game, "romfs")
                + "\nVersion: " + Game.VERSION + "\nDLC: 2\nNo save here yet.\nShader pack: none"));
        // A ready first scan is saved to rutas.txt.
        assertTrue(new File(game, "rutas.txt").isFile());
        // The next start reuses rutas.txt, which keeps the DLC a new scan would no longer find.
        ModFiles.deleteTree(new File(game, "DLC [01001C700873F002]"));
        assertTrue(status(start()).contains("DLC: 2"));
    }

    @Test
    public void modsAndCheats() throws Exception {
        MainActivity a = start();
        // A zip without romfs/, resource/ or cheats/ is refused with that message.
        pick(a, "Import mod", file("nothing.zip", Fixtures.zip("readme.md", new byte[1])));
        assertTrue(status(a).endsWith("nothing for the game in it (no romfs/, resource/ or cheats/ folder)"));

        pick(a, "Import mod", file("m.zip", Fixtures.zip("M/romfs/a.arc", new byte[1],
                "M/cheats/C0F144F5139F542E.txt", ModFilesTest.CHEATS)));
        assertTrue(status(a).endsWith("Mod: 1 game file(s), 1 cheat file(s)"));
        pick(a, "Import cheats", file("C0F144F5139F542E.txt", "[One hit kill]\n".getBytes()));
        assertTrue(status(a).endsWith("\n\nCheats"));

        // A cheat box writes its key to the ini at once.
        find(a, CheckBox.class, "Infinite HP").performClick();
        String key = ModFiles.key("Mod", "Infinite HP");
        assertTrue(new Ini(game).on(key));

        // Unticking renames the mod's folder to #Mod; ticking again renames it back, and the cheat
        // stays ticked because its state lives in the ini.
        find(a, CheckBox.class, "Mod").performClick();
        assertTrue(new File(ModFiles.modsDir(game), "#Mod").isDirectory());
        assertTrue(find(a, CheckBox.class, "Mod") != null && !find(a, CheckBox.class, "Mod").isChecked());
        find(a, CheckBox.class, "Mod").performClick();
        assertTrue(new File(ModFiles.modsDir(game), "Mod").isDirectory());
        assertTrue(find(a, CheckBox.class, "Infinite HP").isChecked());

        CheckBox mod = find(a, CheckBox.class, "Mod");
        ViewGroup list = (ViewGroup) mod.getParent();
        // The Delete button sits right after the mod's box, as refresh adds them.
        list.getChildAt(list.indexOfChild(mod) + 1).performClick(); // its Delete
        assertFalse(new File(ModFiles.modsDir(game), "Mod").exists());
        assertNull(find(a, CheckBox.class, "Mod"));
    }

    @Test
    public void saves() throws Exception {
        MainActivity a = start();
        // With no save, exportSwitch throws, so no picker starts and its message becomes the
        // status.
        find(a, Button.class, "Export save").performClick();
        assertTrue(status(a).endsWith("no save here yet"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        pick(a, "Import save (zip)", file("s.zip", Fixtures.zip("x/SAVEDATA1/savedata1.bin", new byte[] {1})));
        assertTrue(status(a).endsWith("1 save file(s) imported."));

        Fixtures.write(new File(tmp.getRoot(), "picked/Switch/SAVEDATA1/savedata1.bin"), new byte[] {2});
        // The tree Uri is served by FolderProvider over the temporary folder; root must be set
        // before the provider is used.
        FolderProvider.root = tmp.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        pick(a, "Import save (folder)", FolderProvider.tree("picked"));
        // The second import backs up the save it replaces, and that backup is restored below.
        assertTrue(status(a).contains("1 save file(s) imported. The save before is backed up as "));
        File slot = new File(game, "save/SAVEDATA1/savedata1.bin");
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(slot.toPath()));

        File out = tmp.newFile("out.zip");
        Intent asked = pick(a, "Export save", Uri.fromFile(out));
        // The picker is offered the export's own name, and the zip's entry is save/ followed by
        // the slot path.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).startsWith("ge3-save "));
        assertTrue(status(a).endsWith("Save exported (1 files): for the Switch (JKSV, Checkpoint), Eden or Yuzu as it is."));
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(out.toPath()))) {
            assertEquals("save/SAVEDATA1/savedata1.bin", z.getNextEntry().getName());
        }

        find(a, Button.class, "Restore a backup").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The single backup is from the folder import; choosing it puts back the byte 1 from the
        // zip import.
        assertEquals(1, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        assertTrue(status(a).contains(" restored."));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(slot.toPath()));
    }

    @Test
    public void shaderPacks() throws Exception {
        // One shader entry in an archive makes the dump want a pack, so onCreate opens the build
        // dialog without a click.
        Fixtures.archive(new File(game, "romfs"), "archive00", Fixtures.shaderEntry(1, 64, 7));
        MainActivity a = start();
        // The build's message arrives after start returns, so awaitStatus polls for it.
        awaitStatus(a, "1 shaders from the game files");
        assertFalse(ShaderPackBuilder.wanted(game));

        // A pack holding two fingerprints of stage 0.
        pick(a, "Import shader pack", file("p.pack", Fixtures.pack(0, 1, 2)));
        assertTrue(status(a).endsWith("2 new shaders in the pack. Used from the next start."));
        assertTrue(status(a).contains("Shader pack: 2 shaders (0.0 MB)"));
        File out = tmp.newFile("out.zip");
        pick(a, "Export shader pack", Uri.fromFile(out));
        assertTrue(status(a).endsWith("1 files exported (0.0 MB)"));
        assertTrue(out.length() > 0);
        find(a, Button.class, "Remove shader pack").performClick();
        assertTrue(status(a).contains("Shader pack: none\n\nShader pack removed."));

        find(a, Button.class, "Make shader pack").performClick();
        awaitStatus(a, "1 shaders from the game files");
    }

    private static void awaitStatus(MainActivity a, String part) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, each running queued main-looper work so
        // posted results reach the screen.
        for (int i = 0; i < 200 && !status(a).contains(part); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(status(a), status(a).contains(part));
    }

    @Test
    public void environment() throws Exception {
        MainActivity a = start();
        find(a, Button.class, "Environment").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("FOO=bar\n=x");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper lets the dialog's click finish before the ini is read.
        shadowOf(Looper.getMainLooper()).idle();
        // setEnv dropped the entry without a name.
        assertEquals(java.util.List.of("FOO=bar"), new Ini(game).env());
    }
}
