import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements CommandListener,
        PlayerListener {

    /**
     * Characters that end a word for wrapText; the ending character stays attached to the word, so
     * a line can end in a space or punctuation, and a newline inside the current line forces the
     * next word onto a new line.
     */
    public static char[] wrapChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    /**
     * One shared generator behind randomBetween and randomBelow, and so behind the random track
     * choices and random animation picks.
     */
    public static final Random random = new Random();
    /**
     * Six ARGB colors read as big-endian ints from the /mi resource; only infoMode 2 fills it, and
     * paintScreen, drawSoftKeys and drawOptionItem index entries 0 to 3 of it.
     */
    public static int[] colorPalette;
    /**
     * Link opened by openLink: stored directly in infoMode 0, taken from the application property
     * named in the resource in infoMode 1, and chosen per selected entry from stringTable in
     * infoMode 2.
     */
    public static String appUrl;
    /**
     * Strings of the /mi resource: slot 0 is the caption of the link entry added to screen 0,
     * slots from 1 hold entryCount triples and then extraEntryCount pairs; a menu entry refers to
     * slot k through text id 32000 + k.
     */
    public static String[] stringTable;
    /**
     * Mode digit read from /mi, or -1 when the resource is missing or unreadable; it decides how
     * appUrl, the palette and the extra menu entries are set up.
     */
    public static int infoMode;
    /**
     * Number of string triples in stringTable, an unsigned byte from /mi, so 0 to 255.
     */
    public static int entryCount = 0;
    public static int spareCounter = 0;
    /**
     * Number of string pairs; they start at slot 1 + 3 * entryCount and each becomes an option
     * entry on screen 18.
     */
    public static int extraEntryCount = 0;
    /**
     * Splash image loaded by layoutScreen for screen 18 and cleared by command 22; paintScreen
     * draws its side arrows only while it is set.
     */
    public static Image logoImage = null;
    /**
     * Strip of six equal-width icon cells used by drawSoftKeys and paintScreen; drawSoftKeys reads
     * its size directly, so it must be loaded before that method runs.
     */
    public static Image softKeyIcons = null;
    /**
     * Prefix of every record store name; the numeric id is appended, so settings live in the store
     * named by this prefix followed by 1.
     */
    private static final String name = "PPSRECORDS";
    /**
     * Outcome of the last record read or write: 0 success, -1 failure, -2 too little space or a
     * missing store on write.
     */
    static int recordStatus = 0;
    /**
     * Reusable write buffer; resetWriteBuffer empties it, writeStream writes into it and
     * saveRecordFromBuffer stores its bytes.
     */
    static ByteArrayOutputStream writeBytes;
    static DataOutputStream writeStream;
    /**
     * Read side set by openSaveRecord only when the stored record was read; on failure the
     * previous streams stay in place.
     */
    static ByteArrayInputStream readBytes;
    static DataInputStream readStream;
    /**
     * Contents of the loaded .lng file after its two-byte length header; byte 0 selects the text
     * encoding and a table of little-endian 16-bit offsets follows, see getText.
     */
    static byte[] langData;
    /**
     * One of the LANG_FORMAT_ values from the /ldf header; it decides which language file
     * loadLanguage opens and makes getText return null when it is NONE.
     */
    static byte langFormat = 0;
    /**
     * Language name from the /ldf header, used as the file name whenever no other choice is made
     * or found.
     */
    static String defaultLang = "";
    /**
     * Pairs of [requested language, file name], read and used only in LANG_FORMAT_LOCALE_MAP.
     */
    static String[][] langOverrides = null;
    /**
     * Set once loadLanguage has read a whole language file.
     */
    static boolean langLoaded = false;
    /**
     * Rows of eight ints for each track whose resource exists: audio id, resource number,
     * extension index, priority, flag bits, random group (-1 none), follow-up audio id and length;
     * see initTrackTable.
     */
    public static int[][] trackTable = null;
    /**
     * Players, typed as Object, stored at the index of the table row that created them; rows
     * sharing a resource point at that index through trackSlots[row][2].
     */
    public static Object[] trackPlayers;
    /**
     * Per table row: [0] audio id, [1] resource number and [2] index in trackPlayers of the player
     * in use, all -1 while the row is unbound.
     */
    public static int[][] trackSlots;
    /**
     * Per row state: -1 idle or unloaded, 0 playing, 1 stopped, 2 ended, 3 paused and waiting for
     * resumeTracks, 4 requested through playMusicFor but not playing.
     */
    public static byte[] trackStates;
    /**
     * Audio ids saved by pauseAllTracks for rows in state 3, requested again by resumeTracks.
     */
    public static int[] pendingTrackIds;
    public static long[] trackStartTimes;
    /**
     * Volume percentages; playTrack scales them by 255 / 125 before VolumeControl.setLevel, so 100
     * becomes 204 and 50 becomes 102.
     */
    public static short musicVolume = 100;
    public static short sfxVolume = 100;
    /**
     * Indexed by column 2 of trackTable to build a resource name such as /03.mid; audioMimeTypes
     * holds the content type for the same index.
     */
    public static final String[] audioExtensions = {".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav"};
    public static final String[] audioMimeTypes = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav"};
    public static int trackCount = 0;
    /**
     * Thread started when any row has flag bit 2, or by playMusicFor when CommandThread is not
     * busy; background tracks are queued to it.
     */
    public static CommandThread soundThread;
    /**
     * When true a track of equal priority may interrupt a playing one; when false it must be
     * strictly higher, both in playTrack and in stopConflictingTracks.
     */
    static boolean preferGreaterOrEqual = true;
    /**
     * Counts reloads in loadTrack across all calls; a recursive reload happens only while it is at
     * most 2.
     */
    static int reloadCount = 0;
    /**
     * Attempt counter for playTrack's load loop, capped at three and reset to 0 after every call.
     */
    public static int playRetries = 0;
    static boolean initialized = false;
    /**
     * Audio id replayed by playLastTrack, which then sets it back to -1; -1 means nothing is
     * pending.
     */
    static int lastTrackId = -1;
    /**
     * Set by pauseAllTracks and cleared by resumeTracks; while set, playerUpdate ignores events
     * and playSoundEffect plays nothing.
     */
    static boolean suspended = false;
    /**
     * Screen y of the top of the first menu entry; enterScreen starts it at menuY and it falls
     * below menuY as content scrolls up.
     */
    static int scrollY = 0;
    /**
     * Total entry height measured by enterScreen; drawSoftKeys compares it with menuHeight to show
     * the down arrow.
     */
    static int contentHeight = 0;
    /**
     * Menu rectangle computed by layoutScreen; entry drawing clips to it and visibility tests
     * compare against it.
     */
    static int menuX = 0;
    static int menuY = 0;
    static int menuWidth = 0;
    static int menuHeight = 0;
    /**
     * Working copy of the sound toggle edited on screens 2 and 15; command 7 copies it to
     * canvas.soundEnabled, while command 8 leaves canvas.soundEnabled as it was.
     */
    static boolean soundOn;
    /**
     * Entry index remembered by command 24 and zeroed by command 4.
     */
    static int savedIndex = 1;
    // each screen is a list of entries of four shorts: text id, argument, entry type, extra value
    static short[][] screenScripts = {
        {143, 1, 100, -1, 100, 9, 100, -1, 130, 2, 100, -1, 94, 24, 101, -1, 98, 4, 100, -1, 103, 3, 100, -1, 151, 26, 100, -1},
        {143, 1, 51, -1, 135, 1, 101, -1, 79, 26, 101, -1, 72, 1, 101, 21},
        {92, -1, 50, -1, 126, 8, 102, 4, 97, 9, 102, 4, 138, -1, 50, -1, 140, 0, 102, 1, 139, 1, 102, 1, 141, 2, 102, 1, 144, -1, 50, -1, 129, 3, 102, 2, 127, 4, 102, 2, -1, 7, 3, 128, -1, 8, 2, 70},
        {103, -1, 51, -1, -1, 1, 104, -1},
        {98, -1, 51, -1, 68, 19, 100, -1, 102, 20, 100, -1, 91, 21, 100, -1, 101, 22, 100, -1},
        {-1, -1, 103, -1, 128, 5, 3, -1, 70, 22, 2, -1},
        {135, 3, 101, -1, 93, 25, 100, -1, 134, 24, 100, -1, 130, 15, 100, -1, 98, 4, 100, -1, 16386, 3, 2, 3},
        {69, -1, 51, -1, 145, 9, 101, -1, 125, 10, 101, -1},
        {87, 8, 51, -1, 104, 14, 100, -1, 105, 1, 250, 2, 106, 1, 250, 3, 107, 1, 250, 4, 108, 1, 250, 5, 109, 1,
            250, 6, 110, 1, 250, 7, 111, 1, 250, 8, 112, 1, 250, 9, 113, 1, 250, 10, 114, 1, 250, 11, 115, 1, 250, 12,
            116, 1, 250, 13, 117, 1, 250, 14, 118, 1, 250, 15, 119, 1, 250, 16, 120, 1, 250, 17, 121, 1, 250, 18, 122,
            1, 250, 19, 123, 1, 250, 20},
        {100, -1, 51, -1, -1, 3, 104, -1, 16389, 21, 3, -1, 16386, 6, 2, -1},
        {80, 10, 51, -1, 86, 12, 101, 0, 81, 12, 101, 1, 82, 12, 101, 2, 84, 12, 101, 3, 85, 12, 101, 4, 83, 12, 101, 5},
        {71, -1, 51, -1, 74, 74, 103, -1},
        {71, -1, 51, -1, 76, 76, 103, -1},
        {71, -1, 51, -1, 78, 78, 103, -1},
        {131, -1, 51, -1, 145, 17, 101, 21, 125, 1, 101, 1},
        {138, -1, 50, -1, 140, 0, 102, 1, 139, 1, 102, 1, 141, 2, 102, 1, 144, -1, 50, -1, 129, 3, 102, 2, 127, 4, 102, 2, -1, 7, 3, 128, -1, 8, 2, 70},
        {92, -1, 51, -1, 126, 18, 101, -1, 97, 19, 101, -1},
        {100, -1, 51, -1, 136, 136, 103, -1, 16385, 20, 3, -1, 16386, 6, 2, -1},
        {128, 5, 3, -1, 70, 22, 2, -1},
        {68, -1, 51, -1, 20, 20, 103, -1, 99, 99, 103, -1},
        {102, -1, 51, -1, 22, 22, 103, -1},
        {91, -1, 51, -1, -1, 2, 104, -1},
        {101, -1, 51, -1, 21, 21, 103, -1},
        {79, -1, 51, -1, 96, 96, 103, -1, 16385, 25, 3, -1, 16386, 6, 2, -1},
        {134, -1, 51, -1, 133, 133, 103, -1, 16385, 15, 3, -1, 16386, 6, 2, -1},
        {93, -1, 51, -1, 133, 133, 103, -1, 16385, 4, 3, -1, 16386, 6, 2, -1},
        {151, -1, 51, -1, 133, 133, 103, -1, 16385, 2, 3, -1, 16386, 6, 2, -1}
    };
    /**
     * Set while the framed menu panel is shown; drawBackgroundTiles draws the panel and
     * drawScreenChrome shows the soft key images only while it is true, and the commands that
     * start the game or leave the menu clear it.
     */
    static boolean scrolling = false;
    /**
     * Index into screenScripts of the screen shown, -1 before any screen has been opened.
     */
    static int currentScreen = -1;
    /**
     * Index of the selected entry, not of its shorts; its fields start at selectedIndex << 2, e.g.
     * entry 3 at offset 12.
     */
    static int selectedIndex = 0;
    /**
     * Holds triples pushed as screen, selected index, scrollY; popScreen pops them in the reverse
     * order, so pushes and pops must always come in threes.
     */
    static Stack navStack = new Stack();
    /**
     * Captions resolved by enterScreen, one per entry; type 2, 3, 103 and 104 entries keep null
     * here.
     */
    static String[] itemTexts = null;
    /**
     * Wrapped lines of each text entry (types 103 and 104) in table order; drawBackground and
     * measureScreenHeight walk it with their own counter.
     */
    static String[][] wrappedTexts = null;
    static int itemCount = 0;
    /**
     * State of each check-box entry (type 102) in table order: 1 checked, 2 unchecked.
     */
    static byte[] checkStates;
    /**
     * Argument and text id of the screen's type 3 and type 2 entries, -1 when absent;
     * drawScreenChrome uses the text ids as the clips of the soft key images.
     */
    static int sliderIndex = -1;
    static int optionIndex = -1;
    static int sliderImageId = -1;
    static int optionImageId = -1;
    /**
     * Visibility facts recorded by drawBackground on every frame and read by the next key press:
     * whether a selectable entry shows below visible text, the first such entry, whether one shows
     * above it, and a text entry to jump back to.
     */
    static boolean moreBelow = false;
    static boolean hasHiddenSelectable = false;
    static boolean hasVisibleItem = false;
    static int lastVisibleIndex = 0;
    static int firstBelowIndex = -1;
    static int skipToIndex = -1;

    /**
     * Six persisted flags stored as record 1; isSettingOn(0) is derived from slots 1, 2 and 5,
     * which setSetting keeps mutually exclusive, and slot 3 is a separate on/off option.
     */
    private static byte[] settings = new byte[6];
    /**
     * Ten shorts per image: [0] archive id, [1] columns, [2] rows, [3] anchor, [4] and [5] cell
     * width and height set by loadImages, [6] and [7] draw offsets, [8] a byte from /gt, [9] the
     * load flag; a raw index such as 1105 is image 110, field 5.
     */
    public static short[] imageInfo = null;
    /**
     * Animations: row 0 is a placeholder, every other row holds image index, next animation,
     * timing mode, then (duration, frame clip) pairs from index 3.
     */
    public static short[][] spriteTable = null;
    public static Image[] images = null;
    /**
     * Seven shorts per sprite cell: column, row, width, height, x offset, y offset, transform; a
     * raw index such as 108 is cell 15, field 3.
     */
    public static short[] spriteParams = null;
    /**
     * Reused read buffer for the /i archive; loadImages grows it to the largest file it meets.
     */
    private static byte[] scratchBuffer = new byte[16383];

    /**
     * Singletons set by the constructor; static helpers reach resources through instance and the
     * menu through canvas, so none of them may run before it.
     */
    static GameCanvas canvas = null;
    static GameMidlet instance = null;

    /**
     * Opens a resource of the application.
     *
     * @throws NullPointerException if the resource is not found
     */
    public static DataInputStream openResource(String name) throws NullPointerException {
        DataInputStream is = null;

        try {
            // A relative name resolves against this class's package; in the default package names
            // such as f and c therefore reach root-level resources.
            InputStream ris = instance.getClass().getResourceAsStream(name);
            if (ris != null) {
                is = new DataInputStream(ris);
            }
        } catch (Exception e) {}

        // Any lookup failure becomes a NullPointerException, so callers such as loadFonts and
        // loadColors catch Exception and keep their defaults.
        if (is == null)
            throw new NullPointerException();

        return is;
    }

    /**
     * Breaks text into lines narrower than width minus margin spaces and returns them trimmed and
     * prefixed by margin spaces. Words end at the first wrapChars character; they collect in
     * currLine, full lines move into block separated by newlines and are counted in linescount,
     * and block is split into linescount + 1 lines at the end. Example with 6-pixel characters and
     * width 40: in one two three the word one plus space sets line to 30, two does not fit and
     * flushes one, three flushes two, giving one, two, three.
     */
    public static String[] wrapText(String text, Font font, int width, int margin) {
        int line = 0;
        int linescount = 0;
        String currLine = "";
        String block = "";
        // Narrows the usable width by the margin spaces, e.g. margin 2 with 5-pixel spaces takes
        // 10 pixels, matching the spaces later prefixed to each line.
        if (margin > 0)
            width -= margin * font.charWidth(' ');

        while (text.length() > 0) {
            int pos = text.length();
            // Finds the earliest break character; the word runs up to and including it, or to the
            // end of text when none occurs.
            for (int c = 0; c < wrapChars.length; c++) {
                int index = text.indexOf(wrapChars[c]);
                if (index < pos && index != -1) pos = index;
            }

            String tword;
            if (pos == text.length()) {
                tword = text.substring(0, pos);
                text = "";
            } else {
                tword = text.substring(0, pos + 1);
                text = text.substring(pos + 1, text.length());
            }

            int wordwidth = textWidth(tword, font);
            // A word whose trim changes its length adds one space width to the running width; trim
            // also drops a leading newline, so such words count as well.
            int space = 0;
            if (tword.trim().length() != tword.length())
                space = font.charWidth(' ');

            // The word joins the current line only when the total stays strictly below width and
            // the line holds no newline yet; a newline already in the line forces a flush.
            if (line + wordwidth < width && currLine.indexOf('\n') == -1) {
                currLine += tword;
                line += wordwidth + space;
            } else if (wordwidth > width) {
                // the word is wider than a line: break it by characters
                int i = 0;
                // Advances i over the leading characters that still fit after the current line's
                // width; it stops at the first that does not.
                while (i < tword.length()) {
                    if (line + font.charWidth(tword.charAt(i)) < width) {
                        line += font.charWidth(tword.charAt(i));
                        i++;
                        continue;
                    }
                    // Moves all but the last fitting character onto the current line, leaving one
                    // character of slack, and recomputes the remainder's width.
                    if (i > 1) {
                        currLine = currLine + tword.substring(0, i - 1);
                        tword = tword.substring(i - 1, tword.length());
                        wordwidth = textWidth(tword, font);
                    }
                    // When the remainder fits a line of its own, the current line is flushed and
                    // the remainder starts the next; a line beginning with a newline counts one
                    // extra line.
                    if (wordwidth < width) {
                        if (currLine.indexOf('\n') == 0)
                            linescount++;
                        block = block + currLine;
                        if (currLine.indexOf('\n') == -1 || currLine.indexOf('\n') == 0)
                            block += '\n';
                        currLine = tword;
                        line = wordwidth + space;
                        linescount++;
                        break;
                    }
                    // The remainder is still too wide: flush, start an empty line and rescan the
                    // remainder from its first character.
                    if (currLine.indexOf('\n') == 0)
                        linescount++;
                    block = block + currLine;
                    if (currLine.indexOf("\n") == -1 || currLine.indexOf('\n') == 0)
                        block += '\n';
                    currLine = "";
                    linescount++;
                    line = 0;
                    i = 0;
                }
            } else {
                // The word does not fit: flush the current line with a newline unless it or the
                // word already supplies one, and count the line under the matching conditions.
                if (currLine.length() > 0) {
                    block = block + currLine;
                    if (currLine.indexOf('\n') == -1 && tword.indexOf('\n') != 0)
                        block += '\n';
                    if (tword.indexOf('\n') != 0 || text.indexOf('\n') == 0 && tword.indexOf('\n') == 0 || currLine.indexOf('\n') != -1)
                        linescount++;
                }
                currLine = tword;
                line = wordwidth + space;
            }

            // The last word is appended without a trailing newline, so the final line needs no
            // separator.
            if (text.length() == 0 && tword.length() > 0) {
                block = block + currLine;
            }
        }

        // linescount counts separators, so the array gets one more slot; the loop stops at that
        // count or when no newline remains.
        String[] blockArr = new String[linescount + 1];
        String stringStart = "";
        if (margin > 0) {
            for (int i = 0; i < margin; i++)
                stringStart += ' ';
        }
        int p = 0;
        int index1;
        // Each pass cuts the text before the next newline, trims it and prefixes the margin
        // spaces.
        for (index1 = 0; p != -1 && linescount + 1 != index1; index1++) {
            p = block.indexOf("\n");
            String s;
            if (p == -1) {
                s = block.substring(0, block.length());
            } else {
                s = block.substring(0, p);
            }
            blockArr[index1] = s.trim();
            if (margin > 0) {
                blockArr[index1] = stringStart + blockArr[index1];
            }
            // No newline left: all text has been copied, so block is emptied.
            if (p >= block.length() || p == -1) {
                block = "";
                break;
            }
            block = block.substring(p + 1, block.length());
        }
        if (linescount > 0 && block.length() > 0) {
            if (margin > 0) {
                blockArr[index1] = stringStart + block;
            } else {
                blockArr[index1] = block;
            }
        }

        return blockArr;
    }

    /**
     * Measures the whole string with one charsWidth call over its characters.
     */
    public static int textWidth(String text, Font font) {
        return (font.charsWidth(text.toCharArray(), 0, text.length()));
    }

    /**
     * Returns a value from lower to upper inclusive, in either argument order; e.g. lower 3 and
     * upper 5 give 3 + r % 3, one of 3, 4 and 5.
     */
    public static final int randomBetween(int lower, int upper) {
        if (upper == lower) {
            return lower;
        }
        if (upper < lower) {
            // swap
            int t = lower;
            lower = upper;
            upper = t;
        }

        // Masking the sign bit keeps the remainder non-negative, which a plain nextInt() % n would
        // not.
        return lower + (random.nextInt() & 0x7fffffff) % ((upper - lower) + 1);
    }

    /**
     * Random number between 0 and maxval-1, or 0 if maxval is not positive
     */
    public final static int randomBelow(int maxval) {
        if (maxval <= 0) return 0;
        // Same sign masking; maxval 4 yields 0 to 3.
        return (random.nextInt() & 0x7fffffff) % maxval;
    }

    /**
     * Reads a string prefixed by its big-endian 16-bit length
     */
    public static String readPrefixedString(InputStream is) {
        String string = null;
        if (is == null) return null;

        try {
            byte bytes[] = new byte[2];

            // Reads the two big-endian length bytes, e.g. 0x01 0x02 gives 258; a length of 0
            // returns null rather than an empty string.
            is.read(bytes);
            int len = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);

            if (len > 0) {
                byte[] b = new byte[len];
                // readFully waits for all len bytes; a shorter stream throws and the result
                // becomes null.
                new DataInputStream(is).readFully(b);
                // Bytes are decoded with the platform's default character encoding.
                string = new String(b);
            }
        } catch (Exception e) {
            string = null;
        }

        return string;
    }

    /**
     * Reads /mi and adjusts the menus from it. The resource holds a length-prefixed caption for
     * stringTable[0] and an ASCII mode digit, then per mode a URL, an application property name,
     * or counted string triples and pairs followed by six colors. The caption becomes a new
     * command entry on screen 0, mode 2 retargets screen 5 and prepares text box 4, and each
     * string pair becomes an option entry on screen 18. Requires instance and canvas to be set.
     */
    public static void loadGameData() {
        InputStream is = null;
        appUrl = null;
        // With 767 slots the counts in /mi must keep 1 + 3 * entryCount + 2 * extraEntryCount
        // within 767; a larger count throws and ends reading.
        stringTable = new String[767];
        infoMode = -1;
        extraEntryCount = 0;
        try {
            is = instance.getClass().getResourceAsStream("/mi");
            stringTable[0] = readPrefixedString(is);
            byte[] b = new byte[1];
            is.read(b);
            // The mode is one ASCII digit: byte '2' gives 2; a non-digit throws, reading stops and
            // infoMode stays -1.
            infoMode = Integer.parseInt(new String(b));
            switch (infoMode) {
                case 0:
                case 1:
                    // Mode 0 stores the URL itself; mode 1 stores the name of an application
                    // property whose value is the URL.
                    if (infoMode == 0) {
                        appUrl = readPrefixedString(is);
                        break;
                    }
                    if (infoMode == 1) {
                        String propName = readPrefixedString(is);
                        appUrl = instance.getAppProperty(propName);
                    }
                    break;
                case 2: {
                    b = new byte[1];
                    is.read(b);
                    // Masking reads the count as unsigned, 0 to 255.
                    entryCount = b[0] & 0xFF;
                    int index = 1;
                    for (int n = 0; n < entryCount; n++) {
                        // Triples start at slot 1, so triple n occupies slots 1 + 3n to 3 + 3n.
                        stringTable[index + 0] = readPrefixedString(is);
                        stringTable[index + 1] = readPrefixedString(is);
                        stringTable[index + 2] = readPrefixedString(is);
                        index += 3;
                    }
                    b = new byte[1];
                    is.read(b);
                    extraEntryCount = b[0] & 0xFF;
                    if (extraEntryCount != 0) {
                        // Pairs follow the triples: with entryCount 2 the first pair is at slots 7
                        // and 8.
                        index = 1 + entryCount * 3;
                        for (int n = 0; n < extraEntryCount; n++) {
                            stringTable[index + 0] = readPrefixedString(is);
                            stringTable[index + 1] = readPrefixedString(is);
                            index += 2;
                        }
                    }
                    colorPalette = new int[6];
                    for (int n = 0; n < 6; n++) {
                        b = new byte[4];
                        is.read(b);
                        // Four bytes form a big-endian int, e.g. 00 FF 80 00 gives 0x00FF8000.
                        colorPalette[n] = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            // When the resource is missing is is null, and the close throws and is swallowed.
            try { is.close(); } catch (Exception e) {}
        }

        try {
            softKeyIcons = Image.createImage("/mg/softkeyicons.png");
        } catch (Exception e) { softKeyIcons = null; }

        // Only a present caption adds the entry; it goes right after the entry whose text id is
        // 143, or at the end of screen 0 when there is none.
        if (stringTable[0] != null) {
            int screenIndex = findScreenItemIndex(0, 143);

            // length / 4 - 1 is the last entry, so the insert at index + 1 appends.
            if (screenIndex == -1) screenIndex = screenScripts[0].length / 4 - 1;

            if (infoMode == 2) {
                // Text id 32000 resolves to stringTable[0]; the command is 23 (canvas state 6) in
                // mode 2 and 5 (open appUrl) otherwise.
                insertScreenItem(0, screenIndex + 1, 32000, 23, 101, -1);
            } else {
                insertScreenItem(0, screenIndex + 1, 32000, 5, 101, -1);
            }
        }

        if (infoMode == 2) {
            // On screen 5 the first selectable entry's text becomes stringTable[3] and its extra
            // value 32002, which openLink turns into stringTable[2] as the URL.
            int idx = firstSelectable(5);
            screenScripts[5][(idx << 2) + 0] = 32003;
            screenScripts[5][(idx << 2) + 3] = 32002;

            // Text box 4 takes the lower half of the screen, where paintScreen later draws the
            // selected entry's text.
            canvas.setTextBox(4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight >> 1, 52);
            canvas.setTextBoxVisible(4, true);
            canvas.setTextBoxState(4, 0, -1);
            canvas.setTextBoxStyle(4, 57);
        }

        if (extraEntryCount != 0) {
            for (int i = 0; i < extraEntryCount; i++) {
                // Pair i shows its first string as caption and keeps 32000 plus the index of its
                // second string as extra value; with entryCount 2 and i 0 that is text 32007 and
                // extra 32008.
                insertScreenItem(18, i, 32001 + entryCount * 3 + (i * 2 + 0), 5, 106, 32001 + entryCount * 3 + (i * 2 + 1));
            }
        }
    }

    /**
     * Asks the platform to open a link and returns true when the request was made. In mode 2 the
     * selected entry's extra value minus 32000 picks the URL, e.g. 32002 gives stringTable[2];
     * other modes use appUrl as loaded. A null URL or any exception yields false, and command 5
     * then rebuilds the screen instead of exiting.
     */
    public static boolean openLink() {
        boolean result = false;
        try {
            if (infoMode == 2) {
                short id = (short) (screenScripts[currentScreen][(selectedIndex << 2) + 3] - 32000);
                appUrl = stringTable[id];
            }
            if (appUrl != null) {
                instance.platformRequest(appUrl);
                result = true;
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Paints the link screens from colorPalette, so it needs the palette that only infoMode 2
     * loads. Screen 18 draws the logo, its option entries and the soft keys; other screens draw
     * the logo and the first selectable entry's text in text box 4 between logo and soft keys, and
     * both then add the side arrows.
     */
    static void paintScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (currentScreen == 18)
            g.setColor(colorPalette[2]);
        else
            g.setColor(colorPalette[0]);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int topY = 0;

        switch (currentScreen) {
            case 18: {
                int x = GameCanvas.screenWidth >> 1;
                // The logo's top margin is a sixth of the horizontal space beside it, e.g. screen
                // width 240 and logo width 180 give 10.
                int y = (GameCanvas.screenWidth - logoImage.getWidth()) / 6;
                g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.HCENTER);
                drawBackground(g);
                drawSoftKeys(g);
                break;
            }
            default: {
                if (logoImage == null) break;
                try {
                    // draw top image
                    int x = GameCanvas.screenWidth >> 1;
                    // Here a third of that space; topY then moves below the logo by the same
                    // margin again: 240 and a 180 by 60 logo give a margin of 20 and topY 100.
                    topY = (GameCanvas.screenWidth - logoImage.getWidth()) / 3;
                    g.drawImage(logoImage, x, topY, Graphics.TOP | Graphics.HCENTER);
                    topY = topY * 2 + logoImage.getHeight();
                } catch (Exception e) {}
                int selectedMenuItemIndex = firstSelectable(currentScreen);
                Font currentFont = GameCanvas.fonts[3];
                g.setFont(currentFont);
                int bottomY = drawSoftKeys(g);
                g.setClip(0, topY, GameCanvas.screenWidth, GameCanvas.screenHeight - topY);
                g.setColor(colorPalette[1]);
                // The text box height leaves out the soft key bar whose height drawSoftKeys
                // returned.
                canvas.setTextBox(4, 0, topY, GameCanvas.screenWidth, GameCanvas.screenHeight - topY - bottomY, 52);
                canvas.drawTextBox(itemText((short) currentScreen, (short) selectedMenuItemIndex), 4, 3, g);
                break;
            }
        }

        // draw soft keys
        if (softKeyIcons != null && logoImage != null) {
            int midY = GameCanvas.screenHeight >> 1;

            // Each arrow shows one of the six icon cells: the clip keeps one cell width and the
            // strip is shifted so cell 5 lands at the left edge and cell 4 at the right; with a
            // 120-pixel strip sw is 20 and the left draw starts at -100.
            int sw = softKeyIcons.getWidth() / 6;

            g.setClip(0, 0, sw, GameCanvas.screenHeight);
            g.drawImage(softKeyIcons, 0 - (sw * 5), midY, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(GameCanvas.screenWidth - sw, 0, sw, GameCanvas.screenHeight);
            g.drawImage(softKeyIcons, GameCanvas.screenWidth - sw - (sw * 4), midY, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * Returns nine fonts: all default, then replaced in order by descriptors from resource f, a
     * count followed by one short of bit flags per font. Bit 0 monospace or else bit 2
     * proportional, bit 4 small or else bit 5 large, bit 6 bold, bit 7 italic, bit 8 underlined;
     * clear bits leave system face, medium size and plain style, which are 0. Example: 0x50 sets
     * bits 4 and 6, a small bold system font. A missing resource or more than nine descriptors
     * stops reading with the fonts read so far.
     */
    public static Font[] loadFonts() {
        Font[] result = new Font[9];
        for (int i = 0; i < 9; ++i) {
            result[i] = Font.getDefaultFont();
        }

        try {
            DataInputStream is = openResource("f");
            short fontCount = is.readShort();
            for (int i = 0; i < fontCount; i++) {
                short props = is.readShort();
                int face, size, style;
                face = size = style = 0;
                if ((props >> 0 & 1) == 1)
                    face = Font.FACE_MONOSPACE;
                else if ((props >> 2 & 1) == 1)
                    face = Font.FACE_PROPORTIONAL;

                if ((props >> 4 & 1) == 1)
                    size = Font.SIZE_SMALL;
                else if ((props >> 5 & 1) == 1)
                    size = Font.SIZE_LARGE;

                if ((props >> 6 & 1) == 1)
                    style = Font.STYLE_BOLD;

                if ((props >> 7 & 1) == 1)
                    style |= Font.STYLE_ITALIC;

                if ((props >> 8 & 1) == 1)
                    style |= Font.STYLE_UNDERLINED;

                result[i] = Font.getFont(face, style, size);
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Reads an int count and that many ints from resource c; returns null when the resource is
     * missing, and on a failure part way the unread slots stay 0.
     */
    public int[] loadColors() {
        int[] result = null;

        try {
            DataInputStream is = openResource("c");
            int count = is.readInt();
            result = new int[count];
            for (int i = 0; i < count; i++) {
                result[i] = is.readInt();
            }
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Opens without creating; any failure, including a missing store, counts as no record.
     */
    public final static boolean saveRecordExists(int id) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name + id, false);
        } catch (Exception e) {
            return false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) { }
        }

        return true;
    }

    /**
     * Deletes a record store
     */
    public final static void deleteSaveRecord(int id) {
        // Empties record 1 first when it is the only record, then removes the whole store; errors
        // are ignored.
        if (!saveRecordExists(id)) return;

        try {
            RecordStore store = RecordStore.openRecordStore(name + id, false);
            if (store.getNumRecords() == 1) {
                store.deleteRecord(1);
            }

            store.closeRecordStore();
            RecordStore.deleteRecordStore(name + id);
        } catch (Exception e) { }
    }

    /**
     * Tries to read a byte array from the record store
     *
     *  recordStatus==0: Success
     *  recordStatus==-1: Exception
     */
    public final static byte[] readSaveRecord(int id) {
        byte[] bytes = null;

        // Starts as failure so any exception leaves -1; only record 1 of the store is read.
        recordStatus = -1;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name + id, false);
            bytes = store.getRecord(1);
            recordStatus = 0;
        } catch (Exception e) {
            bytes = null;
            recordStatus = -1;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }

        return bytes;
    }

    /**
     * Writes to a record store.
     *  recordStatus==0: Success
     *  recordStatus==-1: other error
     *  recordStatus==-2: Not Enough Space or store not found
     */
    public final static int writeSaveRecord(int id, byte[] data) {
        // Success is assumed until a step fails.
        recordStatus = 0;
        boolean created = false;

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name + id, true);

            // A new or empty store first gets a one-byte record so that record 1 exists for
            // setRecord; created marks it so the store is removed again if the write does not
            // happen.
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                created = true;
            }

            // Requires free space of twice the data length: 6 bytes of settings need 12 bytes
            // available, otherwise the status is -2 and record 1 keeps its old contents.
            if (store.getSizeAvailable() < data.length * 2) {
                recordStatus = -2;
            } else {
                store.setRecord(1, data, 0, data.length);
                created = false;
            }
        } catch (RecordStoreNotFoundException e) {
            recordStatus = -2;
        } catch (Exception e) {
            recordStatus = -1;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                // Removes a store this call created but could not fill, so no placeholder record
                // stays behind.
                if (created) deleteSaveRecord(id);
            } catch (Exception e) { }
        }

        return recordStatus;
    }

    /**
     * One buffer is reused; writeStream wraps it once, so resetting the buffer also clears what
     * the stream wrote.
     */
    public static void resetWriteBuffer() {
        if (writeBytes == null) {
            writeBytes = new ByteArrayOutputStream();
        } else {
            writeBytes.reset();
        }

        if (writeStream == null) {
            writeStream = new DataOutputStream(writeBytes);
        }
    }

    public static void saveRecordFromBuffer(int id) {
        // Nothing is written when the buffer was never created or is empty, so an empty buffer
        // never replaces a stored record.
        if (writeBytes != null) {
            byte[] data = writeBytes.toByteArray();
            if (data.length > 0) {
                writeSaveRecord(id, data);
            }
        }
    }

    public static void openSaveRecord(int id) {
        // The write buffer is emptied as part of opening a record for reading.
        resetWriteBuffer();

        byte[] data = readSaveRecord(id);
        // The read streams change only when the record was read; on failure the previous streams,
        // or null, stay.
        if (data != null) {
            readBytes = new ByteArrayInputStream(data);
            readStream = new DataInputStream(readBytes);
        }
    }

    static final byte LANG_FORMAT_NONE = 0;
    static final byte LANG_FORMAT_DEFAULT = 1;
    static final byte LANG_FORMAT_LOCALE = 2;
    static final byte LANG_FORMAT_LOCALE_MAP = 3;

    /**
     * Reads the /ldf header: one ignored byte, the format byte, a length byte and that many bytes
     * of default language name, and in LOCALE_MAP format a count byte followed by length-prefixed
     * key and value strings. Returns 0 on success and -1 when the resource is missing or any read
     * fails.
     */
    public static int loadLangHeader() {
        InputStream is;
        try {
            is = instance.getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (is == null) return -1;

        try {
            is.read();
            langFormat = (byte) is.read();

            // Lengths are signed bytes, so a value above 127 becomes negative, array creation
            // throws and the header is rejected with -1.
            byte nameLength = (byte) is.read();
            byte[] langName = new byte[nameLength];
            is.read(langName);
            defaultLang = new String(langName);

            if (langFormat == LANG_FORMAT_LOCALE_MAP) {
                byte langMapSize = (byte) is.read();
                langOverrides = new String[langMapSize][2];

                for (int i = 0; i < langMapSize; i++) {
                    byte langKeyLength = (byte) is.read();
                    byte[] langKey = new byte[langKeyLength];
                    is.read(langKey);
                    langOverrides[i][0] = new String(langKey);

                    byte langVLength = (byte) is.read();
                    byte[] langValue = new byte[langVLength];
                    is.read(langValue);
                    langOverrides[i][1] = new String(langValue);
                }
            }
        } catch (Exception e) {
            return -1;
        }

        try {
            is.close();
        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    /**
     * Chooses the language file for lang, reads it into langData and returns 0, or -1 on failure.
     * Format NONE fails at once, DEFAULT uses defaultLang, LOCALE uses lang itself and LOCALE_MAP
     * looks lang up in langOverrides, falling back to defaultLang when absent. A missing file is
     * retried under defaultLang before giving up.
     */
    public static int loadLanguage(String lang) {
        InputStream is = null;

        int errorCode = 0;

        String langName = null;

        try {
            switch (langFormat) {
                case LANG_FORMAT_NONE:
                    errorCode = -1;
                    break;
                case LANG_FORMAT_DEFAULT:
                    langName = defaultLang;
                    break;
                case LANG_FORMAT_LOCALE:
                    langName = lang;
                    break;
                case LANG_FORMAT_LOCALE_MAP:
                    boolean searching = true;
                    for (int i = 0; i < langOverrides.length && searching; i++) {
                        // compareTo of 0 is an exact, case-sensitive match; the first matching
                        // pair wins.
                        if (langOverrides[i][0].compareTo(lang) == 0) {
                            langName = langOverrides[i][1];
                            searching = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            if (errorCode == -1)
                return errorCode;

            if (langName == null) {
                langName = defaultLang;
            }

            is = instance.getClass().getResourceAsStream("/lang/" + langName + "." + "lng");
            if ((is == null) && (langName.compareTo(defaultLang) != 0))
                is = instance.getClass().getResourceAsStream("/lang/" + defaultLang + "." + "lng");

            if (is == null)
                return -1;

            // get string table
            byte[] int16 = new byte[2];
            is.read(int16, 0, 2);
            // The file starts with a little-endian length that counts itself: bytes 0x10 0x00 give
            // 16, so 14 bytes follow; a length below 2 is rejected.
            int length = ((int16[1] & 0xff) << 8 | (int16[0] & 0xff)) - 2;
            if (length < 0) {
                return -1;
            }
            byte[] data = new byte[length];
            new DataInputStream(is).readFully(data);
            // langData is replaced only after the whole body has been read.
            langData = data;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                // The finally also runs on the early returns; a null stream throws here and is
                // swallowed.
                is.close();
            } catch (Exception e) {}
        }

        // Reached only after a file body was read in full.
        langLoaded = true;

        return errorCode;
    }

    /**
     * Returns text id as a String, null when no language format is set and an empty string when
     * the id falls outside the table. String id starts at the little-endian offset in bytes 2 * id
     * + 3 and 2 * id + 4 and ends where string id + 1 starts, so it spans langData from begin up
     * to end. Example: id 0 reads its start from bytes 3 and 4 and its end from bytes 5 and 6.
     */
    public static String getText(int id) {
        String result = "";
        if (langFormat == LANG_FORMAT_NONE) return null;

        // Shifting id by one puts i on the byte before the offset pair, hence the + 1 to + 4
        // below.
        id++;
        int i = id * 2;
        if (i < 0 || i >= langData.length) return "";
        int end = (langData[i + 4] & 0xff) << 8 | (langData[i + 3] & 0xff);
        int begin = (langData[i + 2] & 0xff) << 8 | (langData[i + 1] & 0xff);
        byte[] b = new byte[end - begin];
        System.arraycopy(langData, begin, b, 0, b.length);

        // Byte 0 picks the encoding: 0 one byte per character, 1 little-endian UTF-16 pairs, 2
        // modified UTF-8.
        switch (langData[0]) {
            case 0:
                for (int n = 0; n < b.length; n++) result += (char) (b[n] & 0xff);
                break;
            case 1: {
                StringBuffer sb = new StringBuffer(b.length / 2);
                for (int n = 0; n < b.length - 1; n += 2) {
                    sb.append((char) (((b[n + 1] & 0xff) << 8) | (b[n] & 0xff)));
                }
                // Carriage returns become newlines so wrapText breaks at them; encoding 0 keeps
                // them as they are.
                result = sb.toString().replace('\r', '\n');
                break;
            }
            case 2: {
                // readUTF needs a big-endian length prefix, so two bytes are prepended: a 5-byte
                // string gets 0x00 0x05.
                byte[] bytes = new byte[b.length + 2];
                bytes[0] = (byte) (b.length >>> 8);
                bytes[1] = (byte) (b.length);
                System.arraycopy(b, 0, bytes, 2, b.length);
                try {
                    result = new DataInputStream(new ByteArrayInputStream(bytes)).readUTF().replace('\r', '\n');
                } catch (Exception e) {
                }
                break;
            }
            default:
                break;
        }

        return result;
    }

    /**
     * Makes sure table row id has a usable player. A bound row keeps its binding; otherwise it
     * shares the player of any row loaded from the same resource, and only failing that creates,
     * realizes and prefetches a new player from the resource. If the player the row points at is
     * still null, every row of that resource is unbound and the load is retried, at most twice
     * overall as counted by reloadCount.
     */
    public static void loadTrack(int id) {
        if (id < 0) return;
        int aid = trackTable[id][0];
        int resid = trackTable[id][1];
        int ext = trackTable[id][2];
        boolean alloc = true;
        // A resource number in column 1 means the row is bound already.
        if (trackSlots[id][1] != -1)
            alloc = false;
        if (alloc) {
            // share a player already loaded for the same resource
            for (int ti = 0; ti < trackCount; ti++) {
                if (trackSlots[ti][1] == resid) {
                    alloc = false;
                    trackSlots[id][0] = aid;
                    trackSlots[id][1] = trackSlots[ti][1];
                    // Column 2 points at the row that owns the shared player; the player itself
                    // stays in that row's slot.
                    trackSlots[id][2] = ti;
                    break;
                }
            }
        }
        if (alloc) {
            String prefix = "";
            // Numbers below 10 get a leading zero: resource 3 with extension 0 gives /03.mid,
            // resource 250 with extension 1 gives /250.amr.
            if (resid < 10)
                prefix = "0";
            String soundName = "/" + prefix + resid + audioExtensions[ext];
            String contentType = audioMimeTypes[ext];
            InputStream audioStream = null;
            try {
                audioStream = instance.getClass().getResourceAsStream(soundName);
            } catch (Exception e) {}
            // Each step has its own catch, so later steps still run after a failure; a failed
            // createPlayer leaves the slot null for the check below.
            try {
                audioStream.available();
                trackPlayers[id] = Manager.createPlayer(audioStream, contentType);
            } catch (Exception e) {}
            Player p = (Player) trackPlayers[id];
            try {
                p.realize();
            } catch (Exception e) {}
            try {
                p.prefetch();
            } catch (Exception e) {}
            try {
                // The MIDlet listens to every player; playerUpdate maps the events back to table
                // rows.
                p.addPlayerListener(instance);
            } catch (Exception e) {}
            trackPlayers[id] = p;
            trackSlots[id][0] = aid;
            trackSlots[id][2] = id;
            trackSlots[id][1] = resid;
            try {
                audioStream.close();
            } catch (Exception e) {}
        }

        // A null player at the bound index means the load failed: all rows of that resource are
        // reset to -1 so the retry creates a fresh player.
        if (trackPlayers[trackSlots[id][2]] == null) {
            for (int ti = 0; ti < trackCount; ti++) {
                if (trackSlots[ti][1] == trackSlots[id][1]) {
                    trackSlots[ti][2] = -1;
                    trackSlots[ti][1] = -1;
                    trackSlots[ti][0] = -1;
                }
            }
            reloadCount++;
            if (reloadCount <= 2)
                loadTrack(id);
        }
    }

    /**
     * Starts the track with audio id inId when its priority is at least the highest among playing
     * tracks, or strictly above it when preferGreaterOrEqual is false. Example: with a priority 4
     * track playing, a priority 3 request is dropped and a priority 5 request first stops lower
     * tracks through stopConflictingTracks. The player is loaded on demand and must be PREFETCHED
     * within three attempts, releasing all tracks between attempts; it then plays once at the
     * effect or music volume.
     */
    public static void playTrack(int inId) {
        Player p = null;
        int id = findTrackSlot(inId);
        // Integer.MIN_VALUE stands for nothing playing, so any priority passes.
        int nowPriority = Integer.MIN_VALUE;
        if (id >= 0) {
            for (int i = 0; i < trackCount; i++) {
                if (trackStates[i] == 0) {
                    int prior = trackTable[i][3];
                    if (nowPriority < prior)
                        nowPriority = prior;
                }
            }
            boolean play = false;
            if (id >= 0) {
                int priority = trackTable[id][3];
                play = preferGreaterOrEqual ? priority >= nowPriority : priority > nowPriority;
            }
            if (play) {
                stopConflictingTracks(inId);
                int playerId = trackSlots[id][2];
                boolean success = false;
                // Each attempt loads the row if unbound and accepts only a prefetched player;
                // otherwise all tracks are released to free resources before the next attempt.
                while (!success && playRetries < 3) {
                    if (playerId < 0) {
                        loadTrack(id);
                        playerId = trackSlots[id][2];
                    }
                    if (playerId >= 0 && trackPlayers[playerId] != null) {
                        p = (Player) trackPlayers[playerId];
                        success = p.getState() == Player.PREFETCHED;
                        if (!success)
                            releaseAllTracks();
                    }
                    playRetries++;
                }
                playRetries = 0;
                if (success) {
                    try {
                        int state = p.getState();
                        if (state != Player.PREFETCHED && state != Player.CLOSED)
                            p.prefetch();
                    } catch (Exception e) {
                        return;
                    }
                    try {
                        // A loop count of 1 plays once; repeats come from handleTrackEnd on
                        // END_OF_MEDIA.
                        p.setLoopCount(1);
                        p.start();
                        trackStates[id] = 0;
                    } catch (Exception e) {}
                    try {
                        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                        // Flag bit 5 marks an effect: rows with flags 39 have it and use
                        // sfxVolume, rows with 15 or 7 do not and use musicVolume.
                        if (((trackTable[id][4] >> 5) & 1) == 1) {
                            vc.setLevel(255 * sfxVolume / 125);
                        } else {
                            vc.setLevel(255 * musicVolume / 125);
                        }
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Stops the player bound to audio id; flag bit 1 keeps it loaded for reuse, otherwise it is
     * deallocated and closed and the row is unbound with state -1.
     */
    public static void stopTrack(int id) {
        if (id >= 0) {
            int slot = findTrackSlot(id);
            int playerID = trackSlots[slot][2];
            if (playerID >= 0) {
                Player p = (Player) trackPlayers[playerID];
                try {
                    if (p.getState() != Player.CLOSED)
                        p.stop();
                } catch (Exception e) {}
                // State 1 is set even when the player stays loaded.
                trackStates[slot] = 1;
                boolean dispose = ((trackTable[slot][4] >> 1) & 1) != 1;
                if (dispose) {
                    try {
                        if (p.getState() == Player.PREFETCHED)
                            p.deallocate();
                        if (p.getState() == Player.REALIZED || p.getState() == Player.UNREALIZED)
                            p.close();
                    } catch (Exception e) {}
                    trackPlayers[slot] = null;
                    trackSlots[slot][0] = -1;
                    trackSlots[slot][1] = -1;
                    trackSlots[slot][2] = -1;
                    trackStates[slot] = -1;
                }
            }
        }
    }

    /**
     * Player callback: finds the index of the player, then the playing row bound to it, and reacts
     * only for that row. STOPPED releases it; END_OF_MEDIA releases it, marks it ended (state 2)
     * and lets handleTrackEnd start a follow-up or another loop. Events for players without a
     * playing row, and all events while suspended, are ignored.
     */
    public void playerUpdate(Player player, String event, Object message) {
        if (suspended)
            return;
        int pi = -1;
        for (int i = 0; i < trackCount; i++) {
            if (player == trackPlayers[i]) {
                pi = i;
                break;
            }
        }
        int id = -1;
        int trackId = -1;
        for (int i = 0; i < trackCount; i++) {
            if (pi == trackSlots[i][2] && trackStates[i] == 0) {
                id = trackSlots[i][0];
                trackId = findTrackSlot(id);
                break;
            }
        }
        if (trackId >= 0) {
            // Events are compared by reference with the PlayerListener constants.
            if (event == PlayerListener.STOPPED) {
                releaseTrack(id);
                return;
            }
            if (event == PlayerListener.END_OF_MEDIA) {
                releaseTrack(id);
                trackStates[trackId] = 2;
                handleTrackEnd(trackId);
                return;
            }
        }
    }

    /**
     * Builds the track table and per-row arrays, unbinds every row, preloads rows with flag bit 0
     * and moves the loading bar from its current value to 100. Example: starting at 40 with 28
     * rows, row 14 shows 60 * 14 / 28 + 40 = 70. A CommandThread starts when any row has flag bit
     * 2 and none exists yet.
     */
    public static void preloadTracks() {
        int progressState = GameCanvas.loading.progress;
        initTrackTable();
        trackCount = trackTable.length;
        // The arrays are sized only on the first call; later calls reuse them.
        if (trackPlayers == null) {
            trackPlayers = new Object[trackCount];
            trackSlots = new int[trackCount][4];
            trackStates = new byte[trackCount];
            pendingTrackIds = new int[trackCount];
            trackStartTimes = new long[trackCount];
        }
        for (int i = 0; i < trackCount; i++) {
            trackSlots[i][0] = -1;
            trackSlots[i][1] = -1;
            trackSlots[i][2] = -1;
            trackStates[i] = -1;
            pendingTrackIds[i] = -1;
            trackStartTimes[i] = -1L;
            trackPlayers[i] = null;
        }
        // Requests garbage collection after every player reference was dropped and before new
        // players are created.
        System.gc();
        boolean needPlayer = false;
        for (int i = 0; i < trackCount; i++) {
            int a = trackTable[i][4];
            boolean background = (a >> 2 & 1) == 1;
            // bit 0: load the track in advance
            if ((a >> 0 & 1) == 1 && trackPlayers[i] == null) {
                loadTrack(i);
            }
            if (background)
                needPlayer = true;

            GameCanvas.loading.progress = (100 - progressState) * i / trackCount + progressState;
            // Yields so the canvas thread can repaint the loading bar between loads.
            Thread.yield();
        }
        if (needPlayer && soundThread == null) {
            soundThread = new CommandThread();
            soundThread.start();
        }
        initialized = true;
    }

    /**
     * Plays audio id when the settings allow it: with all music off (setting 0) nothing plays, and
     * otherwise the row needs flag bit 3 or 5, setting 2, or to be row 0. A row in a random group
     * plays a random member of the group instead. Background rows (flag bit 2) go to the
     * CommandThread queue, others to playSoundEffect; a row that is not playing is then marked
     * requested, state 4.
     */
    public static void playMusicFor(int id) {
        if (id < 0) return;
        int tableId = findTrackSlot(id);
        if (tableId >= 0) {
            int flags = trackTable[tableId][4];
            // && binds tighter than ||, so setting 0 alone blocks, and the long conjunction blocks
            // only when all four parts hold.
            if (isSettingOn(0) || ((flags >> 3) & 1) != 1 && ((flags >> 5) & 1) != 1 && !isSettingOn(2) && tableId != 0)
                return;

            boolean backgroundSound = ((flags >> 2) & 1) == 1;

            int sound = id;
            if (trackTable[tableId][5] >= 0) {
                Vector subsounds = new Vector(1, 1);
                int group = trackTable[tableId][5];
                // Collects the audio ids of every row in the same group; group 2 holds ids 2, 3
                // and 4, so one of the three is picked.
                for (int i = 0; i < trackCount; i++) {
                    if (trackTable[tableId][5] >= 0 && trackTable[i][5] == group)
                        subsounds.addElement(new Integer(trackTable[i][0]));
                }
                int totalCount = subsounds.size();
                if (totalCount > 1) {
                    sound = ((Integer) subsounds.elementAt(randomBelow(totalCount))).intValue();
                }
            }
            if (backgroundSound) {
                // A new thread is started when the current one is not busy, before the id is
                // queued.
                if (!CommandThread.busy) {
                    soundThread = new CommandThread();
                    soundThread.start();
                }
                CommandThread.enqueue(sound);
            } else {
                playSoundEffect(sound);
            }
            if (trackStates[tableId] != 0)
                trackStates[tableId] = 4;
        }
    }

    /**
     * Stops what the track id overrides: rows of lower or equal priority (only lower when
     * preferGreaterOrEqual is false) that are playing or requested, and every ended row whatever
     * its priority. A row with flag bit 4 is stopped only when its looped bit 3 matches the new
     * track's; other rows are always stopped.
     */
    public static void stopConflictingTracks(int id) {
        int tableId = findTrackSlot(id);
        if (tableId >= 0) {
            int priority = trackTable[tableId][3];
            boolean looped = ((trackTable[tableId][4] >> 3) & 1) == 1;

            for (int i = 0; i < trackCount; i++) {
                boolean st = preferGreaterOrEqual
                        ? trackTable[i][3] <= priority
                        : trackTable[i][3] < priority;
                if (trackStates[i] != 0 && trackStates[i] != 4)
                    st = false;
                if (trackStates[i] == 2)
                    st = true;
                if (st) {
                    int trackId = trackSlots[i][0];
                    int flags = trackTable[i][4];
                    boolean mlooped = ((flags >> 3) & 1) == 1;
                    boolean auto = ((flags >> 4) & 1) == 1;
                    boolean stop = false;
                    if (auto) {
                        if (mlooped && looped || !mlooped && !looped)
                            stop = true;
                    } else {
                        stop = true;
                    }
                    if (stop)
                        finishTrack(trackId, id);
                }
            }
        }
    }

    /**
     * Marks the row stopped and releases it; the test slot > 0 leaves table row 0 alone, and an id
     * not in the table gives -1 and nothing happens.
     */
    public static void finishTrack(int id, int inblock) {
        int slot = findTrackSlot(id);

        if (slot > 0) {
            trackStates[slot] = 1;
            releaseTrack(id);
        }
    }

    /**
     * Background rows (flag bit 2) are handed to CommandThread.handle, others are stopped
     * directly; the id -1 of an unbound row is ignored.
     */
    public static void releaseTrack(int id) {
        if (id >= 0) {
            int i = findTrackSlot(id);
            boolean background = ((trackTable[i][4] >> 2) & 1) == 1;
            if (!background)
                stopTrack(id);
            else
                CommandThread.handle(id);
        }
    }

    /**
     * Decides what follows an ended row. A follow-up id in column 6 is played first, e.g. row 0
     * has follow-up 1 so track 1 starts when track 0 ends. Otherwise a looped row in state 2 plays
     * again, or a different member of its random group. Returns true when something was requested.
     */
    public static boolean handleTrackEnd(int positionInTable) {
        boolean result = false;
        int id = trackSlots[positionInTable][0];

        if (positionInTable >= 0) {
            int flags = trackTable[positionInTable][4];
            boolean looped = ((flags >> 3) & 1) == 1;
            boolean stopped = trackStates[positionInTable] == 2;

            // a follow-up track is configured
            if (trackTable[positionInTable][6] > 0) {
                trackStates[positionInTable] = 2;
                playMusicFor(trackTable[positionInTable][6]);
                return true;
            }

            if (looped && stopped) {
                int sound = id;
                if (trackTable[positionInTable][5] >= 0) {
                    int group = trackTable[positionInTable][5];
                    Vector subsounds = new Vector(1, 1);
                    for (int i = 0; i < trackCount; i++) {
                        // The current id is left out of the list, so the pick below always differs
                        // from the ended track.
                        if (trackTable[positionInTable][5] >= 0 && trackTable[i][5] == group && id != trackTable[i][0])
                            subsounds.addElement(new Integer(trackTable[i][0]));
                    }
                    int totalCount = subsounds.size();
                    if (totalCount > 1) {
                        // Every element differs from id, so this loop runs once.
                        while (sound == id)
                            sound = ((Integer) subsounds.elementAt(randomBelow(totalCount))).intValue();
                    }
                }

                // A row unbound before the end gives id -1; the table's audio id is used instead.
                if (sound < 0)
                    sound = trackTable[positionInTable][0];
                trackStates[positionInTable] = 2;
                playMusicFor(sound);
                result = true;
            }
        }
        return result;
    }

    /**
     * Releases by the audio id stored in each row; unbound rows hold -1 and are skipped by
     * releaseTrack.
     */
    public static void releaseAllTracks() {
        for (int id = 0; id < trackCount; id++) {
            releaseTrack(trackSlots[id][0]);
        }
    }

    public static void playSoundEffect(int soundId) {
        if (suspended) return;
        // playTrack applies the priority rules; here only the suspended flag blocks.
        playTrack(soundId);
        findTrackSlot(lastTrackId);
    }

    /**
     * Replays the remembered track once and clears it.
     */
    public static void playLastTrack() {
        if (lastTrackId >= 0) {
            findTrackSlot(lastTrackId);
            playTrack(lastTrackId);
            lastTrackId = -1;
        }
    }

    /**
     * Releases every playing or requested row; rows that loop (bit 3) or are effects (bit 5) are
     * remembered in pendingTrackIds with state 3 so resumeTracks can restart them.
     */
    public static void pauseAllTracks() {
        suspended = true;
        for (int id = 0; id < trackCount; id++) {
            if (trackStates[id] == 0 || trackStates[id] == 4) {
                int sid = trackSlots[id][0];
                releaseTrack(sid);
                // remember looped and effect tracks so they can be resumed
                if (((trackTable[findTrackSlot(sid)][4] >> 3) & 1) == 1
                        || ((trackTable[findTrackSlot(sid)][4] >> 5) & 1) == 1) {
                    pendingTrackIds[id] = sid;
                    trackStates[id] = 3;
                }
            }
        }
    }

    /**
     * Clears suspended first, since playSoundEffect refuses to play while it is set, then requests
     * each remembered track again.
     */
    public static void resumeTracks() {
        suspended = false;
        for (int id = 0; id < trackCount; id++) {
            if (trackStates[id] == 3) {
                playMusicFor(pendingTrackIds[id]);
            }
        }
    }

    /**
     * Maps an audio id to a table row: first a row currently bound to it, else the row whose table
     * id matches, else -1. Rows and ids differ because rows without a resource are dropped and ids
     * 12 and 11 are listed out of order, so rows are always looked up here.
     */
    public static int findTrackSlot(int id) {
        int i = -1;
        for (int index = 0; index < trackCount; index++) {
            if (trackSlots[index][0] == id) {
                i = index;
                break;
            }
        }
        if (i == -1) {
            for (int index = 0; index < trackCount; index++) {
                if (trackTable[index][0] == id) {
                    return index;
                }
            }
            return i;
        }
        return i;
    }

    /**
     * Keeps only the rows whose resource exists, in order, so trackTable is dense and a row number
     * may differ from its audio id. Example: the row with id 5, resource 10 and extension 0 stays
     * only if /10.mid exists.
     */
    private static void initTrackTable() {
        int count = 0;
        // id, resource id, extension index, priority, flags, group, next track, length
        int[][] audioContainerTable = {
            {0, 0, 0, 4, 15, -1, 1, 14400}, {1, 1, 0, 1, 15, -1, -1, 66666}, {2, 2, 0, 3, 15, 2, -1, 42947},
            {3, 3, 0, 3, 15, 2, -1, 53333}, {4, 4, 0, 3, 15, 2, -1, 55999}, {5, 10, 0, 5, 39, -1, 1, 5588},
            {6, 11, 0, 5, 39, -1, 1, 5168}, {7, 20, 1, 4, 7, -1, -1, 2400}, {8, 21, 1, 2, 7, 3, -1, 1400},
            {9, 22, 1, 2, 7, 3, -1, 1400}, {10, 23, 1, 3, 7, -1, -1, 600}, {12, 31, 1, 3, 7, -1, -1, 400},
            {11, 32, 1, 3, 7, -1, -1, 1800}, {13, 250, 1, 4, 7, 10, -1, 1000}, {14, 251, 1, 4, 7, 10, -1, 1000},
            {15, 252, 1, 4, 7, 10, -1, 1000}, {16, 260, 1, 4, 7, 11, -1, 800}, {17, 261, 1, 4, 7, 11, -1, 800},
            {18, 262, 1, 4, 7, 11, -1, 800}, {19, 270, 1, 1, 7, 12, -1, 800}, {20, 271, 1, 1, 7, 12, -1, 600},
            {21, 272, 1, 1, 7, 12, -1, 600}, {22, 280, 1, 3, 7, 13, -1, 600}, {23, 281, 1, 3, 7, 13, -1, 400},
            {24, 282, 1, 3, 7, 13, -1, 600}, {25, 290, 1, 3, 7, 14, -1, 800}, {26, 291, 1, 3, 7, 14, -1, 600},
            {27, 292, 1, 3, 7, 14, -1, 600}
        };

        int[] present = new int[audioContainerTable.length];
        for (int i = 0; i < audioContainerTable.length; i++) {
            String path;
            if (audioContainerTable[i][1] < 10)
                path = "/0" + audioContainerTable[i][1] + audioExtensions[audioContainerTable[i][2]];
            else
                path = "/" + audioContainerTable[i][1] + audioExtensions[audioContainerTable[i][2]];
            // The name starts with a slash, so resolving it through the String class still finds
            // root-level resources.
            if ("".getClass().getResourceAsStream(path) == null) {
                present[i] = 0;
            } else {
                present[i] = 1;
                count++;
            }
        }
        trackTable = new int[count][8];
        int j = 0;
        for (int i = 0; i < audioContainerTable.length; i++) {
            if (present[i] == 1) {
                System.arraycopy(audioContainerTable[i], 0, trackTable[j], 0, audioContainerTable[i].length);
                j++;
            }
        }
    }

    /**
     * Adds up entry heights by calling the draw helpers with a null Graphics, which only measure,
     * and updates itemCount. Types 2, 3, 51 and 250 take no height; 50 is a title, 102 a check
     * box, 103 and 104 wrapped text, 105 an image, and all other types a plain entry. newY follows
     * the real positions from scrollY because drawSimpleItem still calls scrollToItem for the
     * selected entry, so measuring can move scrollY.
     */
    static int measureScreenHeight(int screen) {
        int result = 0;
        short scr[] = screenScripts[screen];

        itemCount = countItems(screen);

        int textItems = 0;
        int checkItem = 0;
        int newY = scrollY;

        for (int i = 0; i < itemCount; i++) {
            String itemText = null;

            if (itemTexts != null && itemTexts[i] != null) {
                itemText = itemTexts[i];
            }
            switch (scr[(i << 2) + 2]) {
                case 2:
                case 3:
                case 51:
                case 250:
                    break;
                case 50: {
                    int y = drawTitle(null, itemText, 0);
                    result += y;
                    newY += y;
                    break;
                }
                case 102: {
                    int y = drawMenuItem(null, itemText, newY, i == selectedIndex, checkItem);
                    result += y;
                    checkItem++;
                    newY += y;
                    break;
                }
                case 103:
                case 104: {
                    String[] text = wrappedTexts[textItems];
                    textItems++;
                    int y = drawTextBlock(null, text, 0);
                    result += y;
                    newY += y;
                    break;
                }
                case 105: {
                    int y = drawImageItem(null, scr[(i << 2) + 1], 0);
                    result += y;
                    newY += y;
                    break;
                }
                default: {
                    int y = drawSimpleItem(null, itemText, newY, i == selectedIndex);
                    result += y;
                    newY += y;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Computes the menu rectangle and applies per-screen changes to the entry tables before
     * enterScreen reads them. The framed layout takes its margins from image cells; the plain
     * layout (no image 110, in game, screen 8 or screens from 19) uses fixed margins, and a header
     * entry pushes the top down by one header height. Text boxes 0, 1 and 2 are then reset and
     * clipped to the rectangle.
     */
    public static void layoutScreen(short screen) {
        canvas.menuScroll = 0;
        // imageInfo[1094] is field 4, the cell width, of image 109; [1105] is the cell height of
        // image 110 and [1015] that of image 101, since each image has ten fields.
        menuX = imageInfo[1094] + 3;
        menuWidth = GameCanvas.screenWidth - (menuX + 3);
        menuY = imageInfo[1105] + 6;
        menuHeight = GameCanvas.screenHeight - 7 - 6 - imageInfo[1105] - imageInfo[1015];

        if (images[110] == null || GameCanvas.inGame || currentScreen == 8 || currentScreen >= 19) {
            menuX = 15;
            menuWidth = GameCanvas.screenWidth - 18;
            menuY = 6 + imageInfo[1015];
            // [1025] is the cell height of image 102, the top border drawn by drawBackgroundTiles.
            menuHeight = GameCanvas.screenHeight - 7 - imageInfo[1015] - imageInfo[1025] - 6;
        }

        if (hasBlockItem(screen)) {
            menuY += drawHeader(null, null, 0);
            menuHeight -= drawHeader(null, null, 0);
        }

        switch (screen) {
            case 1:
                canvas.loadGame();
                // When bonus i is unlocked, entry 3 + i becomes command 1 with extra value 21 + i,
                // which handleCommand turns into level 20 + i; offsets plus 1, 2 and 3 are
                // argument, type and extra value.
                for (int i = 0; i < canvas.bonusUnlocked.length; i++) {
                    if (canvas.bonusUnlocked[i]) {
                        screenScripts[1][((3 + i) << 2) + 2] = 101;
                        screenScripts[1][((3 + i) << 2) + 1] = 1;
                        screenScripts[1][((3 + i) << 2) + 3] = (short) (21 + i);
                    }
                }
                // Entry 1 (offsets 5 and 6 are its argument and type) is hidden as type 250
                // without a saved level and otherwise runs command 16, which loads the saved game.
                if (canvas.savedLevel == 0) {
                    screenScripts[1][6] = 250;
                    screenScripts[1][5] = -1;
                    break;
                }
                screenScripts[1][6] = 101;
                screenScripts[1][5] = 16;
                break;
            case 2:
            case 15:
                // Screens 2 and 15 edit a copy of the sound flag; see soundOn.
                soundOn = canvas.soundEnabled;
                break;
            case 6:
                // Entry 2 of screen 6 opens its screen outside canvas states 104 and 202 and is
                // hidden in them.
                if (canvas.state != 104 && canvas.state != 202) {
                    screenScripts[6][10] = 100;
                    break;
                }
                screenScripts[6][10] = 250;
                break;
            case 8:
                // Entry i + 1 of screen 8 starts level i; entries up to unlockedLevels are
                // selectable and the rest hidden.
                for (int i = 1; i < 20; i++) {
                    if (i <= canvas.unlockedLevels) {
                        screenScripts[8][((i + 1) << 2) + 2] = 101;
                    } else {
                        screenScripts[8][((i + 1) << 2) + 2] = 250;
                    }
                }
                break;
            case 9:
                // Entry 2 of screen 9 is a type 3 marker: with a score it carries text 16389 and
                // argument 21, which enterScreen turns into sliderImageId and sliderIndex; without
                // one both are -1.
                if (canvas.score <= 0) {
                    screenScripts[9][8] = -1;
                    screenScripts[9][9] = -1;
                    screenScripts[9][10] = 3;
                    break;
                }
                screenScripts[9][8] = 16389;
                screenScripts[9][9] = 21;
                screenScripts[9][10] = 3;
                break;
            case 18: {
                try {
                    logoImage = Image.createImage("/mg/mgsplash.png");
                } catch (Exception e) {}
                // Screen 18 puts the menu under the splash logo and centers it vertically when all
                // actions fit: 4 entries of 20 pixels on a 320-pixel screen give menuY 120 and
                // height 80.
                menuX = 10;
                menuY = 20 + logoImage.getHeight();
                menuWidth = GameCanvas.screenWidth - 20;
                menuHeight = GameCanvas.screenHeight - 20 - menuY - drawSoftKeys(null);
                int w = drawOptionItem(null, null, 0, false);
                int count = countActions(currentScreen);
                if (w * count < menuHeight) {
                    int ww = w * count;
                    menuY = (GameCanvas.screenHeight >> 1) - (ww >> 1);
                    menuHeight = ww;
                }
                break;
            }
            default:
                break;
        }
        canvas.setTextBoxState(2, -1, 0);
        canvas.setTextBoxStyle(2, 4);
        clearMenuState();

        canvas.setTextBoxClip(0, menuX, menuY, menuWidth, menuHeight);
        canvas.setTextBoxClip(0, menuX, menuY, menuWidth, menuHeight);
        canvas.setTextBoxClip(1, menuX, menuY, menuWidth, menuHeight);
    }

    /**
     * Resets text boxes 0 and 1, which draw unselected and selected captions, to their start state
     * with style 4; called whenever the selection moves.
     */
    public static void clearMenuState() {
        canvas.setTextBoxState(0, 0, 0);
        canvas.setTextBoxStyle(0, 4);
        canvas.setTextBoxState(1, -1, 0);
        canvas.setTextBoxStyle(1, 4);
    }

    public static String[] buildInfoLines(int type, Font wf, int currWidth) {
        String text = null;
        switch (type) {
            case 1: {
                char[] ss = "24-09-2008".toCharArray();
                text = "(c) 20" + ss[8] + ss[9] + ",\n" + getText(165) + "\n"
                        + getText(0) + "\n" + instance.getAppProperty("MIDlet-Version");
                break;
            }
            case 2:
                text = getText(30) + ", " + getText(27) + ": " + getText(15);
                text += "\n\n";
                text += getText(36) + ", " + getText(24) + ": " + getText(6);
                text += "\n\n";
                text += getText(32) + ", " + getText(25) + ": " + getText(10);
                text += "\n\n";
                text += getText(34) + ", " + getText(26) + ": " + getText(13);
                text += "\n\n";
                text += getText(29) + ": " + getText(14);
                text += "\n\n";
                text += getText(31) + ": " + getText(16);
                text += "\n\n";
                text += getText(35) + ": " + getText(5);
                text += "\n\n";
                text += getText(37) + ": " + getText(7);
                text += "\n\n";
                text += getText(33) + ", " + getText(23) + ": " + getText(4);
                text += "\n\n";
                text += getText(39) + ": " + getText(8);
                text += "\n\n";
                text += getText(38) + ": " + getText(11);
                text += "\n\n";
                text += getText(41) + ": " + getText(9);
                text += "\n\n";
                text += getText(28) + ": " + getText(12);
                text += "\n\n";
                text += getText(30) + ", " + getText(27) + ": " + getText(19);
                text += "\n\n";
                text += getText(36) + ", " + getText(24) + ": " + getText(18);
                break;
            case 3:
                if (canvas.score != 0) {
                    // ':' and '\n' are chars appended after a String, so they join as text.
                    text = getText(150) + ':' + '\n' + String.valueOf(canvas.score);
                    break;
                }
                text = getText(150) + ':' + '\n' + "0";
                break;
            default:
                break;
        }
        return wrapText(text, wf, currWidth, 0);
    }

    /**
     * Draws or, with a null Graphics, only measures a check-box entry and returns its height, font
     * 7 height plus 5. The box is half the text height and vertically centered, and the caption
     * starts box size plus 10 pixels right of the box area. Example: text height 16 gives an
     * 8-pixel box 4 pixels down, and a checked box adds a 4-pixel mark 2 pixels inside on each
     * side.
     */
    public static int drawMenuItem(Graphics g, String caption, int y, boolean active, int ichecked) {
        Font font = GameCanvas.fonts[7];
        int textHeight = GameCanvas.fonts[7].getHeight();
        int result = textHeight + 5;
        int checkboxSize = textHeight >> 1;
        int checkboxX = 5 + menuX;
        int checkboxY = ((textHeight - checkboxSize) >> 1) + y;
        int textMarginX = checkboxSize + 10;

        if (g != null && caption != null) {
            if (active) {
                int width = textWidth(caption, font);

                g.setClip(0, menuY, GameCanvas.screenWidth, menuHeight);

                // mark borders of the menu item
                short markLen = imageInfo[1005];
                // imageInfo[1005] and [1004] are the cell height and width of image 100, used as
                // the bar thickness and the gap around the caption.
                short spacing = imageInfo[1004];
                g.setColor(GameCanvas.colors[9]);
                g.fillRect(0, y + (textHeight / 2 - markLen / 2), menuX - spacing * 2, markLen);
                g.fillRect(menuX + Math.min(width + textMarginX, menuWidth) + spacing * 2, y + (textHeight / 2 - markLen / 2),
                        GameCanvas.screenWidth - (menuX + Math.min(width, menuWidth) + spacing), markLen);

                drawFrame(g, menuX - spacing * 2, y + (textHeight / 2 - markLen / 2), 100, 0);
                drawFrame(g, menuX + Math.min(width + textMarginX, menuWidth) + spacing, y + (textHeight / 2 - markLen / 2), 100, 1);

                g.setColor(GameCanvas.colors[7]);
                if (y <= menuY + menuHeight) {
                    canvas.setTextBox(1, menuX + textMarginX, y, menuWidth - textMarginX, textHeight, 785);
                    canvas.drawTextBox(caption, 1, 7, g);
                }
                // Only a drawn selected box scrolls; measuring a check box leaves scrollY alone.
                scrollToItem(y, result, selectedIndex);
            } else {
                g.setClip(0, menuY, GameCanvas.screenWidth, menuHeight);
                if (y > -result && y <= GameCanvas.screenHeight) {
                    g.setColor(GameCanvas.colors[8]);
                    if (y < menuY + menuHeight) {
                        canvas.setTextBox(0, menuX + textMarginX, y, menuWidth - textMarginX, textHeight, 273);
                        canvas.drawTextBox(caption, 0, 7, g);
                    }
                }
            }

            if (y > -result && y <= GameCanvas.screenHeight) {
                // draw check box
                byte state = checkStates[ichecked];
                // ichecked is the box's position among type 102 entries, the same order as
                // checkStates.
                g.setClip(menuX, menuY, menuWidth, menuHeight);
                if (active) {
                    g.setColor(GameCanvas.colors[7]);
                } else {
                    g.setColor(GameCanvas.colors[8]);
                }
                g.fillRect(checkboxX, checkboxY, checkboxSize, checkboxSize);

                g.setColor(GameCanvas.colors[3]);
                g.drawRect(checkboxX, checkboxY, checkboxSize - 1, checkboxSize - 1);
                if (state == 1) {
                    // draw mark
                    checkboxX += 2;
                    checkboxSize -= 4;
                    g.fillRect(checkboxX, ((textHeight - checkboxSize) >> 1) + y, checkboxSize, checkboxSize);
                }
            }
        }
        return result;
    }

    /**
     * Draws or measures a plain entry whose height is font 7 height plus 1, returned plus 5. The
     * selected entry gets side bars from image 100 and highlight text box 1; others use text box 0
     * when inside the menu. A caption equal to text 124 gets its own colors.
     */
    public static int drawSimpleItem(Graphics g, String caption, int y, boolean active) {
        Font font = GameCanvas.fonts[7];
        int height = GameCanvas.fonts[7].getHeight() + 1;
        int result = height + 5;

        if (g != null) {
            g.setFont(font);
            if (active) {
                int width = textWidth(caption, font);

                g.setClip(0, menuY, GameCanvas.screenWidth, menuHeight);

                // mark borders of the menu item
                short markLen = imageInfo[1005];
                short spacing = imageInfo[1004];
                g.setColor(GameCanvas.colors[9]);
                g.fillRect(0, y + (height / 2 - markLen / 2), menuX - spacing * 2, markLen);
                g.fillRect(menuX + Math.min(width, menuWidth) + spacing * 2, y + (height / 2 - markLen / 2),
                        GameCanvas.screenWidth - (menuX + Math.min(width, menuWidth) + spacing), markLen);

                drawFrame(g, menuX - spacing * 2, y + (height / 2 - markLen / 2), 100, 0);
                drawFrame(g, menuX + Math.min(width, menuWidth) + spacing, y + (height / 2 - markLen / 2), 100, 1);

                if (caption.equals(getText(124))) {
                    g.setColor(GameCanvas.colors[4]);
                } else {
                    g.setColor(GameCanvas.colors[7]);
                }
                if (y <= menuY + menuHeight) {
                    canvas.setTextBox(1, menuX, y, menuWidth, height, 785);
                    canvas.drawTextBox(caption, 1, 7, g);
                }
            } else if (y > -result && y <= menuHeight + menuY) {
                if (caption.equals(getText(124))) {
                    g.setColor(GameCanvas.colors[9]);
                } else {
                    g.setColor(GameCanvas.colors[8]);
                }
                if (y <= menuY + menuHeight) {
                    canvas.setTextBox(0, menuX, y, menuWidth, height, 273);
                    canvas.drawTextBox(caption, 0, 7, g);
                }
            }
        }

        // Runs even when only measuring, so measureScreenHeight and drawBackground's measuring
        // calls also move scrollY toward the selected entry.
        if (active) {
            scrollToItem(y, result, selectedIndex);
        }

        return result;
    }

    /**
     * Scrolls the menu half way towards keeping the selected item visible.
     */
    public static void scrollToItem(int menuItemY, int menuItemHeight, int menuItemCursor) {
        // The entry's lower edge is compared with the menu's lower edge.
        int itemBottomY = menuItemY + menuItemHeight;
        int menuBottomY = menuY + menuHeight;

        // The first selectable entry pulls scrollY back toward menuY so the top stays visible.
        // Each call moves half the distance rounded up: a delta of 7 moves 4, and a delta of -7
        // moves 4 the other way.
        if (menuItemCursor == firstSelectable(currentScreen)) {
            int delta = scrollY - menuY;
            scrollY -= delta / 2 + delta % 2;
            return;
        }

        // An entry below the menu scrolls content up by half the overhang, so repeated frames
        // settle on it.
        if (itemBottomY > menuBottomY) {
            int delta = itemBottomY - menuBottomY;
            scrollY -= delta / 2 + delta % 2;
            return;
        }

        if (menuItemY < menuY) {
            int delta = menuY - menuItemY;
            scrollY += delta / 2 + delta % 2;
        }
    }

    /**
     * Draws image id centered in the menu width when any part of it is on screen and returns its
     * height plus 5.
     */
    public static int drawImageItem(Graphics g, int id, int y) {
        Image img = canvas.getImage(id);
        int height = img.getHeight();
        int imwidth = img.getWidth();

        if (g != null && y > -height && y < GameCanvas.screenHeight) {
            g.drawImage(img, menuX + ((menuWidth - imwidth) >> 1), y, Graphics.TOP | Graphics.LEFT);
        }
        return height + 5;
    }

    /**
     * Draws wrapped lines with font 3 and returns line height times line count plus 10, or 0 for
     * null. Only lines lying fully inside the menu rectangle are drawn, so a partly visible line
     * is skipped rather than clipped.
     */
    public static int drawTextBlock(Graphics g, String[] text, int y) {
        if (text == null)
            return 0;
        Font font = GameCanvas.fonts[3];
        int step = GameCanvas.fonts[3].getHeight();
        int result = step * text.length;

        if (g != null) {
            int currY = y;
            g.setColor(GameCanvas.colors[8]);
            g.setFont(font);
            g.setClip(menuX, menuY, GameCanvas.screenWidth - menuX, menuHeight);
            for (int i = 0; i < text.length; i++) {
                if (currY >= menuY && currY + step <= menuY + menuHeight && text[i] != null) {
                    g.drawString(text[i], menuX, currY, Graphics.TOP | Graphics.LEFT);
                }
                currY += step;
            }
        }
        return result + 10;
    }

    /**
     * Centered title in font 2; screens 2 and 15 use color 0 instead of 10. Returns font height
     * plus 5.
     */
    public static int drawTitle(Graphics g, String caption, int y) {
        Font font = GameCanvas.fonts[2];
        int iheight = GameCanvas.fonts[2].getHeight();

        if (g != null) {
            g.setClip(0, menuY, GameCanvas.screenWidth, menuHeight);
            if (currentScreen != 2 && currentScreen != 15)
                g.setColor(GameCanvas.colors[10]);
            else
                g.setColor(GameCanvas.colors[0]);
            g.setFont(font);
            g.drawString(caption, menuX + menuWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        return iheight + 5;
    }

    /**
     * Header in text box 2 under a full-screen clip; drawBackground passes menuY minus one header
     * height, the space layoutScreen reserved.
     */
    public static int drawHeader(Graphics g, String caption, int y) {
        Font font = GameCanvas.fonts[2];
        int iheight = GameCanvas.fonts[2].getHeight();

        if (g != null) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(GameCanvas.colors[10]);
            g.setFont(font);
            canvas.setTextBox(2, menuX, y - 1, menuWidth, iheight, 21);
            canvas.drawTextBox(caption, 2, 2, g);
        }
        return iheight + 5;
    }

    /**
     * Option entry of the link screens in font 1: palette color 3 and text box 1 when selected,
     * color 1 and box 0 otherwise; returns font height plus 5.
     */
    public static int drawOptionItem(Graphics g, String caption, int y, boolean isSelected) {
        int itemHeight = GameCanvas.fonts[1].getHeight();
        int result = itemHeight + 5;
        if (g != null) {
            g.setColor(colorPalette[isSelected ? 3 : 1]);
            if (isSelected) {
                canvas.setTextBox(1, menuX, y, menuWidth, itemHeight, 0x314);
                canvas.drawTextBox(caption, 1, 1, g);
            } else {
                canvas.setTextBox(0, menuX, y, menuWidth, itemHeight, 0x114);
                canvas.drawTextBox(caption, 0, 1, g);
            }
        }
        return result;
    }

    /**
     * Draws the soft key bar of the link screens and returns its height, the icon strip height; a
     * null Graphics only measures. The six-cell strip gives cell 0 for the left key, shown when
     * the selected entry's extra value names a stringTable string, cell 1 for the right key, cell
     * 2 for up and cell 3 for down.
     */
    private static int drawSoftKeys(Graphics gg) {
        boolean up = false;
        boolean down = false;
        // Screens with command entries (types 100 to 149) show up and down by the selection range,
        // others by the scroll position against contentHeight.
        if (countCommands(currentScreen) > 0) {
            if (selectedIndex > firstSelectable(currentScreen)) up = true;
            if (selectedIndex < lastSelectable(currentScreen)) down = true;
        } else {
            if (scrollY > -(contentHeight - menuHeight)) down = true;
            if (scrollY < 0) up = true;
        }

        int softKeyHeight = softKeyIcons.getHeight();

        if (gg != null) {
            int currY = GameCanvas.screenHeight - softKeyHeight;
            if (currentScreen == 5)
                gg.setColor(colorPalette[0]);
            else
                gg.setColor(colorPalette[2]);
            gg.fillRect(0, currY, GameCanvas.screenWidth, softKeyHeight);

            short linkId = (short) (screenScripts[currentScreen][(selectedIndex << 2) + 3] - 32000);
            boolean isSoftLeftKey = stringTable[linkId] != null;

            int processY = GameCanvas.screenHeight;

            if (isSoftLeftKey) {
                int sw = softKeyIcons.getWidth() / 6;

                gg.setClip(0, 0, sw, processY);
                gg.drawImage(softKeyIcons, 0 - (sw * 0), processY, Graphics.BOTTOM | Graphics.LEFT);
            }

            int sw = softKeyIcons.getWidth() / 6;

            gg.setClip(GameCanvas.screenWidth - sw, 0, sw, processY);
            // With sw 20 the strip is drawn from screenWidth - 40, so only cell 1 falls inside the
            // clipped last 20 pixels.
            gg.drawImage(softKeyIcons, GameCanvas.screenWidth - sw - (sw * 1), processY, Graphics.BOTTOM | Graphics.LEFT);

            int sw2 = softKeyIcons.getWidth() / 6;

            int midw = GameCanvas.screenWidth >> 1;
            if (up) {
                // Up sits one and a half cells left of center and down half a cell right of it,
                // leaving one cell width between them.
                int xx = midw - (sw2 >> 1) - sw2;
                gg.setClip(xx, 0, sw2, processY);
                gg.drawImage(softKeyIcons, xx - (sw2 * 2), processY, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (down) {
                int xx = midw + (sw2 >> 1);
                gg.setClip(xx, 0, sw2, processY);
                gg.drawImage(softKeyIcons, xx - (sw2 * 3), processY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        return softKeyHeight;
    }

    /**
     * The entry count is the table length divided by four; the loop adds nothing beyond that.
     */
    static int countItems(int screen) {
        short n = 0;
        int count = screenScripts[screen].length / 4;
        for (int i = 0, j = 0; i < count; i++, j += 4) {
            n++;
        }

        return n;
    }

    /**
     * Types 100 to 199 count as actions; that includes text (103, 104) and image (105) entries,
     * which navigation scrolls rather than selects.
     */
    static int countActions(int screen) {
        short n = 0;
        short scr[] = screenScripts[screen];
        int count = scr.length / 4;
        for (int i = 0, j = 0; i < count; i++, j += 4) {
            int act = scr[j + 2];
            if (act > 99 && act < 200)
                n++;
        }

        return n;
    }

    /**
     * Ids below 32000 are language texts, ids from 32000 index stringTable, and negative ids give
     * an empty caption; one fixed literal caption from stringTable is replaced by language text
     * 124.
     */
    static String itemText(short screen, short i) {
        String result = "";
        short scr[] = screenScripts[screen];
        short id = scr[(i << 2) + 0];
        if (id >= 0) {
            if (id < 32000) {
                result = getText(id);
            } else if (id - 32000 >= 0 && id - 32000 < stringTable.length) {
                result = stringTable[id - 32000];
                if (result.equals("PLAY MORE GAMES!"))
                    result = getText(124);
            }
        }
        return result;
    }

    /**
     * Returns the first entry of type 100 to 199, or -1; j is the type field of entry i and the
     * loop stops once it runs past the table.
     */
    static int firstSelectable(int screen) {
        int result = -1;
        short scr[] = screenScripts[screen];
        boolean e = false;
        for (int i = 0; !e; i++) {
            int j = (i << 2) + 2;
            if (j <= scr.length) {
                if (scr[j] > 99 && scr[j] < 200) {
                    result = i;
                    e = true;
                }
            } else {
                e = true;
            }
        }
        return result;
    }

    /**
     * Scans from the last entry back for a type between 100 and 199, or returns -1.
     */
    static int lastSelectable(int screen) {
        int result = -1;
        short scr[] = screenScripts[screen];
        int count = scr.length / 4;
        for (int i = count - 1; i >= 0; i--) {
            short s = scr[(i << 2) + 2];
            if (s > 99 && s < 200) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Matches the text id field and returns the entry index, e.g. a match at offset 8 gives entry
     * 2.
     */
    static int findScreenItemIndex(int screen, int script) {
        if (screen < 0 || screen >= screenScripts.length) return -1;
        short scr[] = screenScripts[screen];
        for (int i = 0; i < scr.length; i += 4) {
            if (scr[i + 0] == script) {
                return i / 4;
            }
        }
        return -1;
    }

    /**
     * True when the screen has a header entry, type 51, for which layoutScreen reserves space.
     */
    static boolean hasBlockItem(int screen) {
        boolean result = false;
        short scr[] = screenScripts[screen];
        int count = scr.length / 4;
        for (int i = 0, j = 0; i < count; i++, j += 4) {
            int script = scr[j + 2];
            if (script == 51) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Inserts a four-value entry at position index of a screen.
     * Out-of-range screens or positions are ignored.
     */
    static void insertScreenItem(int screen, int index, int script, int a, int b, int c) {
        if (screen < 0 || screen >= screenScripts.length) return;

        short src[] = screenScripts[screen];
        int offset = index * 4;
        if (offset < 0 || offset > src.length) return;

        // A new array replaces the screen's row, so references to the old row do not see the
        // entry. Example: 7 entries are 28 shorts; index 7 gives offset 28 and appends, index 0
        // shifts every entry right by four shorts.
        short dest[] = new short[src.length + 4];

        if (offset == 0) {
            System.arraycopy(src, 0, dest, 4, src.length);
        } else if (offset == src.length) {
            System.arraycopy(src, 0, dest, 0, src.length);
        } else {
            System.arraycopy(src, 0, dest, 0, offset);
            System.arraycopy(src, offset, dest, offset + 4, src.length - offset);
        }

        dest[offset + 0] = (short) script;
        dest[offset + 1] = (short) a;
        dest[offset + 2] = (short) b;
        dest[offset + 3] = (short) c;

        screenScripts[screen] = dest;
    }

    /**
     * Counts types 100 to 149, a narrower range than countActions, for drawSoftKeys.
     */
    static int countCommands(int screen) {
        short result = 0;
        short scr[] = screenScripts[screen];
        int count = scr.length / 4;
        for (int i = 0, j = 0; i < count; i++, j += 4) {
            int script = scr[j + 2];
            if (script > 99 && script < 150)
                result++;
        }
        return result;
    }

    /**
     * Moves the selection to the next selectable entry, wrapping to the first, and passes
     * non-selectable entries by recursion. On a text or image entry the key instead scrolls one
     * font 3 line while content remains below, and jumps to an entry drawBackground saw below
     * visible text. Screens without actions call emptyAction.
     */
    static void moveSelectionDown() {
        if (currentScreen == -1) return;
        boolean hasActions = countActions(currentScreen) > 0;
        if (hasActions) {
            short scr[] = screenScripts[currentScreen];
            // selectedIndex * 4 + 2 is the type field of the selected entry.
            short script = scr[selectedIndex * 4 + 2];
            int count = scr.length / 4;

            // text and image entries scroll instead of moving the selection
            if (script == 103 || script == 104 || script == 105) {
                int y = measureScreenHeight(currentScreen) - menuY - menuHeight;
                if (-scrollY < y) {
                    scrollY -= GameCanvas.fonts[3].getHeight();
                }

                if (moreBelow) {
                    if (firstBelowIndex >= 0) {
                        selectedIndex = firstBelowIndex;
                    } else {
                        selectedIndex++;
                    }
                }
                return;
            }
            selectedIndex++;
            if (selectedIndex >= count) selectedIndex = 0;
            script = scr[selectedIndex * 4 + 2];
            // Recursion continues until an entry of type 100 to 199 is hit; hasActions ensures one
            // exists.
            if (script <= 99 || script >= 200) moveSelectionDown();
        } else {
            emptyAction();
        }
        // Captions restart and the layout is measured again, which also lets drawSimpleItem adjust
        // scrollY.
        clearMenuState();
        measureScreenHeight(currentScreen);
    }

    /**
     * Mirror of moveSelectionDown: steps back, or to skipToIndex when drawBackground recorded a
     * text entry above, and on text or image entries first scrolls back one line while scrollY is
     * below menuY; going past the first selectable entry wraps to the last.
     */
    static void moveSelectionUp() {
        if (currentScreen == -1) return;
        boolean hasActions = countActions(currentScreen) > 0;
        int lastSelectedIndex = selectedIndex;
        if (hasActions) {
            short scr[] = screenScripts[currentScreen];
            short script = scr[selectedIndex * 4 + 2];

            if (script != 103 && script != 104 && script != 105) {
                if (skipToIndex >= 0 && skipToIndex < selectedIndex) {
                    selectedIndex = skipToIndex;
                } else {
                    selectedIndex--;
                }
            } else {
                if (scrollY < menuY)
                    scrollY += GameCanvas.fonts[3].getHeight();
                else {
                    selectedIndex--;
                }

                // When a selectable entry is hidden above visible text and the index has not
                // moved, one more step back keeps the key from doing nothing.
                if (hasHiddenSelectable && lastSelectedIndex == selectedIndex)
                    selectedIndex--;
            }

            int first = firstSelectable(currentScreen);
            int last = lastSelectable(currentScreen);
            // Going before the first selectable entry wraps to the last one.
            if (selectedIndex < first) {
                selectedIndex = last;
            }

            script = scr[selectedIndex * 4 + 2];
            if (script <= 99 || script >= 200) {
                moveSelectionUp();
            }
        } else {
            emptyAction();
        }
        clearMenuState();
        measureScreenHeight(currentScreen);
    }

    /**
     * Acts on the selected entry by type: 100 saves screen, index and scroll on navStack and opens
     * the screen in the argument, 101 runs command argument, and 102 checks the box, unchecks
     * other boxes with the same non-negative group value and applies option argument. Other types
     * do nothing.
     */
    static void activateSelected() {
        if (currentScreen == -1) return;
        int count = screenScripts[currentScreen].length / 4;
        if (selectedIndex >= 0 && selectedIndex < count) {
            short scr[] = screenScripts[currentScreen];
            int i = selectedIndex * 4;
            short arg = scr[i + 1];
            short group = scr[i + 3];
            switch (scr[i + 2]) {
                case 100: { // open screen
                    navStack.push(new Integer(currentScreen));
                    navStack.push(new Integer(selectedIndex));
                    navStack.push(new Integer(scrollY));
                    openScreen(arg);
                    break;
                }
                case 101: // run command
                    handleCommand(arg);
                    break;
                case 102: { // check box, entries sharing the group value act as radio buttons
                    int checkIndex = -1;
                    // checkIndex is the box's position among check boxes: with the third box
                    // selected it is 2.
                    for (int n = 0; n <= selectedIndex; n++) {
                        if (screenScripts[currentScreen][(n << 2) + 2] == 102) checkIndex++;
                    }
                    int items = countItems(currentScreen);
                    // Group example: on screen 2 the boxes with arguments 0, 1 and 2 all carry
                    // group 1, so choosing one clears the other two.
                    if (group >= 0) {
                        int k = 0;
                        for (int j = 0; j < items; j++) {
                            short[] s = screenScripts[currentScreen];
                            if (s[(j << 2) + 2] == 102) {
                                if (s[(j << 2) + 3] == group) {
                                    checkStates[k] = 2;
                                }
                                k++;
                            }
                        }
                    }
                    checkStates[checkIndex] = 1;
                    // Only value 1 is passed, so selecting a box checks it but never unchecks it.
                    setOption(arg, 1);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Prepares screen screenId after layoutScreen has adjusted its table: resolves captions,
     * records the type 2 and 3 markers, reads check states from the settings, wraps text blocks,
     * measures the content and selects the first selectable entry. It reads the table of
     * currentScreen, so screenId must equal it, as openScreen ensures.
     */
    static void enterScreen(short screenId) {
        layoutScreen(screenId);
        scrollY = menuY;
        short scr[] = screenScripts[currentScreen];
        itemCount = countItems(screenId);
        // The caption array is reused when the entry count matches.
        if (itemTexts == null || itemTexts.length != itemCount) {
            itemTexts = new String[itemCount];
        }
        int ri = 0, rc = 0;
        sliderIndex = -1;
        optionIndex = -1;
        sliderImageId = -1;
        optionImageId = -1;

        for (short i = 0; i < itemCount; i++) {
            switch (scr[(i << 2) + 2]) {
                case 2:
                    // A type 2 entry carries the right soft key: argument into optionIndex, text
                    // id into optionImageId; screen 6 gives 3 and 16386, cell 2 under drawFrame's
                    // 0x4000 flag.
                    optionIndex = scr[(i << 2) + 1];
                    optionImageId = scr[(i << 2) + 0];
                    break;
                case 3:
                    sliderIndex = scr[(i << 2) + 1];
                    sliderImageId = scr[(i << 2) + 0];
                    break;
                // Falls through so check boxes are counted and still get a caption.
                case 102:
                    rc++;
                default:
                    itemTexts[i] = itemText(screenId, i);
                    break;
                case 103:
                case 104:
                    ri++;
                    break;
            }
        }
        if (rc > 0) {
            if (checkStates == null || checkStates.length != rc) checkStates = new byte[rc];
            int j = 0;
            for (int i = 0; i < itemCount; i++) {
                if (scr[(i << 2) + 2] == 102) {
                    short n = scr[(i << 2) + 1];
                    // Each box's argument maps to a state through actionState, 1 checked or 2
                    // unchecked.
                    checkStates[j] = actionState(n);
                    j++;
                }
            }
        }

        if (ri > 0) {
            wrappedTexts = new String[ri][];
            int j = 0;
            for (short i = 0; i < itemCount; i++) {
                short s = scr[(i << 2) + 2];
                if (s == 103) {
                    // Text entries wrap to the width from menuX to the screen edge; info entries
                    // build their text from their argument and wrap to menuWidth.
                    wrappedTexts[j] = wrapText(itemText(screenId, i), GameCanvas.fonts[3], GameCanvas.screenWidth - menuX, 0);
                    j++;
                } else if (s == 104) {
                    short n = scr[(i << 2) + 1];
                    wrappedTexts[j] = buildInfoLines(n, GameCanvas.fonts[3], menuWidth);
                    j++;
                }
            }
        }

        contentHeight = measureScreenHeight(screenId);
        selectedIndex = firstSelectable(screenId);
    }

    /**
     * Drops the per-screen arrays so enterScreen rebuilds them for the next screen.
     */
    static void clearScreenState(int screen) {
        itemTexts = null;
        wrappedTexts = null;
        itemCount = 0;
    }

    /**
     * Draws the current screen's entries from scrollY down, measuring each one first and drawing
     * it when it overlaps the menu rectangle or is selected. On the way it records moreBelow,
     * firstBelowIndex, hasHiddenSelectable, skipToIndex and lastVisibleIndex for the next key
     * press. Screen 18 skips the tiled background and the chrome.
     */
    static void drawBackground(Graphics graphics) {
        if (currentScreen != 18)
            drawBackgroundTiles(graphics);
        if (currentScreen == -1) return;

        short scr[] = screenScripts[currentScreen];
        int y = scrollY;

        // i walks wrappedTexts and j walks checkStates; both advance for every entry of their
        // type, drawn or not, to stay aligned.
        int i = 0, j = 0;

        moreBelow = false;
        hasHiddenSelectable = false;
        boolean hadText = false;
        hasVisibleItem = false;
        firstBelowIndex = -1;
        skipToIndex = -1;
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
            short s = scr[(itemIndex << 2) + 2];
            // Entries with a negative type are skipped entirely.
            if (s < 0) continue;
            String ms;
            if (itemTexts != null && itemTexts[itemIndex] != null)
                ms = itemTexts[itemIndex];
            else
                ms = "null";

            graphics.setClip(menuX, menuY, menuWidth, menuHeight);

            switch (s) {
                case 2:
                case 3:
                case 250:
                    break;
                case 50:
                    y += drawTitle(graphics, ms, y);
                    break;
                case 51:
                    // The header sits one header height above menuY, in the space layoutScreen
                    // reserved.
                    drawHeader(graphics, ms, menuY - drawHeader(null, null, 0));
                    break;
                case 103:
                case 104: {
                    String[] text = wrappedTexts[i];
                    i++;
                    int textHeight = drawTextBlock(null, text, y);
                    if (y + textHeight > menuY && y < menuY + menuHeight) {
                        drawTextBlock(graphics, text, y);
                        hadText = true;
                        // A selectable entry drawn before the selection, followed by visible text,
                        // means moving up must pass this text, so its index is noted.
                        if (hasVisibleItem && lastVisibleIndex < selectedIndex) {
                            hasHiddenSelectable = true;
                            skipToIndex = itemIndex;
                        }
                    }
                    y += textHeight;
                    break;
                }
                case 105: {
                    short imageId = scr[(itemIndex << 2) + 1];
                    int imageHeight = drawImageItem(null, imageId, y);
                    if (y + imageHeight > menuY && y < menuY + menuHeight) {
                        drawImageItem(graphics, imageId, y);
                        hadText = true;
                        if (hasVisibleItem && lastVisibleIndex < selectedIndex) {
                            hasHiddenSelectable = true;
                        }
                    }
                    y += imageHeight;
                    break;
                }
                case 106: {
                    boolean selected = itemIndex == selectedIndex;
                    int h = drawOptionItem(null, ms, y, selected);
                    // The selected entry is drawn even off screen so that its scrollToItem call
                    // pulls it into view.
                    if (y + h > menuY && y < menuY + menuHeight || selected) {
                        drawOptionItem(graphics, ms, y, selected);
                    }
                    y += h;
                    break;
                }
                default: {
                    boolean selected = itemIndex == selectedIndex;
                    int h;
                    if (s == 102) {
                        h = drawMenuItem(null, ms, y, selected, j);
                    } else {
                        h = drawSimpleItem(null, ms, y, selected);
                    }
                    hasVisibleItem = true;
                    if (y + h > menuY && y < menuY + menuHeight || selected) {
                        if (s == 102) {
                            drawMenuItem(graphics, ms, y, selected, j);
                            j++;
                        } else {
                            drawSimpleItem(graphics, ms, y, selected);
                        }
                        // A visible selectable entry after visible text and below the selection
                        // lets moveSelectionDown jump straight to it.
                        if (hadText && itemIndex > selectedIndex) {
                            moreBelow = true;
                            if (firstBelowIndex < 0) {
                                firstBelowIndex = itemIndex;
                            }
                        }
                        hasVisibleItem = true;
                        lastVisibleIndex = itemIndex;
                    } else if (s == 102) {
                        j++;
                    }
                    y += h;
                    break;
                }
            }
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (currentScreen != 18) {
            drawOverlay(graphics);
            drawScreenChrome(graphics);
        }
    }

    /**
     * Pops scrollY, index and screen in reverse order of the pushes; the saved index and scroll
     * replace those enterScreen set. An empty stack leaves the screen as it is.
     */
    static void popScreen() {
        if (!navStack.empty()) {
            int y = ((Integer) navStack.pop()).intValue();
            int index = ((Integer) navStack.pop()).intValue();
            openScreen(((Integer) navStack.pop()).intValue());
            selectedIndex = index;
            scrollY = y;
        }
    }

    /**
     * The old screen's arrays are cleared before currentScreen changes, since enterScreen reads
     * currentScreen.
     */
    static void openScreen(int screenId) {
        short id = (short) screenId;
        clearScreenState(currentScreen);
        currentScreen = id;
        enterScreen(id);
    }

    /**
     * Loads the six setting bytes from record 1; a record of another size is replaced by zeros in
     * memory. Without a record, defaults turn on settings 2 and 3 and are saved at once.
     */
    public static void loadSettings() {
        if (saveRecordExists(1)) {
            settings = readSaveRecord(1);
            if (settings == null || settings.length != 6) {
                settings = new byte[6];
            }
        } else {
            settings[0] = 0;
            settings[1] = 0;
            settings[2] = 1;
            settings[5] = 0;
            settings[3] = 1;
            settings[4] = 0;
            saveSettings();
        }
    }

    public static void saveSettings() {
        writeSaveRecord(1, settings);
    }

    /**
     * Settings 1, 2 and 5 are mutually exclusive; setting 0 clears all three.
     */
    public static void setSetting(int settingId, int value) {
        // Turning on 1, 2 or 5 sets that member of the exclusive group and clears the others, and
        // turning on 0 clears all three. Example: setSetting(2, 1) leaves slots 1, 2 and 5 at 0, 1
        // and 0. Other ids, and value 0 for any id, are stored as given; values other than 0 and 1
        // are ignored.
        if (settingId >= -1 && settingId < settings.length && (value == 0 || value == 1)) {
            if (settingId == 1 && value == 1) {
                settings[1] = 1;
                settings[2] = 0;
                settings[5] = 0;
            } else if (settingId == 2 && value == 1) {
                settings[1] = 0;
                settings[2] = 1;
                settings[5] = 0;
            } else if (settingId == 0 && value == 1) {
                settings[1] = 0;
                settings[2] = 0;
                settings[5] = 0;
            } else if (settingId == 5 && value == 1) {
                settings[1] = 0;
                settings[2] = 0;
                settings[5] = 1;
            } else {
                settings[settingId] = (byte) value;
            }
        }
    }

    public static boolean isSettingOn(int settingId) {
        if (settingId >= -1 && settingId < settings.length) {
            // Setting 0 is derived: it is on exactly when none of 1, 2 and 5 is.
            if (settingId == 0) {
                return settings[1] == 0 && settings[2] == 0 && settings[5] == 0;
            }
            return settings[settingId] == 1;
        }
        return false;
    }

    /**
     * Maps a check-box argument to 1 checked or 2 unchecked: 0 to 3 and 7 read settings 0 to 3 and
     * 5, 4 is the inverse of 3, and 8 and 9 read the working soundOn flag in opposite senses.
     */
    static byte actionState(int script) {
        byte result = 2;
        switch (script) {
            case 0:
                if (isSettingOn(0)) result = 1;
                break;
            case 1:
                if (isSettingOn(1)) result = 1;
                break;
            case 2:
                if (isSettingOn(2)) result = 1;
                break;
            case 3:
                if (isSettingOn(3)) result = 1;
                break;
            case 4:
                if (!isSettingOn(3)) result = 1;
                break;
            case 7:
                if (isSettingOn(5)) result = 1;
                break;
            case 8:
                result = (byte) (!soundOn ? 1 : 2);
                break;
            case 9:
                result = (byte) (soundOn ? 1 : 2);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Applies a checked box with the same argument meanings as actionState, so 4 turns setting 3
     * off and 8 turns soundOn off; for 0 to 4 only value 1 changes anything.
     */
    static void setOption(int index, int value) {
        switch (index) {
            case 0:
                if (value == 1) setSetting(0, 1);
                break;
            case 1:
                if (value == 1) setSetting(1, 1);
                break;
            case 2:
                if (value == 1) setSetting(2, 1);
                break;
            case 3:
                if (value == 1) setSetting(3, 1);
                break;
            case 4:
                if (value == 1) setSetting(3, 0);
                break;
            case 8:
                soundOn = (value != 1);
                break;
            case 9:
                soundOn = (value == 1);
                break;
            default:
                break;
        }
    }

    /**
     * Fills with color 6, repeats image 101 along the bottom and image 102 along the top, stepping
     * by their cell widths imageInfo[1014] and [1024], and while scrolling adds a framed panel
     * around the menu from image 111. Any exception, such as a missing image, stops drawing
     * silently.
     */
    public final static void drawBackgroundTiles(Graphics g) {
        g.setColor(GameCanvas.colors[6]);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        try {
            // draw bottom border
            if (imageInfo[1014] > 0) {
                for (int dx = 0; dx < GameCanvas.screenWidth; dx += imageInfo[1014]) {
                    drawFrame(g, dx, GameCanvas.screenHeight, 101, 0);
                }
            }

            // draw top border
            if (imageInfo[1024] > 0) {
                for (int dx = 0; dx < GameCanvas.screenWidth; dx += imageInfo[1024]) {
                    drawFrame(g, dx, 0, 102, 0);
                }
            }

            if (scrolling) {
                int width = GameCanvas.screenWidth;
                int topY = menuY - 5;
                // spriteParams[108] is the height of cell 15, the bottom edge, so that edge ends 5
                // pixels below the menu.
                int bottomY = menuY + menuHeight + 5 - spriteParams[108];

                // Clip 16391 is 0x4007, cell 7, repeated at its width spriteParams[51]; the fill
                // uses cell 11 (16395) stepped by [52] and [79], and the bottom edge cell 15
                // (16399) stepped by [107].
                for (int i = 0; i <= width; i += spriteParams[51]) {
                    drawFrame(g, i, topY, 111, 16391);
                }

                g.setClip(0, topY, width, bottomY - topY);
                for (int y = topY + spriteParams[52]; y <= bottomY; y += spriteParams[52]) {
                    for (int i = 0; i <= width; i += spriteParams[79]) {
                        drawFrame(g, i, y, 111, 16395);
                    }
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int i = 0; i <= width; i += spriteParams[107]) {
                    drawFrame(g, i, bottomY, 111, 16399);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Draws image 110 at top center and image 109 at bottom left on the same menus for which
     * layoutScreen measures its framed layout from these images.
     */
    public final static void drawOverlay(Graphics g) {
        try {
            if (!GameCanvas.inGame && currentScreen != 8 && currentScreen < 19) {
                drawFrame(g, GameCanvas.screenWidth / 2, 0, 110, 0);
                drawFrame(g, 0, GameCanvas.screenHeight, 109, 0);
            }
        } catch (Exception e) { }
    }

    /**
     * Draws the menu soft keys and scroll indicators from image 98 and returns a font 3 height.
     * Left is cell 1 when the selection is not text or image, right is cell 2 when a screen can be
     * popped; both show only while scrolling is set, but a screen's type 3 or type 2 entry forces
     * its own image on that side. Cells 3 and 4 mark content below and above.
     */
    static int drawScreenChrome(Graphics gg) {
        int result = GameCanvas.fonts[3].getHeight();
        gg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (gg != null) {
            short script = screenScripts[currentScreen][(selectedIndex << 2) + 2];

            boolean l = script != 103 && script != 104 && script != 105;
            boolean r = navStack.size() > 0;
            int lImg = 16385;
            int rImg = 16386;
            if (!scrolling) {
                l = false;
                r = false;
            }
            if (sliderImageId >= 0) {
                lImg = sliderImageId;
                l = true;
            }
            if (optionImageId >= 0) {
                rImg = optionImageId;
                r = true;
            }

            if (l) {
                drawFrame(gg, 0, GameCanvas.screenHeight, 98, lImg);
            }
            if (r) {
                // imageInfo[984] is the cell width of image 98, so the right key ends at the
                // screen edge.
                drawFrame(gg, GameCanvas.screenWidth - imageInfo[984], GameCanvas.screenHeight, 98, rImg);
            }

            boolean upVisible = false;
            boolean downVisible = false;

            // is there a scroller in the content
            int menuContentHeight = measureScreenHeight(currentScreen);
            if (menuContentHeight > menuHeight) {
                // Down shows while -scrollY is less than the content height beyond the menu; up
                // shows once scrollY has dropped more than 5 below menuY.
                int menuOffsetMaxY = menuContentHeight - menuY - menuHeight;
                if (-scrollY < menuOffsetMaxY) downVisible = true;
                if (scrollY < menuY - 5) upVisible = true;
            }

            if (downVisible) {
                drawFrame(gg, GameCanvas.screenWidth / 2 - imageInfo[984], GameCanvas.screenHeight, 98, 16387);
            }
            if (upVisible) {
                drawFrame(gg, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 98, 16388);
            }
        }
        return result;
    }

    /**
     * Called when a key moves the selection on a screen without actions; it does nothing.
     */
    public static void emptyAction() {}

    /**
     * Runs menu command actionId; most cases change canvas state or screens, several fall through
     * into the next case, and some read the selected entry's extra value as a parameter.
     */
    static void handleCommand(int actionId) {
        switch (actionId) {
            // Command 17 sets continueGame and continues into 1; the level is the entry's extra
            // value minus 1, e.g. extra 21 gives level 20.
            case 17:
                canvas.continueGame = true;
            case 1:
                canvas.newGame();
                canvas.level = screenScripts[currentScreen][(selectedIndex << 2) + 3] - 1;
                scrolling = false;
                canvas.setState(101);
                break;
            case 2:
                canvas.setMode(4);
                break;
            case 3:
                canvas.closeMenu();
                break;
            case 4:
                navStack.removeAllElements();
                scrolling = false;
                GameCanvas.inGame = false;
                savedIndex = 0;
                canvas.setState(5);
                break;
            case 5:
                // A successful link request ends the application; otherwise the screen is rebuilt.
                if (openLink()) {
                    instance.destroyApp(false);
                    break;
                }
                openScreen(currentScreen);
                break;
            case 6:
                popScreen();
                break;
            case 7:
                // apply sound settings
                releaseAllTracks();
                // Tracks are released first so playStateMusic restarts only what the current
                // settings allow.
                playStateMusic();
                canvas.soundEnabled = soundOn;
                saveSettings();
                canvas.saveGame();
                popScreen();
                break;
            case 8:
                // Reloading the stored settings discards the edits made on the option screen.
                loadSettings();
                popScreen();
                break;
            case 9:
                // Keeps setting 1 when it is on, otherwise turns on setting 2, then starts track
                // 0.
                if (!isSettingOn(1)) {
                    setSetting(2, 1);
                } else {
                    setSetting(1, 1);
                }
                saveSettings();
                canvas.setMode(5);
                playMusicFor(0);
                break;
            case 10:
                setSetting(0, 1);
                saveSettings();
                canvas.setMode(5);
                break;
            case 11:
                openScreen(10);
                break;
            case 12:
                // The entry's extra value chooses which game values are set before saving.
                switch (screenScripts[currentScreen][(selectedIndex << 2) + 3]) {
                    case 0:
                        canvas.unlockedLevels = 20;
                        for (int i = 0; i < canvas.bonusUnlocked.length; i++) {
                            canvas.bonusUnlocked[i] = true;
                        }
                        break;
                    case 1:
                        canvas.credits = 30000;
                        break;
                    case 2:
                        canvas.credits = 300000;
                        break;
                    case 3:
                        canvas.applyCheat();
                        break;
                    case 4:
                        canvas.penalty = 0;
                        break;
                    case 5:
                        canvas.bonusPoints += 100000;
                        canvas.coins += 100000;
                        canvas.gems += 100000;
                        canvas.stars += 100000;
                        canvas.experience += 100000;
                        break;
                    default:
                        break;
                }
                canvas.saveGame();
                canvas.closeMenu();
                break;
            case 14:
                popScreen();
                break;
            // Closes the menu and falls into 16, which resumes the saved level or starts a new
            // game.
            case 15:
                canvas.closeMenu();
            case 16:
                if (canvas.savedLevel > 0) {
                    canvas.loadGame();
                } else {
                    canvas.newGame();
                }
                scrolling = false;
                canvas.setState(101);
                break;
            case 18:
                canvas.soundEnabled = false;
                openScreen(8);
                break;
            case 19:
                canvas.soundEnabled = true;
                openScreen(8);
                break;
            case 20:
                canvas.selectMode(0);
                canvas.soundEnabled = soundOn;
                popScreen();
                break;
            case 21:
                // Same navStack triple as a type 100 entry, so popScreen can return here.
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedIndex));
                navStack.push(new Integer(scrollY));
                openScreen(17);
                break;
            case 22:
                // Going back to state 5 drops the splash image and the navigation history.
                logoImage = null;
                scrolling = false;
                currentScreen = 0;
                navStack.removeAllElements();
                canvas.setState(5);
                break;
            case 23:
                canvas.setState(6);
                break;
            case 24:
                scrolling = false;
                savedIndex = selectedIndex;
                canvas.setMode(-2);
                canvas.setState(201);
                break;
            case 25:
                canvas.savedLevel = 0;
                canvas.saveGame();
                openScreen(16);
                break;
            case 26:
                // The return point is pushed before the target is chosen, so either screen can pop
                // back.
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedIndex));
                navStack.push(new Integer(scrollY));
                if (canvas.savedLevel == 0) {
                    openScreen(16);
                    break;
                }
                openScreen(23);
                break;
            default:
                break;
        }
    }

    /** Plays the music of the state shown: the main menu's, or the level's. */
    static void playStateMusic() {
        // Music follows canvas state: in state 5 track 1 unless all music is off; in state 101
        // setting 2 plays track 2 in bonus mode and track 7 otherwise, and setting 1 plays track
        // 2.
        if (canvas.state == 5) {
            if (!isSettingOn(0)) {
                playMusicFor(1);
            }
        } else if (canvas.state == 101) {
            if (isSettingOn(2)) {
                if (canvas.bonusMode) {
                    playMusicFor(2);
                } else {
                    playMusicFor(7);
                }
            }
            if (isSettingOn(1)) {
                playMusicFor(2);
            }
        }
    }

    /**
     * Draws one cell of image index at x, y; a clip of -1 or a missing image draws nothing. With
     * bit 0x4000 the low 14 bits pick a spriteParams cell, e.g. 16391 is cell 7; otherwise bits 0
     * to 3 are the column, 4 to 7 the row and 8 to 15 the transform, so 0x12 is column 2, row 1,
     * untransformed. The image's anchor then shifts the point by the cell size and its draw
     * offsets are added.
     */
    public final static void drawFrame(Graphics graphics, int x, int y, int index, int clip) {
        try {
            Image img = images[index];
            if (img != null && clip != -1) {
                int offset = index * 10;
                short anchor = imageInfo[offset + 3];
                // bit 0x4000 selects a cell from the sprite parameter table
                int cellIndex = (clip & 0x4000) == 0 ? -1 : clip & 0x3fff;
                short cellWidth;
                short cellHeight;
                int transform;
                int frameX;
                int frameY;
                if (cellIndex != -1) {
                    // Seven fields per cell; a width of -1 takes the image's grid cell size and
                    // treats column and row as grid positions, otherwise they are pixel
                    // coordinates in the image.
                    int cpOffset = cellIndex * 7;
                    short column = spriteParams[cpOffset + 0];
                    short row = spriteParams[cpOffset + 1];
                    cellWidth = spriteParams[cpOffset + 2];
                    cellHeight = spriteParams[cpOffset + 3];
                    transform = spriteParams[cpOffset + 6];
                    x += spriteParams[cpOffset + 4];
                    y += spriteParams[cpOffset + 5];
                    if (cellWidth == -1) {
                        cellWidth = imageInfo[offset + 4];
                        cellHeight = imageInfo[offset + 5];
                        frameX = cellWidth * column;
                        frameY = cellHeight * row;
                    } else {
                        frameX = column;
                        frameY = row;
                    }
                } else {
                    int column = clip >> 0 & 0xf;
                    int row = clip >> 4 & 0xf;
                    transform = clip >> 8 & 0xff;
                    cellWidth = imageInfo[offset + 4];
                    cellHeight = imageInfo[offset + 5];
                    frameX = cellWidth * column;
                    frameY = cellHeight * row;
                }
                // An HCENTER anchor moves left by half a cell, e.g. 12 for a 24-pixel cell; BOTTOM
                // moves up by a whole cell height.
                if (anchor != 0) {
                    if ((anchor & Graphics.HCENTER) != 0)
                        x -= cellWidth >> 1;
                    else if ((anchor & Graphics.RIGHT) != 0)
                        x -= cellWidth;

                    if ((anchor & Graphics.VCENTER) != 0)
                        y -= cellHeight >> 1;
                    else if ((anchor & Graphics.BOTTOM) != 0)
                        y -= cellHeight;
                }
                int drawX = x + imageInfo[offset + 6];
                int drawY = y + imageInfo[offset + 7];
                try {
                    graphics.drawRegion(img, frameX, frameY, cellWidth, cellHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Skips sprites with animation 0, with flag bit 1 set, or without an image, and otherwise
     * draws image sprite[2] with clip sprite[3]. Sprite layout: [0] flags, [1] animation, [2]
     * image, [3] clip, [4] timer, [5] position in the animation, [6] current frame duration.
     */
    public static final void drawSprite(Graphics g, short[] sprite, int x, int y) {
        try {
            if (sprite[1] == 0 || (sprite[0] & 0x02) != 0 || sprite[2] == -1) return;
            drawFrame(g, x, y, sprite[2], sprite[3]);
        } catch (Exception e) { }
    }

    /**
     * Advances the animation timer and frame. Timing mode 0 adds 35 per call, mode 1 adds 1, other
     * modes stay still, and flag bit 0 freezes the sprite. Whenever the timer passes the frame
     * duration the surplus carries over and the next (duration, clip) pair is taken; past the last
     * pair the next animation starts. Example: a duration of 100 in mode 0 changes frame on the
     * third call, leaving 5.
     */
    public static final void updateSprite(short[] sprite) {
        try {
            // Locking on the sprite array keeps updates and setSpriteAnimation calls on different
            // threads from interleaving.
            synchronized (sprite) {
                if (sprite[1] == -1 || sprite[1] == 0) return;
                if ((sprite[0] & 1) != 0) return;

                short[] animes = spriteTable[sprite[1]];

                switch (animes[2]) {
                    case 0:
                        sprite[4] += 35;
                        break;
                    case 1:
                        sprite[4]++;
                        break;
                    default:
                        return;
                }

                while (sprite[4] > sprite[6]) {
                    // A zero duration resets the timer, which also ends the loop.
                    if (sprite[6] == 0) sprite[4] = 0;
                    else sprite[4] -= sprite[6];
                    if (animes.length > sprite[5] + 2) {
                        sprite[5] += 2;
                        sprite[3] = animes[sprite[5] + 1];
                        sprite[6] = animes[sprite[5] + 0];

                        // A negative duration means a random duration below its magnitude.
                        if (sprite[6] < 0) sprite[6] = (short) randomBelow(-sprite[6]);
                        continue;
                    }
                    setSpriteAnimation(sprite, animes[1]);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Starts animation animId on sprite. A next-animation field of -2 marks a chooser row: one of
     * its listed animation ids is picked at random and started instead. The timer is kept when the
     * timing mode stays the same, an image of -1 keeps the sprite's image, and the first
     * (duration, clip) pair at indexes 3 and 4 becomes current. animId -1 only stores -1.
     */
    public static final void setSpriteAnimation(short[] sprite, int animId) {
        synchronized (sprite) {
            if (animId != -1) {
                short[] spr = spriteTable[animId];

                // -2 marks a random choice among the listed animations
                if (spr[1] == -2) {
                    setSpriteAnimation(sprite, spr[randomBetween(3, spr.length - 1)]);
                } else {
                    if (sprite[1] != -1) {
                        if (spriteTable[sprite[1]][2] != spr[2]) sprite[4] = 0;
                    } else {
                        sprite[4] = 0;
                    }

                    sprite[1] = (short) animId;
                    if (spr[0] != -1) sprite[2] = spr[0];

                    sprite[5] = 3;
                    sprite[3] = spr[4];
                    sprite[6] = spr[3];
                    if (sprite[6] < 0) sprite[6] = (short) randomBelow(-sprite[6]);
                }
            } else {
                sprite[1] = (short) animId;
            }
        }
    }

    /**
     * New sprite showing image imageIndex with every other field 0, including animation 0, which
     * drawSprite skips until setSpriteAnimation runs.
     */
    public static final short[] createSprite(int imageIndex) {
        final short[] sprite = new short[7];

        sprite[2] = (short) imageIndex;
        return sprite;
    }

    public static int fontHeight(int id) {
        return GameCanvas.fonts[id].getHeight();
    }

    /**
     * Draws s in font id, aligned by flags, in one of four styles: 1 a shadow below right, 2 the
     * same with the colors swapped, 3 an outline in eight directions under the text, otherwise
     * plain. Vertical cases are tested against the high nibble of flags and horizontal ones
     * against the low nibble; BOTTOM raises y by the font height and RIGHT moves x left by the
     * string width.
     */
    public static void drawStyledText(Graphics g, int x, int y, String s, int id, int flags, int style, int color, int shadowColor) {
        try {
            if (s == null) return;
            switch (flags & 0xF0) {
                case Graphics.VCENTER:
                    y -= fontHeight(id) >> 1;
                    break;
                case Graphics.BOTTOM:
                    y -= fontHeight(id);
                    break;
                default:
                    break;
            }

            Font font = GameCanvas.fonts[id];

            g.setFont(font);
            switch (flags & 0x0F) {
                case Graphics.HCENTER:
                    x -= font.stringWidth(s) >> 1;
                    break;
                case Graphics.RIGHT:
                    x -= font.stringWidth(s);
                    break;
                default:
                    break;
            }

            switch (style) {
                case 1:
                    g.setColor(shadowColor);
                    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(color);
                    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setColor(color);
                    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(shadowColor);
                    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    // outline
                    g.setColor(shadowColor);
                    g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
                    g.setColor(color);
                    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.setColor(color);
                    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the images whose load flag (field 9) is 1 from the /i archive and drops those whose
     * flag is 0. The archive is a series of short id, short size and data, read once forward, so
     * an image whose id was already passed gets null. Cell sizes are the image size divided by the
     * grid: a 96-pixel image with 4 columns has 24-pixel cells. Returns false when the archive
     * cannot be opened or a load fails.
     */
    public static boolean loadImages() {
        int progressState = GameCanvas.loading.progress;
        short index = -1;
        short fileSize = 0;

        DataInputStream dis;
        int i;
        try {
            dis = new DataInputStream(images.getClass().getResourceAsStream("/i"));
            i = 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        for (; i < images.length; i++) {
            if (imageInfo[i * 10 + 9] == 0) {
                images[i] = null;
            }
        }
        for (int n = 0; n < images.length; n++) {
            if (imageInfo[n * 10 + 9] == 1 && images[n] == null) {
                if (scratchBuffer == null)
                    scratchBuffer = new byte[16383];
                short id = imageInfo[n * 10 + 0];
                if (id != -1) {
                    try {
                        Image img = null;
                        // skip files of the archive up to the wanted one
                        while (index < id) {
                            index = dis.readShort();
                            fileSize = dis.readShort();
                            // Files before the wanted one are read into the scratch buffer and
                            // discarded.
                            if (index < id) {
                                if (scratchBuffer.length < fileSize)
                                    scratchBuffer = new byte[fileSize];
                                dis.readFully(scratchBuffer, 0, fileSize);
                            }
                        }
                        if (index == id && fileSize > 0) {
                            if (scratchBuffer == null || scratchBuffer.length < fileSize)
                                scratchBuffer = new byte[fileSize];
                            // Loops until fileSize bytes are in, since one read may return fewer.
                            for (int i2 = 0; i2 < fileSize; i2 += dis.read(scratchBuffer, i2, fileSize - i2)) {}
                            img = Image.createImage(scratchBuffer, 0, fileSize);
                        }
                        images[n] = img;
                        if (img != null) {
                            imageInfo[n * 10 + 4] = (short) (img.getWidth() / imageInfo[n * 10 + 1]);
                            imageInfo[n * 10 + 5] = (short) (img.getHeight() / imageInfo[n * 10 + 2]);
                        }
                    } catch (Throwable t) {
                        return false;
                    }
                }
            }
            // Moves the loading bar from its starting value toward 100 in proportion to n.
            GameCanvas.loading.progress = (100 - progressState) * n / images.length + progressState;
            Thread.yield();
        }
        try {
            dis.close();
        } catch (Exception e) {}
        return true;
    }

    /**
     * Reads /gt: an image count with records of id, columns, rows, anchor, two offsets and one
     * byte (cell size and load flag stay 0), a cell count with seven-field records, and an
     * animation count with rows of varying length. An image id of -1 has no further fields. Any
     * failure stops reading and keeps what was built.
     */
    public static void loadSpriteData() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(instance.getClass().getResourceAsStream("/gt"));
            short count = dis.readShort();
            images = new Image[count];
            imageInfo = new short[count * 10];
            for (int i = 0; i < count; i++) {
                int offset = i * 10;
                short id;
                imageInfo[offset + 0] = (id = dis.readShort());
                if (id != -1) {
                    imageInfo[offset + 1] = (short) dis.readUnsignedByte();
                    imageInfo[offset + 2] = (short) dis.readUnsignedByte();
                    imageInfo[offset + 3] = (short) dis.readUnsignedByte();
                    imageInfo[offset + 6] = dis.readShort();
                    imageInfo[offset + 7] = dis.readShort();
                    imageInfo[offset + 8] = (short) dis.readUnsignedByte();
                }
            }

            short paramCount = dis.readShort();
            spriteParams = new short[paramCount * 7];
            for (int i = 0; i < paramCount; i++) {
                int j = i * 7;
                spriteParams[j + 0] = (short) dis.readUnsignedByte();
                spriteParams[j + 1] = (short) dis.readUnsignedByte();
                spriteParams[j + 2] = dis.readShort();
                spriteParams[j + 3] = dis.readShort();
                spriteParams[j + 4] = dis.readShort();
                spriteParams[j + 5] = dis.readShort();
                spriteParams[j + 6] = (short) dis.readUnsignedByte();
            }

            short animCount = dis.readShort();
            // Row 0 is a placeholder so animation ids start at 1 and 0 means none.
            spriteTable = new short[animCount + 1][];
            spriteTable[0] = new short[] {-1, -1, -1, -1, -1};
            for (int k = 1; k <= animCount; k++) {
                short imageIndex = dis.readShort();
                short nextAnimation = dis.readShort();
                // Timing is a signed byte; the frame list length is unsigned, up to 255 shorts.
                short timing = (short) dis.readByte();
                int length = dis.readUnsignedByte();
                short[] spr = spriteTable[k] = new short[length + 3];
                spr[0] = imageIndex;
                spr[1] = nextAnimation;
                spr[2] = timing;
                for (int l = 0; l < length; l++) {
                    spr[l + 3] = dis.readShort();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters: instance is set before any resource helper runs, colors, fonts and sprite
     * tables load before the canvas is shown and its thread started, and settings and the saved
     * game load last, before state 3.
     */
    public GameMidlet() {
        instance = this;

        // A second construction keeps the existing canvas and skips the loading.
        if (canvas == null) {
            canvas = new GameCanvas(this);

            GameCanvas.colors = loadColors();
            GameCanvas.fonts = loadFonts();

            loadSpriteData();

            Display.getDisplay(this).setCurrent(canvas);

            GameCanvas.thread = new Thread(canvas);

            GameCanvas.thread.start();

            loadSettings();
            canvas.loadGame();
            canvas.setState(3);
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void pauseApp() {
        if (canvas != null) {
            // paused tells startApp that the next start is a resume, not the first start.
            GameCanvas.paused = true;
            canvas.pause();
        }
    }

    protected void startApp() {
        // back from pauseApp: the host shows the canvas again
        if (GameCanvas.paused) {
            // Only a return from pause notifies the canvas; the first start relies on the
            // constructor.
            canvas.showNotify();
        }
    }

    public void commandAction(Command c, Displayable s) {
    }
}
