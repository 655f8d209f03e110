/*
 * Plays the game through the emulator with key presses, and waits on fields to follow it from the
 * main menu into levels and back. The tests cover the level list and unlocking, playing the first
 * level to its goal and going on, the pause menu and application pause, the cheat menu, the bonus
 * level and the intro. Each test starts from the main menu through the Phone helper, which presses
 * keys, reads fields by dotted paths and waits for fields to take a value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LevelTest {

    /**
     * With sound turned off on screen 16 and no level unlocked, DOWN on the level list stays on
     * Level 1. After unlocking 2 and reopening the list, Level 3 starts level 2.
     */
    @Test
    public void newGameOffersTheUnlockedLevelsAndTheBonusLevelFirst() throws Exception {
        Phone.toMainMenu(true);
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(1, Phone.i("GameMidlet.currentScreen"));
        assertEquals("New game", Phone.selected());
        Phone.key(Phone.FIRE);
        assertEquals(16, Phone.i("GameMidlet.currentScreen"));
        Phone.keys(Phone.FIRE);
        assertFalse(Phone.b("GameMidlet.canvas.soundEnabled"));
        assertEquals(8, Phone.i("GameMidlet.currentScreen"));
        assertEquals("Level 1", Phone.selected());
        Phone.key(Phone.DOWN);
        assertEquals("Level 1", Phone.selected());
        Phone.set("GameMidlet.canvas.unlockedLevels", 2);
        Phone.call("GameMidlet", "openScreen", 8);
        Phone.keys(Phone.DOWN, Phone.DOWN);
        assertEquals("Level 3", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(2, Phone.i("GameMidlet.canvas.level"));
        // back through the main menu to the first level
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("Level 1", Phone.selected());
        Phone.key(Phone.FIRE);
        // Level 1 from a new game goes first to screen 14, then to the bonus level 20 with
        // continueGame set; winning it shows screen 12, and FIRE goes on to level 0.
        assertEquals(14, Phone.i("GameMidlet.currentScreen"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(20, Phone.i("GameMidlet.canvas.level"));
        assertTrue(Phone.b("GameMidlet.canvas.continueGame"));
        // the bonus level won, level 0 follows
        Phone.call("GameMidlet.canvas", "winLevel");
        assertEquals(12, Phone.i("GameMidlet.currentScreen"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(0, Phone.i("GameMidlet.canvas.level"));
    }

    @Test
    public void playALevelToItsGoalWinItAndGoOn() throws Exception {
        Phone.toMainMenu(true);
        Phone.toFirstLevel();
        // The loader's bar reached 100, and the player starts at x 24.
        assertEquals(100, Phone.i("GameCanvas.loading.progress"));
        assertEquals(0, Phone.i("GameMidlet.canvas.level"));
        assertNotNull(Phone.get("GameMidlet.canvas.goal"));
        assertEquals(24, Phone.i("GameMidlet.canvas.playerX"));
        Phone.key(Phone.RIGHT);
        assertEquals(3, Phone.i("GameMidlet.canvas.velocityX"));
        Phone.waitFor("GameMidlet.currentScreen", 11);
        // the view followed the orb to the field's right edge (320 wide, the screen 176)
        assertEquals(144, Phone.i("GameMidlet.canvas.viewX"));
        assertEquals(2, Phone.i("GameMidlet.canvas.coins"));
        assertEquals(1, Phone.i("GameMidlet.canvas.gems"));
        // Two coins (20 credits) and one gem (50) give 70; the score is 70 + 500 × 1 = 570, and
        // savedLevel is 2, one past the new level 1.
        assertEquals(70, Phone.i("GameMidlet.canvas.credits"));
        assertEquals(3, Phone.i("GameMidlet.canvas.activationCount"));
        assertEquals(1, Phone.i("GameMidlet.canvas.experience"));
        assertEquals(570, Phone.i("GameMidlet.canvas.score"));
        assertEquals(1, Phone.i("GameMidlet.canvas.unlockedLevels"));
        assertEquals(2, Phone.i("GameMidlet.canvas.savedLevel"));
        assertEquals("Level complete! Press Fire for the next level.", Phone.page().replace('\n', ' ').trim());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(1, Phone.i("GameMidlet.canvas.level"));
        assertEquals(-1, Phone.i("GameMidlet.currentScreen"));
        // the keys steer and stop the orb
        Phone.key('3');
        assertEquals(3, Phone.i("GameMidlet.canvas.velocityX"));
        assertEquals(-3, Phone.i("GameMidlet.canvas.velocityY"));
        Phone.key('5');
        assertEquals(0, Phone.i("GameMidlet.canvas.velocityX"));

        // After a restart and the splash, Continue reads the saved game back into level 1 with its
        // 70 credits.
        Phone.restart();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        Phone.keys(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals("Continue", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(1, Phone.i("GameMidlet.canvas.level"));
        assertEquals(70, Phone.i("GameMidlet.canvas.credits"));
    }

    @Test
    public void pauseHoldsTheLevelAndItsItemsWork() throws Exception {
        Phone.toMainMenu(true);
        Phone.toFirstLevel();
        // While the pause menu (screen 6) is open, tick leaves the player still; FIRE closes it,
        // and the player moves again.
        Phone.keys(Phone.DOWN, Phone.SOFT_RIGHT);
        assertEquals(6, Phone.i("GameMidlet.currentScreen"));
        int y = Phone.i("GameMidlet.canvas.playerY");
        Thread.sleep(200);
        assertEquals(y, Phone.i("GameMidlet.canvas.playerY"));
        Phone.key(Phone.FIRE);
        assertEquals(-1, Phone.i("GameMidlet.currentScreen"));
        Thread.sleep(100);
        assertTrue(Phone.i("GameMidlet.canvas.playerY") > y);
        // pauseApp holds the level too, and startApp lets it run again.
        MIDletBridge.getMIDletAccess().pauseApp();
        y = Phone.i("GameMidlet.canvas.playerY");
        Thread.sleep(200);
        assertEquals(y, Phone.i("GameMidlet.canvas.playerY"));
        MIDletBridge.getMIDletAccess().startApp();
        // options: music only, and OK starts the level's music again
        Phone.keys('*', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(15, Phone.i("GameMidlet.currentScreen"));
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(6, Phone.i("GameMidlet.currentScreen"));
        assertTrue(SoundTest.levelMusic());
        // restart: the level from its start
        Phone.keys(Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        Phone.waitFor("GameMidlet.canvas.playerY", 40);
        // main menu
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(25, Phone.i("GameMidlet.currentScreen"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Thread.sleep(100);
        assertEquals("Play", Phone.selected());
        assertFalse(Phone.b("GameCanvas.inGame"));
    }

    static void cheat(int entry) throws Exception {
        Phone.keys('0', '0', '0');
        // Three '0' presses open screen 10, the cheat menu; the entry is chosen by moving down
        // that many times.
        assertEquals(10, Phone.i("GameMidlet.currentScreen"));
        for (int k = 0; k < entry; k++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    /**
     * Entries 0 to 5 unlock every level, raise credits twice, clear penalties and set stars and
     * experience. loadGame restoring 300000 shows the cheats are saved, and entry 3 wins the
     * level, leading to level 1.
     */
    @Test
    public void eachCheatDoesWhatItSaysSavesAndReturnsToTheLevel() throws Exception {
        Phone.toMainMenu(true);
        Phone.toFirstLevel();
        cheat(0);
        assertEquals(-1, Phone.i("GameMidlet.currentScreen"));
        assertEquals(20, Phone.i("GameMidlet.canvas.unlockedLevels"));
        cheat(1);
        assertEquals(30000, Phone.i("GameMidlet.canvas.credits"));
        cheat(2);
        assertEquals(300000, Phone.i("GameMidlet.canvas.credits"));
        Phone.set("GameMidlet.canvas.penalty", 4);
        cheat(4);
        assertEquals(0, Phone.i("GameMidlet.canvas.penalty"));
        cheat(5);
        assertEquals(100000, Phone.i("GameMidlet.canvas.stars"));
        assertEquals(100000, Phone.i("GameMidlet.canvas.experience"));
        Phone.set("GameMidlet.canvas.credits", 1);
        Phone.call("GameMidlet.canvas", "loadGame");
        assertEquals(300000, Phone.i("GameMidlet.canvas.credits"));
        cheat(3);
        Phone.waitFor("GameMidlet.currentScreen", 11);
        assertEquals(1, Phone.i("GameMidlet.canvas.level"));
    }

    /**
     * The bonus level reached from the menu runs without continueGame, so after it is won, FIRE
     * returns to the main menu. The Intro item then runs state 201 for its splash time and comes
     * back with Intro still selected.
     */
    @Test
    public void theBonusLevelItemAndTheIntro() throws Exception {
        Phone.toMainMenu(true);
        Phone.keys(Phone.UP, Phone.FIRE, Phone.DOWN);
        assertEquals("Bonus level", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 101);
        assertEquals(20, Phone.i("GameMidlet.canvas.level"));
        assertTrue(Phone.b("GameMidlet.canvas.bonusMode"));
        assertFalse(Phone.b("GameMidlet.canvas.continueGame"));
        // the bonus level's music: one of tracks 2 to 4
        assertTrue(SoundTest.levelMusic());
        Phone.call("GameMidlet.canvas", "winLevel");
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("Intro", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 201);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        Thread.sleep(100);
        assertEquals("Intro", Phone.selected());
    }
}
