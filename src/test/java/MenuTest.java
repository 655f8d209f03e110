/*
 * Drives the menus as a player would, with key presses sent through Phone, and checks the screen
 * number, the selected entry's text and the wrapped page after each step. Each test starts the
 * game again with toMainMenu, where More games is selected. Digit keys act like the arrows and
 * fire: '8' moves down, '2' moves up and '5' opens. The tests that restart the MIDlet check that
 * options and the score record are read back from the record stores. Other tests check that the
 * more-games and exit paths end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void keysMoveSelectOpenAndGoBack() throws Exception {
        Phone.toMainMenu(false);
        // From More games at index 1, '8' moves one entry down to Records, just as DOWN does.
        Phone.key('8');
        assertEquals("Records", Phone.selected());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("Help", Phone.selected());
        // '5' opens the selected entry like FIRE; screen 4 is the help menu.
        Phone.key('5');
        assertEquals(4, Phone.i("GameMidlet.currentScreen"));
        Phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals("Controls", Phone.selected());
        // The left soft key also opens the selected entry, here the controls page, screen 21.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(21, Phone.i("GameMidlet.currentScreen"));
        String page = Phone.page().replace('\n', ' ');
        assertTrue(page, page.contains("Up, 2: Roll up"));
        assertTrue(page, page.contains("Right soft key: Back; in a level: pause"));
        assertTrue(page, page.contains("0: Three times in a row in a level: the cheats"));
        // the page is longer than the screen: it scrolls
        int top = Phone.i("GameMidlet.scrollY");
        Phone.keys(Phone.DOWN, Phone.DOWN);
        assertTrue(Phone.i("GameMidlet.scrollY") < top);
        // The right soft key goes back to screen 4, and the entry that was opened stays selected.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(4, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Controls", Phone.selected());
        Phone.key('2');
        assertEquals("Scoring", Phone.selected());
        // Going back to the main menu reselects Help instead of the first entry.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Help", Phone.selected());
        // up from the first item wraps to the last
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals("Exit", Phone.selected());
    }

    @Test
    public void helpPagesAndAboutShowTheirTexts() throws Exception {
        Phone.toMainMenu(false);
        // Four DOWN presses from More games reach Help, and FIRE opens the help menu.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Each pair holds the screen a help entry opens and the text id its page must begin with;
        // -1 skips the text check for screen 21, whose page the test above checks.
        int[][] pages = {{19, 20}, {20, 22}, {21, -1}, {22, 21}};
        for (int[] p : pages) {
            Phone.key(Phone.FIRE);
            assertEquals(p[0], Phone.i("GameMidlet.currentScreen"));
            if (p[1] >= 0) {
                // Only the first ten characters are compared, because page() returns wrapped lines
                // joined by line breaks, which can differ from the raw text further on.
                assertTrue(Phone.page().startsWith(Phone.text(p[1]).substring(0, 10)));
            }
            // Back to the help menu, then down to its next entry.
            Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN);
        }
        // Back to the main menu with Help still selected; the entry below it opens screen 3, whose
        // page is checked in full.
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(3, Phone.i("GameMidlet.currentScreen"));
        assertEquals("(c) 2008,\nOrb Run Team\nOrb Run\n1.0.0\n", Phone.page());
    }

    @Test
    public void optionsApplyOrDropAndStaySavedAfterARestart() throws Exception {
        Phone.toMainMenu(false);
        // Two DOWN presses from More games select the options, screen 2, whose first entry reads
        // Off.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Off", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("Music only", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // OK applies and saves
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(0, Phone.i("GameMidlet.currentScreen"));
        // Music only is setting 1, which clears 0 and 2; with it applied, the canvas's
        // soundEnabled flag is false.
        assertTrue(Phone.on(1));
        assertFalse(Phone.on(0) || Phone.on(2) || Phone.on(3));
        assertFalse(Phone.b("GameMidlet.canvas.soundEnabled"));
        // Back drops the changes
        Phone.key(Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Checking an entry changes the settings at once, as on(0) shows, so Back must restore the
        // saved state: setting 1 is on again.
        assertEquals("Sound off", Phone.selected());
        assertTrue(Phone.on(0));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.i("GameMidlet.currentScreen"));
        assertTrue(Phone.on(1));

        // restart relaunches the MIDlet in the same emulator, so the settings that OK saved are
        // read back before the start question is even answered.
        Phone.restart();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        assertTrue(Phone.on(1));
        assertFalse(Phone.on(3));
        assertFalse(Phone.b("GameMidlet.canvas.soundEnabled"));
    }

    @Test
    public void recordsShowTheScoreAndResetIt() throws Exception {
        Phone.toMainMenu(false);
        Phone.set("GameMidlet.canvas.score", 1234);
        // saveGame writes the score set just before into the record store, so the restarted game
        // finds 1234.
        Phone.call("GameMidlet.canvas", "saveGame");
        Phone.restart();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        // FIRE picks Yes at the start question, then the test waits for the main menu.
        Phone.keys(Phone.FIRE);
        Phone.waitFor("GameMidlet.currentScreen", 0);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        // DOWN from More games selects Records, which opens screen 9 showing the stored score.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(9, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Record:\n1234\n", Phone.page());
        assertEquals(21, Phone.i("GameMidlet.sliderIndex"));
        // The first left soft key opens the question on screen 17, and the second confirms it,
        // returning to screen 9 with the score at 0 and sliderIndex at -1.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(17, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Reset the record?\n", Phone.page());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(9, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Record:\n0\n", Phone.page());
        assertEquals(-1, Phone.i("GameMidlet.sliderIndex"));
        Phone.restart();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        // The reset was saved, because the restarted game reads a score of 0.
        assertEquals(0, Phone.i("GameMidlet.canvas.score"));
    }

    @Test
    public void moreGamesHandsTheChosenAddressToThePhoneAndEnds() throws Exception {
        Phone.toMainMenu(false);
        // More games is selected at start, so FIRE opens the list on screen 18 and puts the canvas
        // in state 6.
        Phone.key(Phone.FIRE);
        assertEquals(6, Phone.i("GameMidlet.canvas.state"));
        assertEquals(18, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Orb Run 2", Phone.selected());
        Phone.key(Phone.DOWN);
        assertEquals("Block Drop", Phone.selected());
        // The left soft key passes the chosen game's address to the platform and ends the MIDlet.
        // The emulator reports the address as a message, which the listener added in Phone.start
        // collects after a short wait.
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Phone.running());
        Thread.sleep(200);
        assertTrue(Phone.messages.toString(), Phone.messages.toString().contains("http://127.0.0.1:8080/blockdrop"));
    }

    @Test
    public void withoutAListTheOneGameIsShownAndBackReturnsToTheMainMenu() throws Exception {
        Phone.toMainMenu(false);
        // With extraEntryCount at 0, the same key opens screen 5, which shows one game instead of
        // a list.
        Phone.set("GameMidlet.extraEntryCount", 0);
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.i("GameMidlet.currentScreen"));
        assertEquals("The sequel: twice the levels, and orbs that split in two.",
                Phone.call("GameMidlet", "itemText", (short) 5, (short) Phone.i("GameMidlet.selectedIndex")));
        // Back waits for canvas state 5, then sleeps briefly before the main menu is checked with
        // More games still selected.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Thread.sleep(100);
        assertEquals(0, Phone.i("GameMidlet.currentScreen"));
        assertEquals("More games", Phone.selected());
    }

    @Test
    public void exitAsksThenEnds() throws Exception {
        Phone.toMainMenu(false);
        // Two UP presses from More games pass index 0 and wrap to Exit.
        Phone.keys(Phone.UP, Phone.UP);
        assertEquals("Exit", Phone.selected());
        Phone.key(Phone.FIRE);
        // Screen 26 asks for confirmation: the right soft key cancels with Exit still selected,
        // and the left soft key ends the MIDlet.
        assertEquals(26, Phone.i("GameMidlet.currentScreen"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Exit", Phone.selected());
        Phone.keys(Phone.FIRE, Phone.SOFT_LEFT);
        assertFalse(Phone.running());
    }
}
