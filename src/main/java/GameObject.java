/*
 * Holds one placed object of a scene, whose look and behaviour come from per-type rows in the
 * canvas tables typeData, typeActions and typeOffsets, selected by typeIndex. Construction
 * registers the object in one of the canvas trees, chosen by flag bits of its type. draw renders
 * either an animated sprite or a fixed frame, plus moving dots while effectActive is set.
 * isTouched, isReached and activate first load a target into shared canvas fields (targetX,
 * targetY, targetRange) and then test it, so each load must come right before its test.
 */
import javax.microedition.lcdui.Graphics;

class GameObject {
    short typeIndex;
    short[] sprite;
    short posX;
    short posY;
    boolean effectActive;
    private final GameCanvas game;

    public GameObject(GameCanvas gc, short type, short x, short y) {
        game = gc;
        posX = x;
        posY = y;
        typeIndex = type;
        // typeData[type][0] is a bit set: bit 1 gives an animated sprite built from column 1 with
        // animation column 2; bit 2 selects a trigger tree and bit 4 picks overlayTree over
        // triggerTree; without bit 2 the object goes to sceneryTree.
        if ((gc.typeData[type][0] & 1) != 0) {
            sprite = GameMidlet.createSprite(gc.typeData[type][1]);
            GameMidlet.setSpriteAnimation(sprite, gc.typeData[type][2]);
        }
        if ((gc.typeData[type][0] & 2) != 0) {
            if ((gc.typeData[type][0] & 4) != 0)
                gc.overlayTree.addItem(this);
            else
                gc.triggerTree.addItem(this);
        } else {
            gc.sceneryTree.addItem(this);
        }
    }

    public void setType(int type) {
        typeIndex = (short) type;
        // Type -1 marks an empty object: it keeps no sprite, draw skips it and activate returns
        // false.
        if (typeIndex == -1) {
            sprite = null;
            return;
        }
        if ((game.typeData[typeIndex][0] & 1) != 0) {
            // An existing sprite is reused and only given the new type's animation.
            if (sprite == null)
                sprite = GameMidlet.createSprite(game.typeData[typeIndex][1]);
            GameMidlet.setSpriteAnimation(sprite, game.typeData[typeIndex][2]);
        } else {
            sprite = null;
        }
    }

    public void setFrame(int animation) {
        // Passing -1 drops the sprite, so draw falls back to the fixed frame of the type.
        if (animation != -1) {
            if (sprite == null)
                sprite = GameMidlet.createSprite(game.typeData[typeIndex][1]);
            GameMidlet.setSpriteAnimation(sprite, animation);
        } else {
            sprite = null;
        }
    }

    public void draw(Graphics g) {
        if (typeIndex == -1) {
            return;
        }
        if (sprite != null) {
            GameMidlet.updateSprite(sprite);
            GameMidlet.drawSprite(g, sprite, posX, posY);
        } else {
            short image = game.typeData[typeIndex][1];
            // An image of -1 means the type has nothing to draw.
            if (image != -1) {
                GameMidlet.drawFrame(g, posX, posY, image, game.typeData[typeIndex][2]);
            }
        }
        if (effectActive) {
            switch (game.typeActions[typeIndex] & 0xff) {
                case 1:
                case 3:
                case 5:
                    for (int k = 0; k < 6; k++) {
                        // Time is rounded down to a multiple of 166 and each of the six dots is
                        // shifted by 166 in a 0..999 cycle; with elapsedTime 1000 the base is 996,
                        // so k=0 gives 996 and k=1 gives 1162 % 1000 = 162.
                        int phase = (int) (((((game.elapsedTime / 166L) * 166L) & 65535L) + (166 * k)) % 1000);
                        for (int l = 0; l < 2; l++) {
                            // Each of the two segments runs from offsets (2l, 2l+1) to (4+2l,
                            // 5+2l); phase 0 sits at the start and 1000 at the end, and frame 5-k
                            // lets each dot use a different frame.
                            int x1 = posX + game.typeOffsets[typeIndex][0 + l * 2];
                            int y1 = posY + game.typeOffsets[typeIndex][1 + l * 2];
                            int x2 = posX + game.typeOffsets[typeIndex][4 + l * 2];
                            int y2 = posY + game.typeOffsets[typeIndex][5 + l * 2];
                            GameMidlet.drawFrame(g, x1 - ((x1 - x2) * phase) / 1000, y1 - ((y1 - y2) * phase) / 1000, 97, 5 - k);
                        }

                    }

                    break;

                case 2:
                case 4:
                case 6:
                    int centreX = posX + game.typeOffsets[typeIndex][0];
                    int centreY = posY + game.typeOffsets[typeIndex][1];
                    // 16.16 fixed-point angle, snapped to steps of pi/6
                    int angle = (int) (game.elapsedTime % 1000L) * 2 * 205887 / 1000 / 34314 * 34314;
                    for (int k = 0; k < 6; k++) {
                        int a = angle + 34314 * k;
                        // sin and cos return values scaled by 65536, so the product is divided
                        // back; the radius is typeOffsets[2] minus 3.
                        GameMidlet.drawFrame(g, centreX + (GameCanvas.sin(a) * (game.typeOffsets[typeIndex][2] - 3)) / 65536, centreY + (GameCanvas.cos(a) * (game.typeOffsets[typeIndex][2] - 3)) / 65536, 97, 5 - k);
                    }

                    break;

                default:
                    // Any other action type only shows a 7-pixel magenta cross at the position.
                    g.setColor(0xff00ff);
                    g.drawLine(posX - 3, posY - 3, posX + 3, posY + 3);
                    g.drawLine(posX - 3, posY + 3, posX + 3, posY - 3);
                    break;
            }
        }
    }

    boolean isTouched() {
        switch (game.typeActions[typeIndex] & 0xff) {
            case 3:
                game.loadPointTarget(this);
                // Action 3 tests a point target and action 4 an area target using targetY and
                // targetRange; all other actions are never touched.
                return game.touchesPoint(game.targetX, game.targetY);

            case 4:
                game.loadAreaTarget(this);
                return game.touchesArea(game.targetY, game.targetRange);

            default:
                return false;
        }
    }

    boolean isReached() {
        switch (game.typeActions[typeIndex] & 0xff) {
            case 3:
                game.loadPointTarget(this);
                return game.reachesPoint(game.targetX, game.targetY, game.targetRange);

            case 4:
                game.loadAreaTarget(this);
                return game.reachesArea(game.targetY, game.targetRange);

            default:
                return false;
        }
    }

    boolean isDone() {
        // Done means the target is reached and the canvas velocity is zero on both axes.
        return isReached() && game.velocityX == 0 && game.velocityY == 0;
    }

    boolean activate() {
        boolean touched = false;
        if (typeIndex == -1) {
            return false;
        }
        int action = game.typeActions[typeIndex];
        switch (action & 0xff) {
            default:
                break;

            // Only actions 1 and 5 can be touched here; 2 and 6 are set false explicitly, so they
            // never fire through this method.
            case 1:
            case 5:
                game.loadPointTarget(this);
                touched = game.touchesPoint(game.targetX, game.targetY);
                break;

            case 2:
            case 6:
                touched = false;
                break;
        }
        if (!touched) {
            return false;
        }
        switch (action & 0xff) {
            case 5:
            case 6:
                // The upper 16 bits of the action hold the replacement type; for action (7 << 16)
                // | 5 the object becomes type 7, and the recursive call then tests the new type,
                // ending once it is not touched or is -1.
                setType(action >> 16);
                if (game.countActivations)
                    game.activationCount++;
                game.refreshScene();
                GameCanvas.applyTrigger(game, action);
                return activate();

            default:
                // Only action 1 arrives here: movement stops, the trigger runs, and the canvas
                // moves to offsets 8 and 9 of the type.
                game.stopMovement();
                game.refreshScene();
                GameCanvas.applyTrigger(game, action);
                game.moveTo(game.typeOffsets[typeIndex][8], game.typeOffsets[typeIndex][9], true);
                return true;
        }
    }
}
