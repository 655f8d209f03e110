/*
 * Checks sound through the game's track table. findTrackSlot maps a track id to a slot, and
 * trackStates keeps one byte per slot, read as 0 while the track plays and -1 while it was never
 * requested. The tests start the game with or without sound. They then pause and resume the
 * MIDlet, change the settings, or swap a player for one that always fails. The polling helpers
 * wait up to about three seconds for a track to start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {

    static boolean playing(int trackId) throws Exception {
        int slot = (Integer) Phone.call("GameMidlet", "findTrackSlot", trackId);
        // A negative slot counts as not playing, so an unknown track never reads as playing.
        return slot >= 0 && ((byte[]) Phone.get("GameMidlet.trackStates"))[slot] == 0;
    }

    /** Asked for since the sounds were loaded (the host plays no AMR effect, so it may have ended). */
    static boolean requested(int trackId) throws Exception {
        int slot = (Integer) Phone.call("GameMidlet", "findTrackSlot", trackId);
        return ((byte[]) Phone.get("GameMidlet.trackStates"))[slot] != -1;
    }

    /** One of the level music's tracks, 2 to 4, plays. */
    static boolean levelMusic() throws Exception {
        // Polls up to 100 times, 30 ms apart, until any of tracks 2 to 4 plays.
        for (int n = 0; n < 100 && !playing(2) && !playing(3) && !playing(4); n++) {
            Thread.sleep(30);
        }
        return playing(2) || playing(3) || playing(4);
    }

    static boolean eventually(int trackId) throws Exception {
        for (int n = 0; n < 100 && !playing(trackId); n++) {
            Thread.sleep(30);
        }
        return playing(trackId);
    }

    @Test
    public void titleMusicPausesWithTheMidletAndResumes() throws Exception {
        Phone.toMainMenu(true);
        assertTrue(eventually(1));
        // pauseApp through the bridge does what the phone does on a pause. The game must set
        // suspended and stop the title music, and its menu scroll counter must stay unchanged over
        // 200 ms.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Phone.b("GameMidlet.suspended"));
        assertFalse(playing(1));
        int ticks = Phone.i("GameMidlet.canvas.menuScroll");
        Thread.sleep(200);
        assertEquals(ticks, Phone.i("GameMidlet.canvas.menuScroll"));
        MIDletBridge.getMIDletAccess().startApp();
        // After startApp the canvas's static paused flag is clear, and track 1 plays again.
        assertFalse(Phone.b("GameCanvas.paused"));
        assertTrue(eventually(1));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        Phone.toMainMenu(false);
        assertTrue((Boolean) Phone.call("GameMidlet", "isSettingOn", 0));
        Thread.sleep(300);
        // CommandThread's static queue may still be null; null and empty both mean that no sound
        // was asked for.
        Vector<?> queue = (Vector<?>) Phone.get("CommandThread.queue");
        assertTrue(queue == null || queue.isEmpty());
        assertFalse(playing(0) || playing(1));
    }

    @Test
    public void musicOnlyLetsNoEffectPlay() throws Exception {
        Phone.toMainMenu(true);
        // With setting 1 on, playMusicFor(8) requests nothing; with setting 2 on, it requests
        // track 8.
        Phone.call("GameMidlet", "setSetting", 1, 1);
        Phone.call("GameMidlet", "playMusicFor", 8);
        assertFalse(requested(8));
        Phone.call("GameMidlet", "setSetting", 2, 1);
        Phone.call("GameMidlet", "playMusicFor", 8);
        assertTrue(requested(8));
    }

    @Test
    public void aQueuedSoundThatFailsLeavesTheQueue() throws Exception {
        Phone.toMainMenu(true);
        int slot = (Integer) Phone.call("GameMidlet", "findTrackSlot", 5);
        // Column 2 of a slot's row is the index of its player in trackPlayers.
        int player = ((int[][]) Phone.get("GameMidlet.trackSlots"))[slot][2];
        Object[] players = (Object[]) Phone.get("GameMidlet.trackPlayers");
        Object real = players[player];
        Class<?> type = Phone.gameClass("javax.microedition.media.Player");
        // The Player interface is loaded by the game's class loader, so the proxy fits the game's
        // array, and every call on it throws IllegalStateException.
        players[player] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            throw new IllegalStateException();
        });
        Phone.call("CommandThread", "enqueue", 5);
        Thread.sleep(300);
        Vector<?> queue = (Vector<?>) Phone.get("CommandThread.queue");
        // The real player is put back before the assertion, so it is restored even when the check
        // fails.
        players[player] = real;
        assertTrue(queue.isEmpty());
    }
}
