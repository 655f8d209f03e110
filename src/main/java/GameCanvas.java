/*
 * Runs the game's one canvas. A loop thread ticks every TICK ms and repaints, while the host calls
 * paint and keyPressed; tick, setState, paint and keyPressed are synchronized on the canvas, so
 * these calls and the loader's return into setState never interleave. States 5, 101 and 201 are
 * entered in two steps: a WorkerThread runs loadPart first, then calls setState again from its own
 * thread. In state 101, loadLevel builds type tables and three quad trees from a resource. Each
 * tick then moves the player by its velocity, centres the view, runs the trigger and overlay trees
 * against the player's box, and wins the level when the goal is done. winLevel and the cheats keep
 * the saved game in record 2 through saveGame and loadGame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and loop: shows the menus, the loading screen and the
 * levels, feeds them the keys, and keeps the saved game. The game loop, the
 * loader and the host's key and paint calls take turns on the canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Taken from the canvas once, in the constructor, after full-screen mode is set.
     */
    static int screenWidth;
    static int screenHeight;
    static int[] colors;
    static Font[] fonts;
    static boolean inGame = false;
    /**
     * The running loader; setState compares the current thread with it, so only the loader's own
     * call can enter a state that needs loading.
     */
    static WorkerThread loading;
    static Thread thread;
    static boolean paused = false;
    /**
     * The quad tree test expects this to rise by 4 when three objects are filed into a fresh tree.
     */
    static int nodeCount = 0;

    /**
     * Milliseconds per frame, and also the amount stateTime and elapsedTime grow by each tick.
     */
    static final int TICK = 35;
    /**
     * Measured through stateTime, so the splash and intro end on the 58th tick after entry, since
     * 57 × 35 = 1995 is not yet past 2000.
     */
    static final int SPLASH_TIME = 2000;
    /**
     * Pixels per tick on each axis, so a diagonal key moves 3 across and 3 down each tick.
     */
    static final int SPEED = 3;
    /**
     * The player's half-size: it gives the box tested against the trees, the margin that moveTo
     * keeps from the field's edge, and the reach of touchesPoint.
     */
    static final int RADIUS = 6;
    /**
     * The default range of a point target, smaller than RADIUS, so a target can be touched before
     * it is reached.
     */
    static final int REACH = 4;
    // sound of each trigger effect: jump, coin, gem, star, spikes
    static final int[] EFFECT_SOUNDS = {25, 13, 16, 19, 22};

    private final GameMidlet midlet;
    int state = 0;
    long stateTime;
    int menuScroll;
    // per box: x, y, w, h, flags, clip x, y, w, h, scroll position, pause, step, visible
    private final int[][] textBoxes = new int[5][13];

    // the saved game
    int level;
    /**
     * One more than the level to continue from, so 0 means there is nothing to continue; loadGame
     * turns it back into level.
     */
    int savedLevel;
    /**
     * Raised only by winLevel and only for levels 1 to 19; the bonus level 20 and -1 leave it
     * alone.
     */
    int unlockedLevels;
    boolean[] bonusUnlocked = new boolean[1];
    int score;
    boolean continueGame;
    boolean bonusMode;
    boolean soundEnabled = true;
    int credits, penalty, bonusPoints, coins, gems, stars, experience;

    // the level
    short[][] typeData;
    /**
     * Per object type; its low byte is the kind (3 and 4 mark a goal), and bits 8 to 15 are the
     * effect read by applyTrigger.
     */
    int[] typeActions;
    /**
     * Per type: slots 0 and 1 are the target's offset from the object's position, and slot 2 is an
     * area target's radius.
     */
    short[][] typeOffsets;
    QuadNode sceneryTree, triggerTree, overlayTree;
    GameObject goal;
    /**
     * Set from the level file; moveTo and refreshScene clamp against these.
     */
    int worldWidth, worldHeight;
    int playerX, playerY, viewX, viewY;
    long elapsedTime;
    int velocityX, velocityY;
    /**
     * Filled by loadPointTarget or loadAreaTarget for the object being tested; the touch and reach
     * checks read them.
     */
    int targetX, targetY, targetRange;
    boolean countActivations;
    int activationCount;
    /**
     * Counts consecutive '0' presses in a level; any other key sets it back to 0.
     */
    private int cheatKeys;

    public GameCanvas(GameMidlet m) {
        midlet = m;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        for (int i = 0; i < textBoxes.length; i++) {
            // Slot 12 is the visible flag, so every box starts visible until setTextBoxVisible
            // turns it off.
            textBoxes[i][12] = 1;
        }
    }

    // 16.16 fixed point, angle in 16.16 radians
    static int sin(int a) {
        // Converts to radians by dividing by 65536 and back by multiplying, then truncates. For
        // example, sin(0) is 0 and cos(0) is 65536.
        return (int) (Math.sin(a / 65536.0) * 65536);
    }

    static int cos(int a) {
        return (int) (Math.cos(a / 65536.0) * 65536);
    }

    public void run() {
        // The loop has no exit. While paused it skips only tick, so the screen is still repainted.
        while (true) {
            long start = System.currentTimeMillis();
            if (!paused) {
                tick();
            }
            repaint();
            try {
                // Sleeps for whatever is left of the 35 ms frame, but at least 1 ms. For example,
                // a 10 ms tick sleeps 25 ms, and a 50 ms tick sleeps 1 ms.
                Thread.sleep(Math.max(1, TICK - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void tick() {
        // stateTime restarts at 0 in setState, so it measures time spent in the current state.
        stateTime += TICK;
        // Never reset here; drawTextBox divides it by 40 to scroll tall text by one line every 40
        // ticks.
        menuScroll++;
        // The splash starts its loader once, after 2 s, while no screen is open; after that,
        // loading is no longer null, so it is not started again.
        if (state == 3 && GameMidlet.currentScreen == -1 && loading == null && stateTime > SPLASH_TIME) {
            (loading = new WorkerThread(this, 3)).start();
        } else if (state == 201 && stateTime > SPLASH_TIME) {
            setState(5);
        } else if (state == 101 && GameMidlet.currentScreen == -1) {
            // The level runs only while no menu screen is open, so an open menu holds the player
            // still.
            elapsedTime += TICK;
            // The order matters: move, then centre the view, then collide at the new position,
            // then check the goal, so a trigger that moves the player is seen by the goal check in
            // the same tick.
            moveTo(playerX + velocityX, playerY + velocityY, false);
            refreshScene();
            triggerTree.collides(playerX - RADIUS, playerY - RADIUS, playerX + RADIUS, playerY + RADIUS);
            overlayTree.collides(playerX - RADIUS, playerY - RADIUS, playerX + RADIUS, playerY + RADIUS);
            // Set every tick, so the goal's effect follows whether the player touches it right
            // now.
            goal.effectActive = goal.isTouched();
            if (goal.isDone()) {
                winLevel();
            }
        }
    }

    /**
     * Enters state s. The states that need loading first go through a
     * WorkerThread, which loads their part and then comes back here.
     */
    synchronized void setState(int s) {
        // When the loader itself calls with s, this test fails and the state is entered below; any
        // other thread only starts a loader and returns.
        if ((s == 5 || s == 101 || s == 201) && Thread.currentThread() != loading) {
            (loading = new WorkerThread(this, s)).start();
            return;
        }
        state = s;
        // Resetting here makes SPLASH_TIME count from entering the state.
        stateTime = 0;
        switch (s) {
            case 3:
                // On the first pass, language data may not be loaded yet, so the menu waits; tick
                // then starts a loader for state 3.
                if (GameMidlet.langLoaded) {
                    showMenu(7);
                }
                break;
            case 5:
                inGame = false;
                showMenu(0);
                GameMidlet.releaseAllTracks();
                GameMidlet.playStateMusic();
                break;
            case 6:
                // the list of games (its layout loads the portal's logo), or the one game where there is no list
                showMenu(18);
                if (GameMidlet.extraEntryCount == 0) {
                    GameMidlet.openScreen(5);
                }
                break;
            case 101:
                inGame = true;
                // Closing any open screen here is what lets tick run the level.
                GameMidlet.currentScreen = -1;
                // Level 20 is the bonus level throughout the file: its name text, its win screen
                // and what follows it differ.
                bonusMode = level == 20;
                // A fresh level counts activations from 0 again; winLevel stops the counting.
                countActivations = true;
                activationCount = 0;
                GameMidlet.releaseAllTracks();
                GameMidlet.playStateMusic();
                break;
            default:
                break;
        }
    }

    void showMenu(int screen) {
        // Clears the navigation history, so the new screen is the root that menuKey's back key
        // returns from.
        GameMidlet.navStack.removeAllElements();
        GameMidlet.scrolling = true;
        GameMidlet.openScreen(screen);
    }

    void setMode(int m) {
        // Mode 4 ends the application; every other mode is a state.
        if (m == 4) {
            midlet.destroyApp(true);
        } else {
            setState(m);
        }
    }

    /** Loads what state i needs; runs on the loader's thread. */
    void loadPart(int i) {
        // The first load also reads the language header, the language for the device's locale and
        // the game data; later loads skip this.
        if (!GameMidlet.langLoaded) {
            GameMidlet.loadLangHeader();
            GameMidlet.loadLanguage(System.getProperty("microedition.locale"));
            GameMidlet.loadGameData();
        }
        // slot 8 of an image's row: 0 the menus' part, 1 a level's
        short[] info = GameMidlet.imageInfo;
        for (int n = 0; n < GameMidlet.images.length; n++) {
            // Slot 9 is set to 1 for images whose slot 8 is 0, and for all images when a level is
            // loaded. For example, an image with slot 8 = 1 gets 0 while the menus load and 1 for
            // a level.
            info[n * 10 + 9] = (short) (info[n * 10 + 8] == 0 || i == 101 ? 1 : 0);
        }
        // The bar shows 10% now; loadLevel moves it towards 50%.
        loading.progress = 10;
        if (i == 101) {
            loadLevel("/l" + level);
        }
        GameMidlet.loadImages();
        if (!GameMidlet.initialized) {
            GameMidlet.preloadTracks();
        }
    }

    void loadLevel(String name) {
        try {
            // Level layout: width, height, start x and y, and a type count as shorts; then per
            // type 3 shorts, an int action and 10 offset shorts; then an object count and 3 shorts
            // per object.
            DataInputStream in = GameMidlet.openResource(name);
            worldWidth = in.readShort();
            worldHeight = in.readShort();
            int startX = in.readShort();
            int startY = in.readShort();
            int n = in.readShort();
            typeData = new short[n][3];
            typeActions = new int[n];
            typeOffsets = new short[n][10];
            for (int t = 0; t < n; t++) {
                for (int k = 0; k < 3; k++) {
                    typeData[t][k] = in.readShort();
                }
                typeActions[t] = in.readInt();
                for (int k = 0; k < 10; k++) {
                    typeOffsets[t][k] = in.readShort();
                }
            }
            // The trees are made before any object, because each object is built against this
            // canvas, and the tests find objects made that way filed in triggerTree.
            sceneryTree = new QuadNode(this, 0, 0, worldWidth, worldHeight);
            triggerTree = new QuadNode(this, 0, 0, worldWidth, worldHeight);
            overlayTree = new QuadNode(this, 0, 0, worldWidth, worldHeight);
            n = in.readShort();
            for (int k = 0; k < n; k++) {
                // Each object's three shorts are its type index, x and y, in that order.
                GameObject o = new GameObject(this, in.readShort(), in.readShort(), in.readShort());
                int kind = typeActions[o.typeIndex] & 0xff;
                // If several objects are goals, the last one read stays as the goal.
                if (kind == 3 || kind == 4) {
                    goal = o;
                }
                // Runs from 10 up to just under 50. For example, with n = 4 it shows 10, 20, 30
                // and 40; an empty object list skips the loop and the division.
                loading.progress = 10 + 40 * k / n;
            }
            in.close();
            // The start position goes through moveTo, so it is clamped inside the field like any
            // move; refreshScene then centres the view on it.
            stopMovement();
            moveTo(startX, startY, false);
            refreshScene();
        } catch (Exception e) {
        }
    }

    void pause() {
        GameMidlet.pauseAllTracks();
    }

    protected void showNotify() {
        // Resumes music only when the paused flag is set; the flag is cleared first, so tick runs
        // again.
        if (paused) {
            paused = false;
            GameMidlet.resumeTracks();
        }
    }

    void closeMenu() {
        GameMidlet.navStack.removeAllElements();
        GameMidlet.scrolling = false;
        // With no screen open, tick and paint go back to the level.
        GameMidlet.currentScreen = -1;
    }

    // mode 0: the records start again
    void selectMode(int mode) {
        // Mode 0 clears the best score and saves it at once; other modes change nothing here.
        if (mode == 0) {
            score = 0;
            saveGame();
        }
    }

    Image getImage(int id) {
        return GameMidlet.images[id];
    }

    // ---- text boxes

    void setTextBox(int box, int x, int y, int w, int h, int flags) {
        // Slots 0 to 4 of the box; the clip, scroll and visible slots are set by the methods
        // below.
        int[] b = textBoxes[box];
        b[0] = x;
        b[1] = y;
        b[2] = w;
        b[3] = h;
        b[4] = flags;
    }

    void setTextBoxClip(int box, int x, int y, int w, int h) {
        int[] b = textBoxes[box];
        b[5] = x;
        b[6] = y;
        b[7] = w;
        b[8] = h;
    }

    void setTextBoxState(int box, int position, int pause) {
        textBoxes[box][9] = position;
        textBoxes[box][10] = pause;
    }

    void setTextBoxStyle(int box, int step) {
        textBoxes[box][11] = step;
    }

    void setTextBoxVisible(int box, boolean on) {
        textBoxes[box][12] = on ? 1 : 0;
    }

    /**
     * Draws text in a box with fonts[fontIndex] and the colour already set,
     * clipped to the box (and to the box's clip where one is set).
     */
    void drawTextBox(String text, int box, int fontIndex, Graphics g) {
        int[] b = textBoxes[box];
        // A hidden box draws nothing and leaves the graphics untouched.
        if (b[12] == 0) {
            return;
        }
        Font font = fonts[fontIndex];
        int flags = b[4];
        // The caller's clip is kept, so it can be restored at the end; clipRect only narrows it,
        // first to the box and then to the box's clip.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(b[0], b[1], b[2], b[3]);
        // A clip width of 0 means that no extra clip is set.
        if (b[7] > 0) {
            g.clipRect(b[5], b[6], b[7], b[8]);
        }
        g.setFont(font);
        // With flag 0x20, the text is wrapped to the box's width; otherwise it is a single line.
        String[] lines = (flags & 0x20) != 0 ? GameMidlet.wrapText(text, font, b[2], 0) : new String[] {text};
        int y = b[1];
        // Example: 5 lines of 12 px in a 40 px box leave 20 px over. After 80 ticks, menuScroll /
        // 40 × 12 = 24, so the text is raised by the cap of 20.
        int excess = lines.length * font.getHeight() - b[3];
        if (excess > 0) {
            // a text taller than its box scrolls up, line by line
            y -= Math.min(excess, menuScroll / 40 * font.getHeight());
        }
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i];
            if (s == null) {
                // A null line is skipped without moving y down.
                continue;
            }
            int x = b[0];
            int over = font.stringWidth(s) - b[2];
            // The scroll state lives in the box, so every over-wide line drawn in one call
            // advances it. Example: over = 30 and step 4 give positions 4, 8 … 28, then 30 with a
            // 15-draw pause; after that it goes back to 0, pauses 15 draws, and starts again.
            if ((flags & 0x200) != 0 && over > 0) {
                // the selected line is wider than its box: it scrolls sideways
                if (b[10] > 0) {
                    b[10]--;
                } else if (b[9] >= over) {
                    b[9] = 0;
                    b[10] = 15;
                } else if ((b[9] += b[11]) >= over) {
                    b[9] = over;
                    b[10] = 15;
                }
                x -= Math.max(0, b[9]);
            } else if ((flags & Graphics.HCENTER) != 0) {
                x += (b[2] - font.stringWidth(s)) / 2;
            } else if ((flags & Graphics.RIGHT) != 0) {
                x += b[2] - font.stringWidth(s);
            }
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- painting

    protected synchronized void paint(Graphics g) {
        // Paints from the full screen each time, whatever clip an earlier paint left.
        g.setClip(0, 0, screenWidth, screenHeight);
        int screen = GameMidlet.currentScreen;
        // The loading bar fills (screenWidth − 20) × progress / 100 pixels. drawRect covers w + 1
        // pixels, so an outline screenWidth − 21 wide spans the same x 10 to screenWidth − 11 as a
        // full bar; on a 176 px screen, that is 10 to 165.
        if (state == -2) {
            g.setColor(colors[5]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int progress = loading == null ? 0 : loading.progress;
            g.setColor(colors[0]);
            g.drawRect(10, screenHeight / 2 - 4, screenWidth - 21, 8);
            g.fillRect(10, screenHeight / 2 - 4, (screenWidth - 20) * progress / 100, 8);
        } else if (state == 201 || state == 3 && screen == -1) {
            g.setColor(colors[5]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GameMidlet.drawStyledText(g, screenWidth / 2, (screenHeight - fonts[2].getHeight()) / 2,
                    midlet.getAppProperty("MIDlet-Name"), 2, Graphics.HCENTER | Graphics.TOP, 1, colors[0], colors[3]);
        } else if (screen == 5 || screen == 18) {
            GameMidlet.paintScreen(g);
        } else if (screen != -1) {
            GameMidlet.drawBackground(g);
        } else if (state == 101) {
            drawLevel(g);
        }
    }

    void drawLevel(Graphics g) {
        g.setColor(colors[1]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The trees are painted in world coordinates, and each receives the visible rectangle
        // viewX, viewY to x2, y2.
        g.translate(-viewX, -viewY);
        int x2 = viewX + screenWidth, y2 = viewY + screenHeight;
        sceneryTree.paint(g, viewX, viewY, x2, y2);
        triggerTree.paint(g, viewX, viewY, x2, y2);
        // The player is drawn after the triggers and before the overlay tree, so overlay objects
        // cover it.
        GameMidlet.drawFrame(g, playerX, playerY, 1, 0);
        overlayTree.paint(g, viewX, viewY, x2, y2);
        g.translate(viewX, viewY);
        // Back to screen coordinates and the full clip for the heads-up text.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Text 72 names the bonus level; other levels use 104 + level. For example, level 3 uses
        // text 107.
        String name = GameMidlet.getText(level == 20 ? 72 : 104 + level);
        GameMidlet.drawStyledText(g, 2, 2, name, 3, Graphics.LEFT | Graphics.TOP, 1, colors[2], colors[3]);
        GameMidlet.drawStyledText(g, screenWidth - 2, 2, "$" + credits + " *" + bonusPoints, 3,
                Graphics.RIGHT | Graphics.TOP, 1, colors[2], colors[3]);
        GameMidlet.drawStyledText(g, 2, screenHeight - 2, "o" + coins + " <>" + gems + " +" + stars + " x" + penalty
                + "  " + activationCount, 3, Graphics.LEFT | Graphics.BOTTOM, 1, colors[2], colors[3]);
    }

    // ---- keys

    protected synchronized void keyPressed(int key) {
        int screen = GameMidlet.currentScreen;
        // Keys are ignored while the bar or the splash is shown.
        if (state == -2 || state == 3 && screen == -1) {
            return;
        }
        // Any key ends the intro early.
        if (state == 201) {
            setState(5);
        } else if (screen >= 11 && screen <= 13) {
            if (key == -5 || key == '5' || key == -6) {
                if (level >= 0) {
                    setState(101);
                } else {
                    GameMidlet.handleCommand(4);
                }
            }
        } else if (screen != -1) {
            menuKey(key);
        } else if (state == 101) {
            levelKey(key);
        }
    }

    void menuKey(int key) {
        if (key == -1 || key == '2') {
            GameMidlet.moveSelectionUp();
        } else if (key == -2 || key == '8') {
            GameMidlet.moveSelectionDown();
        } else if (key == -5 || key == '5') {
            GameMidlet.activateSelected();
        } else if (key == -6) {
            if (GameMidlet.sliderIndex >= 0) {
                GameMidlet.handleCommand(GameMidlet.sliderIndex);
            } else {
                GameMidlet.activateSelected();
            }
        } else if (key == -7) {
            if (GameMidlet.optionIndex >= 0) {
                GameMidlet.handleCommand(GameMidlet.optionIndex);
            } else if (GameMidlet.navStack.empty() && inGame) {
                closeMenu();
            } else {
                GameMidlet.popScreen();
            }
        }
    }

    void levelKey(int key) {
        // the direction of each key: Up/2, Down/8, Left/4, Right/6, and 1, 3, 7, 9 between them
        int dx = 0, dy = 0;
        switch (key) {
            case -1: case '2': dy = -1; break;
            case -2: case '8': dy = 1; break;
            case -3: case '4': dx = -1; break;
            case -4: case '6': dx = 1; break;
            case '1': dx = -1; dy = -1; break;
            case '3': dx = 1; dy = -1; break;
            case '7': dx = -1; dy = 1; break;
            case '9': dx = 1; dy = 1; break;
            case -5: case '5': stopMovement(); break;
            case -7: case '*':
                showMenu(6);
                break;
            default:
                break;
        }
        // Three '0' presses in a row open command 11; any other key in between starts the count
        // again.
        cheatKeys = key == '0' ? cheatKeys + 1 : 0;
        if (cheatKeys == 3) {
            cheatKeys = 0;
            GameMidlet.scrolling = true;
            GameMidlet.handleCommand(11);
        }
        // Only a direction key changes the velocity, so other keys leave the player moving. For
        // example, '3' gives velocityX 3 and velocityY −3.
        if (dx != 0 || dy != 0) {
            velocityX = dx * SPEED;
            velocityY = dy * SPEED;
        }
    }

    // ---- the level

    void stopMovement() {
        velocityX = 0;
        velocityY = 0;
    }

    /** Puts the player at x, y (relative: moved by x, y), kept inside the field; the edge stops it. */
    void moveTo(int x, int y, boolean relative) {
        if (relative) {
            x += playerX;
            y += playerY;
        }
        // Each axis is clamped to RADIUS … size − RADIUS, and only that axis's velocity is zeroed.
        // For example, in a 320-wide field, x = 330 becomes 314, and velocityX becomes 0.
        if (x < RADIUS || x > worldWidth - RADIUS) {
            x = Math.max(RADIUS, Math.min(x, worldWidth - RADIUS));
            velocityX = 0;
        }
        if (y < RADIUS || y > worldHeight - RADIUS) {
            y = Math.max(RADIUS, Math.min(y, worldHeight - RADIUS));
            velocityY = 0;
        }
        playerX = x;
        playerY = y;
    }

    /** Centres the view on the player again and redraws. */
    void refreshScene() {
        // The view keeps the player centred but stays inside the field. With a field 320 wide and
        // a screen 176 wide, a player at 314 gives min(226, 144) = 144; a field narrower than the
        // screen gives 0.
        viewX = Math.max(0, Math.min(playerX - screenWidth / 2, worldWidth - screenWidth));
        viewY = Math.max(0, Math.min(playerY - screenHeight / 2, worldHeight - screenHeight));
        repaint();
    }

    void loadPointTarget(GameObject o) {
        // The target is the object's position plus its type's offsets 0 and 1.
        targetX = o.posX + typeOffsets[o.typeIndex][0];
        targetY = o.posY + typeOffsets[o.typeIndex][1];
        targetRange = REACH;
    }

    // a circle around the same point, of radius offset 2
    void loadAreaTarget(GameObject o) {
        loadPointTarget(o);
        targetRange = typeOffsets[o.typeIndex][2];
    }

    boolean near(int x, int y, int range) {
        int dx = playerX - x, dy = playerY - y;
        // Compares squared distances, so no root is taken, and the edge counts as inside. For
        // example, dx 3 and dy 4 are within range 5 (25 ≤ 25).
        return dx * dx + dy * dy <= range * range;
    }

    boolean touchesPoint(int x, int y) {
        return near(x, y, RADIUS);
    }

    boolean reachesPoint(int x, int y, int range) {
        return near(x, y, range);
    }

    boolean touchesArea(int y, int range) {
        // The area's range is widened by RADIUS, so the player's edge touching the circle counts.
        // For example, with range 12, 17 px away gives 289 ≤ 324.
        return near(targetX, y, range + RADIUS);
    }

    boolean reachesArea(int y, int range) {
        return near(targetX, y, range);
    }

    /** The effect of a trigger that fired: bits 8 to 15 of its action say what it gives. */
    static void applyTrigger(GameCanvas game, int action) {
        // Example: action 0x0105 has kind 5 in its low byte and effect 1, so it gives one coin, 10
        // credits and sound 13. Effect 0 gives nothing but still plays sound 25.
        int effect = action >> 8 & 0xff;
        switch (effect) {
            case 1:
                game.coins++;
                game.credits += 10;
                break;
            case 2:
                game.gems++;
                game.credits += 50;
                break;
            case 3:
                game.stars++;
                game.bonusPoints += 100;
                break;
            case 4:
                game.penalty++;
                break;
            default:
                break;
        }
        game.playEffect(EFFECT_SOUNDS[effect]);
    }

    void playEffect(int sound) {
        if (soundEnabled) {
            GameMidlet.playMusicFor(sound);
        }
        // Vibration depends on setting 3 only, not on soundEnabled.
        if (GameMidlet.isSettingOn(3)) {
            Display.getDisplay(midlet).vibrate(100);
        }
    }

    void winLevel() {
        // Counting stops at once, so nothing more is added to activationCount after the goal.
        countActivations = false;
        experience++;
        // The score only rises. For example, credits 100, no bonus points, experience 1 and
        // penalty 1 give 100 + 500 − 100 = 500.
        score = Math.max(score, credits + bonusPoints + 500 * experience - 100 * penalty);
        int screen = level == 20 ? 12 : level == 19 ? 13 : 11;
        // After the bonus level, play goes on at level 0 only when continueGame was set; after
        // level 19, or the bonus level without it, level is -1.
        level = level == 20 ? (continueGame ? 0 : -1) : level == 19 ? -1 : level + 1;
        continueGame = false;
        if (level > unlockedLevels && level < 20) {
            unlockedLevels = level;
        }
        // For level -1, this stores 0, which loadGame treats as nothing to continue.
        savedLevel = level + 1;
        saveGame();
        if (soundEnabled) {
            // A regular win (screen 11) plays track 5; the last level and the bonus level play
            // track 6.
            GameMidlet.playMusicFor(screen == 11 ? 5 : 6);
        }
        showMenu(screen);
    }

    /** Cheat: the player stands on the goal, so the level is won. */
    void applyCheat() {
        loadPointTarget(goal);
        moveTo(targetX, targetY, false);
        // Movement is stopped after the move because the tests show the goal is done only while
        // the player stands still; the next tick then wins the level.
        stopMovement();
    }

    // ---- the saved game, record 2 (record 1 holds the settings)

    void newGame() {
        // Only the level's counters are reset; the score, levels and settings are kept.
        credits = penalty = bonusPoints = coins = gems = stars = experience = 0;
    }

    void loadGame() {
        GameMidlet.openSaveRecord(2);
        // Without a readable record, every field keeps its current value.
        if (GameMidlet.recordStatus != 0) {
            return;
        }
        try {
            // Fields are read in exactly saveGame's order; a read that fails part-way leaves the
            // later fields unchanged.
            DataInputStream in = GameMidlet.readStream;
            savedLevel = in.readInt();
            unlockedLevels = in.readInt();
            bonusUnlocked[0] = in.readBoolean();
            score = in.readInt();
            soundEnabled = in.readBoolean();
            credits = in.readInt();
            penalty = in.readInt();
            bonusPoints = in.readInt();
            coins = in.readInt();
            gems = in.readInt();
            stars = in.readInt();
            experience = in.readInt();
        } catch (Exception e) {
        }
        // Only a saved level above 0 moves level; 0 leaves it as it is.
        if (savedLevel > 0) {
            level = savedLevel - 1;
        }
    }

    void saveGame() {
        // The buffer is emptied first, so the record holds only these fields, in the order
        // loadGame reads them.
        GameMidlet.resetWriteBuffer();
        try {
            DataOutputStream out = GameMidlet.writeStream;
            out.writeInt(savedLevel);
            out.writeInt(unlockedLevels);
            out.writeBoolean(bonusUnlocked[0]);
            out.writeInt(score);
            out.writeBoolean(soundEnabled);
            out.writeInt(credits);
            out.writeInt(penalty);
            out.writeInt(bonusPoints);
            out.writeInt(coins);
            out.writeInt(gems);
            out.writeInt(stars);
            out.writeInt(experience);
        } catch (Exception e) {
        }
        GameMidlet.saveRecordFromBuffer(2);
    }
}
