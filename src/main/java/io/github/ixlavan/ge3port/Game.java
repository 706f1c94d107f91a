/*
 * Holds the constants that describe this game to the scanner: its program id, the ExeFS builds it
 * knows, the extra files an ExeFS needs and the markers for RomFS and DLC folders. A null marker
 * or file name turns the matching check off.
 */
package io.github.ixlavan.ge3port;

/**
 * Per-game constants read by the scanner and the rest of the app.
 */
final class Game {

    static final String NAME = "GOD EATER 3";

    // Known NSO0 Build IDs of the ExeFS file "main" (at offset 0x40), with the
    // version name. The third column is the RomFS version file's size when
    // this game knows that file; null means the Build ID alone identifies it.
    static final String[][] KNOWN_BUILDS = {
            { "c0f144f5139f542ef1aedc8cdfe3425100000000", "build C0F144F5", null },
    };
    /**
     * Holds the same Build ID and name as the first KNOWN_BUILDS row.
     */
    static final String BUILD_ID = "c0f144f5139f542ef1aedc8cdfe3425100000000";
    static final String VERSION = "build C0F144F5";
    /**
     * Compared with the program id in the npdm's ACI0 section; DLC title ids count from APP_ID +
     * 0x1000.
     */
    static final long APP_ID = 0x01001C700873E000L;
    /** Files that must sit beside main in a complete ExeFS. */
    static final String[] EXEFS_EXTRA = {
            "subsdk0",
    };

    static final boolean SHADER_PACKAGE = true;

    /** File under the RomFS whose size tells the versions apart; null when
     * not used. */
    static final String VERSION_FILE = null;

    /** File a RomFS must hold to include the update; null when none. */
    static final String UPDATE_MARKER = null;

    /** Marks an AOC DLC folder. */
    static final String DLC_MARKER = "data.bin";
    /** Marks a RomFS folder: the dump scanner descends into directories until
     * it finds one containing it. */
    static final String ROMFS_MARKER = "resource";

    static final boolean STRICT_VERSION = false;

    private Game() {}
}
