/*
 * Tests the level's rules from inside a running game in the emulator. Before each test, the phone
 * is taken to the first level and the app is paused through pauseApp, so the loop's tick does not
 * move the player or fire triggers while the test pokes at it. The Phone helper reads and writes
 * fields by dotted paths, builds objects and calls methods. Reflection calls the package-private
 * checks on GameObject and QuadNode. The tests cover trigger kinds and effects, goal tests, the
 * quad tree's filing and lookups, and saving and loading after a win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The rules under a level, in level 0 held by pauseApp. */
public class LevelRulesTest {
    Object canvas;

    /**
     * Runs before every test, so each starts from a fresh first level held by the pause.
     */
    @Before
    public void holdLevel() throws Exception {
        Phone.toMainMenu(true);
        Phone.toFirstLevel();
        MIDletBridge.getMIDletAccess().pauseApp();
        canvas = Phone.get("GameMidlet.canvas");
    }

    Object object(int type, int x, int y) throws Exception {
        // The shorts match the order in which loadLevel reads an object: type index, x, y.
        return Phone.make("GameObject", canvas, (short) type, (short) x, (short) y);
    }

    void orbAt(int x, int y) throws Exception {
        // Sets the position directly, without moveTo, so no clamping or velocity change happens.
        Phone.set("GameMidlet.canvas.playerX", x);
        Phone.set("GameMidlet.canvas.playerY", y);
    }

    static boolean is(Object o, String method) throws Exception {
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        // Calls a no-argument boolean method, such as activate, isTouched or isDone.
        return (Boolean) m.invoke(o);
    }

    static int type(Object o) throws Exception {
        // Read to see whether firing changed an object's type index.
        return Phone.field(o.getClass(), "typeIndex").getShort(o);
    }

    /**
     * Vibrate calls are counted through a proxy that forwards every call to the real device, which
     * is put back at the end.
     */
    @Test
    public void eachTriggerKindFiresOnlyWhereTheOrbTouchesIt() throws Exception {
        final int[] vibrations = {0};
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (p, m, a) -> {
                    vibrations[0] += m.getName().equals("vibrate") ? 1 : 0;
                    return m.invoke(device, a);
                }));
        // kind 1, a pad: the orb is thrown 48 to the right and stops
        Object pad = object(3, 200, 200);
        orbAt(204, 200);
        // The pad sets the player 4 px away, moving right, to 252 (200 + 48 + 4) and stops it;
        // sound 25 is the jump effect's sound.
        Phone.set("GameMidlet.canvas.velocityX", 3);
        assertTrue(is(pad, "activate"));
        assertEquals(252, Phone.i("GameMidlet.canvas.playerX"));
        assertEquals(0, Phone.i("GameMidlet.canvas.velocityX"));
        assertTrue(SoundTest.requested(25));
        assertEquals(1, vibrations[0]);
        // kind 1, spikes: a penalty, thrown 40 back
        orbAt(100, 260);
        assertTrue(is(object(6, 100, 260), "activate"));
        // 100 px thrown 40 back gives 60, with one penalty.
        assertEquals(60, Phone.i("GameMidlet.canvas.playerX"));
        assertEquals(1, Phone.i("GameMidlet.canvas.penalty"));
        // kind 5, a coin: taken once, counted while counting
        Phone.call("GameMidlet", "setSetting", 3, 0);
        orbAt(150, 150);
        Object coin = object(1, 150, 150);
        // The coin gives one coin, and its type becomes 5; a second activation gives nothing more.
        assertFalse(is(coin, "activate"));
        assertEquals(5, type(coin));
        assertEquals(1, Phone.i("GameMidlet.canvas.coins"));
        assertEquals(1, Phone.i("GameMidlet.canvas.activationCount"));
        assertFalse(is(coin, "activate"));
        assertEquals(1, Phone.i("GameMidlet.canvas.coins"));
        assertEquals(2, vibrations[0]);
        // With counting off, the gem still counts towards gems, but activationCount stays at 1;
        // with sound off, sound 16 is not requested.
        Phone.set("GameMidlet.canvas.countActivations", false);
        Phone.set("GameMidlet.canvas.soundEnabled", false);
        is(object(2, 152, 150), "activate");
        assertEquals(1, Phone.i("GameMidlet.canvas.gems"));
        assertEquals(1, Phone.i("GameMidlet.canvas.activationCount"));
        assertFalse(SoundTest.requested(16));
        // out of reach: nothing
        Object far = object(7, 170, 150);
        assertFalse(is(far, "activate"));
        assertEquals(7, type(far));
        // kinds 2 and 6 never fire
        ((int[]) Phone.get("GameMidlet.canvas.typeActions"))[7] = 6 | 1 << 16;
        orbAt(170, 150);
        assertFalse(is(far, "activate"));
        assertEquals(7, type(far));
        DeviceFactory.setDevice(device);
    }

    /**
     * A point goal is touched within RADIUS (5 px away) and reached only within REACH (3 px);
     * isDone also needs zero velocity.
     */
    @Test
    public void aGoalIsReachedOnlyByStoppingOnIt() throws Exception {
        Object point = object(4, 100, 100);
        orbAt(105, 100);
        assertTrue(is(point, "isTouched"));
        assertFalse(is(point, "isReached"));
        orbAt(103, 100);
        assertTrue(is(point, "isReached"));
        Phone.set("GameMidlet.canvas.velocityY", 3);
        assertFalse(is(point, "isDone"));
        Phone.set("GameMidlet.canvas.velocityY", 0);
        assertTrue(is(point, "isDone"));
        // a circle of radius 12
        Object circle = object(8, 200, 60);
        // 17 px from the circle counts as touched but not done; 12 px is done; at 19 px, the
        // circle is not even touched.
        orbAt(200, 77);
        assertTrue(is(circle, "isTouched"));
        assertFalse(is(circle, "isDone"));
        orbAt(200, 72);
        assertTrue(is(circle, "isDone"));
        orbAt(200, 79);
        assertFalse(is(circle, "isTouched"));
    }

    static Object node(Object n, String child) throws Exception {
        return Phone.field(n.getClass(), child).get(n);
    }

    /**
     * Three objects spread over the 100 × 100 tree: the first stays in the root, and the second
     * pushes both into the quarters shown.
     */
    @Test
    public void theQuadTreeFilesObjectsByQuarterAndLooksOnlyWhereAsked() throws Exception {
        Object a = object(0, 10, 10), b = object(3, 80, 80), c = object(0, 90, 20);
        int nodes = Phone.i("GameCanvas.nodeCount");
        Object tree = Phone.make("QuadNode", canvas, 0, 0, 100, 100);
        java.lang.reflect.Method add = tree.getClass().getDeclaredMethod("addItem", a.getClass());
        add.setAccessible(true);
        add.invoke(tree, a);
        assertSame(a, node(tree, "item"));
        add.invoke(tree, b);
        add.invoke(tree, c);
        assertNull(node(tree, "item"));
        assertSame(a, node(node(tree, "lowerLeft"), "item"));
        assertSame(b, node(node(tree, "upperRight"), "item"));
        assertSame(c, node(node(tree, "lowerRight"), "item"));
        assertEquals(nodes + 4, Phone.i("GameCanvas.nodeCount"));
        java.lang.reflect.Method collides = tree.getClass().getDeclaredMethod("collides", int.class, int.class, int.class, int.class);
        collides.setAccessible(true);
        // A query box that misses b leaves the player where it is; one around b fires the pad,
        // throwing the player from 80 to 128.
        orbAt(80, 80);
        assertFalse((Boolean) collides.invoke(tree, 0, 0, 20, 20));
        assertEquals(80, Phone.i("GameMidlet.canvas.playerX"));
        assertTrue((Boolean) collides.invoke(tree, 75, 75, 85, 85));
        assertEquals(128, Phone.i("GameMidlet.canvas.playerX"));
        // two coins on one spot: both are filed, and both are taken
        int coins = Phone.i("GameMidlet.canvas.coins");
        object(1, 150, 250);
        object(1, 150, 250);
        orbAt(150, 250);
        // Both coins in one spot are filed, and one lookup takes them both.
        collides.invoke(Phone.get("GameMidlet.canvas.triggerTree"), 145, 245, 155, 255);
        assertEquals(coins + 2, Phone.i("GameMidlet.canvas.coins"));
    }

    /**
     * winLevel from level 3: the score is 500, as traced in winLevel; level 4 is unlocked;
     * savedLevel is 5; loadGame then restores the credits and level 4.
     */
    @Test
    public void winningSavesTheGameAndLoadingRestoresIt() throws Exception {
        Phone.set("GameMidlet.canvas.level", 3);
        Phone.set("GameMidlet.canvas.credits", 100);
        Phone.set("GameMidlet.canvas.penalty", 1);
        Phone.call("GameMidlet.canvas", "winLevel");
        assertEquals(500, Phone.i("GameMidlet.canvas.score"));
        assertEquals(4, Phone.i("GameMidlet.canvas.unlockedLevels"));
        assertEquals(5, Phone.i("GameMidlet.canvas.savedLevel"));
        Phone.set("GameMidlet.canvas.credits", 0);
        Phone.set("GameMidlet.canvas.level", 0);
        Phone.call("GameMidlet.canvas", "loadGame");
        assertEquals(100, Phone.i("GameMidlet.canvas.credits"));
        assertEquals(4, Phone.i("GameMidlet.canvas.level"));
        // the record only rises; the last level leaves nothing to continue
        Phone.set("GameMidlet.canvas.score", 9999);
        // After level 19, the score stays at 9999, the win screen is 13, savedLevel is 0 and no
        // level is unlocked; FIRE then leads back to the menu, state 5.
        Phone.set("GameMidlet.canvas.level", 19);
        Phone.call("GameMidlet.canvas", "winLevel");
        assertEquals(9999, Phone.i("GameMidlet.canvas.score"));
        assertEquals(13, Phone.i("GameMidlet.currentScreen"));
        assertEquals(0, Phone.i("GameMidlet.canvas.savedLevel"));
        assertEquals(4, Phone.i("GameMidlet.canvas.unlockedLevels"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("GameMidlet.canvas.state", 5);
        // no record: loading keeps what is there
        Phone.call("GameMidlet", "deleteSaveRecord", 2);
        Phone.call("GameMidlet.canvas", "loadGame");
        assertEquals(9999, Phone.i("GameMidlet.canvas.score"));
    }
}
