/*
 * Runs the game in MicroEmulator's headless runner and gives the tests a small API of key presses,
 * field reads and writes, and method calls by name. start builds the emulator and launches
 * GameMidlet; every other helper reaches the game through MIDletBridge, so start must run first.
 * Dotted paths name fields: the first part is a class loaded by the game's class loader, the
 * second is a static field, and each further part is an instance field of the value before it.
 * Keys and waits sleep between steps so the game's own threads can act, and waitFor polls until a
 * field shows a value.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game the way the phone does: MicroEmulator's headless runner,
 * record stores in memory, the game's classes (and the test data) loaded by
 * the emulator. The game's fields are read by name: "GameMidlet.canvas.state".
 */
public class Phone {
    /**
     * Negative codes handed directly to keyPressed for the arrows, fire and both soft keys; digit
     * keys are sent as their characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Common emulator;
    /**
     * Texts of the emulator's messages, filled by the listener that start adds, so a test can see
     * what the emulator reported.
     */
    static final List<String> messages = new ArrayList<String>();

    static void start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, which is read by reflection to reach
        // initParams and initMIDlet.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(headless);
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(text));
        // Record stores live in memory. Both class directories are on the MIDlet class path, so
        // test resources load through the game's class loader. The manifest supplies the
        // application properties.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
                "--appclasspath", "target/test-classes", "GameMidlet", "--propertiesjad", "src/main/manifest/MANIFEST.MF")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Starts the game again in the same phone: the record stores stay. */
    static void restart() {
        // Relaunches the MIDlet in the existing emulator, whose in-memory record stores still hold
        // what the last run saved.
        emulator.initMIDlet(true);
    }

    /** Starts the game and answers the sound question: to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        // Screen 7 is the start question. FIRE takes the selected Yes, while DOWN then FIRE takes
        // the entry below it. The wait for canvas state 5 marks the main menu.
        waitFor("GameMidlet.currentScreen", 7);
        key(sound ? FIRE : DOWN);
        if (!sound) {
            key(FIRE);
        }
        waitFor("GameMidlet.canvas.state", 5);
        Thread.sleep(100);
    }

    /** From the main menu: Play, New game, game sounds on, Level 1, no bonus level first: level 0. */
    static void toFirstLevel() throws Exception {
        keys(UP, FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE);
        // Returns once the canvas reaches state 101.
        waitFor("GameMidlet.canvas.state", 101);
    }

    static void key(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Sends a press and a release so the game sees a whole key stroke, then waits 120 ms for
        // the game to react.
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(120);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int c : codes) {
            key(c);
        }
    }

    static Class<?> gameClass(String name) throws Exception {
        // Game classes come from the MIDlet's own class loader; the same class loaded by the
        // test's loader would be a separate copy with its own static fields.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String path) throws Exception {
        String[] p = path.split("\\.");
        Class<?> c = gameClass(p[0]);
        // The second part is always read as a static field. For "GameMidlet.canvas.state", the
        // static canvas is read first, then state from that object.
        Object v = field(c, p[1]).get(null);
        for (int k = 2; k < p.length; k++) {
            v = field(v.getClass(), p[k]).get(v);
        }
        return v;
    }

    static int i(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        // With one dot the path names a static field of a class; with more, the owner object is
        // read first, as in "GameMidlet.canvas.score".
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> c = target == null ? gameClass(owner) : target.getClass();
        field(c, path.substring(dot + 1)).set(target, value);
    }

    /** Calls a method of a game class ("GameMidlet") or object ("GameMidlet.canvas"). */
    static Object call(String path, String method, Object... args) throws Exception {
        Object target = path.indexOf('.') < 0 ? null : get(path);
        Class<?> c = target == null ? gameClass(path) : target.getClass();
        // Takes the first declared method with this name and argument count; arguments must
        // already have the parameter types after unboxing.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object make(String cls, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> k : gameClass(cls).getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    static String text(int id) throws Exception {
        return (String) call("GameMidlet", "getText", id);
    }

    /** The text of the selected menu entry. */
    static String selected() throws Exception {
        // itemTexts holds the current screen's entry texts, indexed by selectedIndex.
        return ((String[]) get("GameMidlet.itemTexts"))[i("GameMidlet.selectedIndex")];
    }

    static void waitFor(String path, Object value) throws Exception {
        // Polls up to 800 times, 25 ms apart, which is about 20 seconds. Both sides are compared
        // as strings, so a byte 5 and an Integer 5 match. After a match it waits 50 ms more.
        for (int n = 0; n < 800; n++) {
            if (String.valueOf(get(path)).equals(String.valueOf(value))) {
                Thread.sleep(50);
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError(path + " is " + get(path) + ", not " + value);
    }

    /** The lines of the screen's text blocks, as one string. */
    static String page() throws Exception {
        StringBuilder sb = new StringBuilder();
        // wrappedTexts holds one array of lines for each text block on the screen.
        for (String[] block : (String[][]) get("GameMidlet.wrappedTexts")) {
            for (String line : block) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    static boolean on(int setting) throws Exception {
        return (Boolean) call("GameMidlet", "isSettingOn", setting);
    }

    static boolean running() {
        // Turns false once the game has ended and the current MIDlet is no longer GameMidlet.
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet");
    }
}
