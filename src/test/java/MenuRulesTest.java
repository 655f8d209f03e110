/*
 * Checks the menu rules by calling the game's methods and reading its fields through Phone's
 * reflection helpers, without key presses. The emulator starts once for the whole class, so every
 * test shares one running game. Settings a test leaves behind carry over to the next test, so a
 * test that depends on a setting sets it first. The tests cover the sound settings that exclude
 * each other, inserting entries into a screen script, check-box groups, save records and text
 * wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus, in the running game. */
public class MenuRulesTest {

    /**
     * Runs once before all tests; passing false answers the start question with the entry below
     * Yes, so the shared game reaches the main menu without sound.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(false);
    }

    @Test
    public void soundSettingsExcludeEachOtherAndOffClearsThem() throws Exception {
        // Settings 0, 1, 2 and 5 behave as one group, as the assertions trace: 1 goes on, then 5
        // clears 1, then 2 clears 5 and leaves 0 off.
        Phone.call("GameMidlet", "setSetting", 1, 1);
        assertTrue(Phone.on(1));
        Phone.call("GameMidlet", "setSetting", 5, 1);
        assertFalse(Phone.on(1));
        assertTrue(Phone.on(5));
        Phone.call("GameMidlet", "setSetting", 2, 1);
        assertFalse(Phone.on(5));
        assertFalse(Phone.on(0));
        // Turning 0 on clears all three of 1, 2 and 5, the way the options screen's sound-off
        // entry does.
        Phone.call("GameMidlet", "setSetting", 0, 1);
        assertTrue(Phone.on(0));
        assertFalse(Phone.on(1) || Phone.on(2) || Phone.on(5));
        // vibration stands apart; values other than 0 and 1, and unknown settings, change nothing
        Phone.call("GameMidlet", "setSetting", 3, 1);
        Phone.call("GameMidlet", "setSetting", 3, 2);
        Phone.call("GameMidlet", "setSetting", 9, 1);
        // Setting 3 stays on next to 0, which shows it is outside the sound group.
        assertTrue(Phone.on(3) && Phone.on(0));
        assertFalse(Phone.on(9));
    }

    @Test
    public void screenEntriesAreInsertedAtStartMiddleAndEndOnly() throws Exception {
        // The script of screen 19 is copied first because the inserts change the array held in
        // screenScripts, and the expected result is built from the old values.
        short[][] scripts = (short[][]) Phone.get("GameMidlet.screenScripts");
        short[] before = scripts[19].clone();
        // Positions count whole entries of four shorts. The old script has three entries, since
        // the expected array has 24 shorts. Inserting at 0 puts the new entry before them.
        // Position 2 then lands after the first old entry, and position 5 appends after the five
        // entries there are by then.
        Phone.call("GameMidlet", "insertScreenItem", 19, 0, 1, 2, 3, 4);
        Phone.call("GameMidlet", "insertScreenItem", 19, 2, 5, 6, 7, 8);
        Phone.call("GameMidlet", "insertScreenItem", 19, 5, 9, 10, 11, 12);
        // Position 7 lies past the six entries the script now has, and screen 40 is another
        // script, so the array comparison shows that neither call touched screen 19.
        Phone.call("GameMidlet", "insertScreenItem", 19, 7, 0, 0, 0, 0);
        Phone.call("GameMidlet", "insertScreenItem", 40, 0, 0, 0, 0, 0);
        short[] after = ((short[][]) Phone.get("GameMidlet.screenScripts"))[19];
        short[] expected = {1, 2, 3, 4, before[0], before[1], before[2], before[3], 5, 6, 7, 8,
            before[4], before[5], before[6], before[7], before[8], before[9], before[10], before[11], 9, 10, 11, 12};
        assertArrayEquals(expected, after);
        // On screen 7, the question shown at start, the first and last selectable entries are 1
        // and 2, and an item id that is not on the screen gives -1.
        assertEquals(1, Phone.call("GameMidlet", "firstSelectable", 7));
        assertEquals(2, Phone.call("GameMidlet", "lastSelectable", 7));
        assertEquals(-1, Phone.call("GameMidlet", "findScreenItemIndex", 7, 999));
    }

    @Test
    public void aCheckBoxClearsTheOthersOfItsGroupOnly() throws Exception {
        // Setting 3 is turned on before the options screen opens, so the starting check states do
        // not depend on what earlier tests left.
        Phone.call("GameMidlet", "setSetting", 3, 1);
        Phone.call("GameMidlet", "openScreen", 2);
        // openScreen fills checkStates with one byte per entry of screen 2.
        assertArrayEquals(new byte[] {2, 1, 1, 2, 2, 1, 2}, (byte[]) Phone.get("GameMidlet.checkStates"));
        Phone.set("GameMidlet.selectedIndex", 6);
        Phone.call("GameMidlet", "activateSelected");
        // Activating entry 6 changes only the bytes at positions 2 and 4, and every other byte
        // keeps its value, which the test name puts down to one check-box group.
        assertArrayEquals(new byte[] {2, 1, 2, 2, 1, 1, 2}, (byte[]) Phone.get("GameMidlet.checkStates"));
        assertTrue(Phone.on(2));
    }

    @Test
    public void recordsAreWrittenReadAndMissed() throws Exception {
        byte[] data = {1, 2, 3};
        // writeSaveRecord returns 0 when the write succeeds, and reading the same record back
        // gives equal bytes.
        assertEquals(0, Phone.call("GameMidlet", "writeSaveRecord", 7, data));
        assertArrayEquals(data, (byte[]) Phone.call("GameMidlet", "readSaveRecord", 7));
        Phone.call("GameMidlet", "deleteSaveRecord", 7);
        // After the delete, a read returns null and leaves recordStatus at -1.
        assertNull(Phone.call("GameMidlet", "readSaveRecord", 7));
        assertEquals(-1, Phone.i("GameMidlet.recordStatus"));
        // settings of the wrong size are dropped: all off
        Phone.call("GameMidlet", "writeSaveRecord", 1, new byte[] {1, 1});
        Phone.call("GameMidlet", "loadSettings");
        assertTrue(Phone.on(0));
        assertFalse(Phone.on(3));
    }

    @Test
    public void textsWrapAtSpacesAndLineBreaksAndLongWordsBreak() throws Exception {
        // One font from the canvas's font table is used both to wrap and to measure, so widths are
        // compared in the same units.
        Object font = ((Object[]) Phone.get("GameCanvas.fonts"))[3];
        String[] lines = (String[]) Phone.call("GameMidlet", "wrapText", "one two three four five six\nseven", font, 60, 0);
        int width = 0;
        StringBuilder all = new StringBuilder();
        for (String l : lines) {
            width = Math.max(width, (Integer) Phone.call("GameMidlet", "textWidth", l, font));
            all.append(l).append('|');
        }
        // The text must need at least three lines, and every line must be narrower than 60; the
        // line break before "seven" must give it a line of its own.
        assertTrue(all.toString(), lines.length >= 3 && width < 60);
        assertTrue(all.toString(), all.toString().endsWith("|seven|"));
        // Empty lines and extra spaces are collapsed and the lines are joined with spaces, so the
        // words must come back complete and in order: wrapping may drop only spaces and line
        // breaks.
        assertEquals("one two three four five six seven", all.toString().replace("||", "|").replace('|', ' ').trim()
                .replaceAll(" +", " "));
        // A 26-letter word with no spaces is wider than 40, so it must be split across lines, each
        // one under 40.
        String[] broken = (String[]) Phone.call("GameMidlet", "wrapText", "abcdefghijklmnopqrstuvwxyz", font, 40, 0);
        assertTrue(broken.length > 1);
        for (String l : broken) {
            assertTrue(l, (Integer) Phone.call("GameMidlet", "textWidth", l, font) < 40);
        }
    }
}
