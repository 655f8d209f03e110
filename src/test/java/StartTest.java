/*
 * Follows the start sequence from the splash screen to the main menu, then checks that a settings
 * store with no record and a short language file end neither in success nor in a crash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLoadingThenTheSoundQuestionThenTheMainMenu() throws Exception {
        Phone.start();
        // Just after start the canvas is in state 3 and no screen is open (-1); state -2 comes
        // next, and screen 7 appears once loading reaches 100.
        assertEquals(3, Phone.i("GameMidlet.canvas.state"));
        assertEquals(-1, Phone.i("GameMidlet.currentScreen"));
        Phone.waitFor("GameMidlet.canvas.state", -2);
        Phone.waitFor("GameMidlet.currentScreen", 7);
        assertEquals(100, Phone.i("GameCanvas.loading.progress"));
        assertEquals("Enable sound?", Phone.text(69));
        assertEquals("Yes", Phone.selected());
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.currentScreen", 0);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        // Answering Yes turns on setting 2.
        assertTrue((Boolean) Phone.call("GameMidlet", "isSettingOn", 2));
        // the more-games item is selected
        assertEquals(1, Phone.i("GameMidlet.selectedIndex"));
        assertEquals("More games", Phone.selected());
    }

    @Test
    public void aSettingsStoreWithNoRecordOrAShortLanguageFileIsNoSuccessNorACrash() throws Exception {
        Phone.start();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        // The settings store's name is the game's name field followed by "1". Deleting its record
        // 1 leaves it empty, so after a restart setting 2 stays off.
        RecordStore settings = RecordStore.openRecordStore(Phone.get("GameMidlet.name") + "1", false);
        settings.deleteRecord(1);
        settings.closeRecordStore();
        Phone.restart();
        Phone.waitFor("GameMidlet.currentScreen", 7);
        assertFalse(Phone.on(2));
        // src/test/resources/lang/short.lng: a header for 98 bytes, and 6
        Phone.set("GameMidlet.langFormat", (byte) 2);
        Phone.set("GameMidlet.langLoaded", false);
        assertEquals(-1, Phone.call("GameMidlet", "loadLanguage", "short"));
        assertFalse(Phone.b("GameMidlet.langLoaded"));
    }
}
