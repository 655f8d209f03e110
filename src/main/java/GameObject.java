import javax.microedition.lcdui.Graphics;

class GameObject {
    short typeIndex;
    short[] state;
    short posX;
    short posY;
    boolean effectActive;
    private final GameCanvas game;

    public GameObject(GameCanvas gc, short i, short j1, short j) {
        game = gc;
        posX = j1;
        posY = j;
        typeIndex = i;
        if ((gc.typeData[i][0] & 1) != 0) {
            state = GameMidlet.createSprite(gc.typeData[i][1]);
            GameMidlet.setSpriteAnimation(state, gc.typeData[i][2]);
        }
        if ((gc.typeData[i][0] & 2) != 0) {
            if ((gc.typeData[i][0] & 4) != 0)
                gc.overlayTree.addItem(this);
            else
                gc.triggerTree.addItem(this);
        } else {
            gc.sceneryTree.addItem(this);
        }
    }

    public void setType(int i) {
        typeIndex = (short) i;
        if (typeIndex == -1) {
            state = null;
            return;
        }
        if ((game.typeData[typeIndex][0] & 1) != 0) {
            if (state == null)
                state = GameMidlet.createSprite(game.typeData[typeIndex][1]);
            GameMidlet.setSpriteAnimation(state, game.typeData[typeIndex][2]);
        } else {
            state = null;
        }
    }

    public void setFrame(int i) {
        if (i != -1) {
            if (state == null)
                state = GameMidlet.createSprite(game.typeData[typeIndex][1]);
            GameMidlet.setSpriteAnimation(state, i);
        } else {
            state = null;
        }
    }

    public void draw(Graphics g) {
        if (typeIndex == -1) {
            return;
        }
        if (state != null) {
            GameMidlet.updateSprite(state);
            GameMidlet.drawSprite(g, state, posX, posY);
        } else {
            short j = game.typeData[typeIndex][1];
            if (j != -1) {
                GameMidlet.drawFrame(g, posX, posY, j, game.typeData[typeIndex][2]);
            }
        }
        if (effectActive) {
            switch (game.typeActions[typeIndex] & 0xff) {
                case 1: // '\001'
                case 3: // '\003'
                case 5: // '\005'
                    for (int k = 0; k < 6; k++) {
                        int i = (int) (((((game.elapsedTime / 166L) * 166L) & 65535L) + (166 * k)) % 1000);
                        for (int l = 0; l < 2; l++) {
                            int j1 = posX + game.typeOffsets[typeIndex][0 + l * 2];
                            int i2 = posY + game.typeOffsets[typeIndex][1 + l * 2];
                            int k2 = posX + game.typeOffsets[typeIndex][4 + l * 2];
                            int l2 = posY + game.typeOffsets[typeIndex][5 + l * 2];
                            GameMidlet.drawFrame(g, j1 - ((j1 - k2) * i) / 1000, i2 - ((i2 - l2) * i) / 1000, 97, 5 - k);
                        }

                    }

                    break;

                case 2: // '\002'
                case 4: // '\004'
                case 6: // '\006'
                    int i1 = posX + game.typeOffsets[typeIndex][0];
                    int j2 = posY + game.typeOffsets[typeIndex][1];
                    // 16.16 fixed-point angle, snapped to steps of pi/6
                    int k1 = (int) (game.elapsedTime % 1000L) * 2 * 205887 / 1000 / 34314 * 34314;
                    for (int l1 = 0; l1 < 6; l1++) {
                        int i3 = k1 + 34314 * l1;
                        GameMidlet.drawFrame(g, i1 + (GameCanvas.sin(i3) * (game.typeOffsets[typeIndex][2] - 3)) / 65536, j2 + (GameCanvas.cos(i3) * (game.typeOffsets[typeIndex][2] - 3)) / 65536, 97, 5 - l1);
                    }

                    break;

                default:
                    g.setColor(0xff00ff);
                    g.drawLine(posX - 3, posY - 3, posX + 3, posY + 3);
                    g.drawLine(posX - 3, posY + 3, posX + 3, posY - 3);
                    break;
            }
        }
    }

    boolean advance() {
        switch (game.typeActions[typeIndex] & 0xff) {
            case 3: // '\003'
                game.loadPointTarget(this);
                return game.touchesPoint(game.targetX, game.targetY);

            case 4: // '\004'
                game.loadAreaTarget(this);
                return game.touchesArea(game.targetY, game.targetRange);

            default:
                return false;
        }
    }

    boolean advanceWithFlag() {
        switch (game.typeActions[typeIndex] & 0xff) {
            case 3: // '\003'
                game.loadPointTarget(this);
                return game.reachesPoint(game.targetX, game.targetY, game.targetRange);

            case 4: // '\004'
                game.loadAreaTarget(this);
                return game.reachesArea(game.targetY, game.targetRange);

            default:
                return false;
        }
    }

    boolean isDone() {
        return advanceWithFlag() && game.velocityX == 0 && game.velocityY == 0;
    }

    boolean activate() {
        boolean flag = false;
        int i = 0;
        if (typeIndex == -1) {
            return false;
        }
        i = game.typeActions[typeIndex];
        switch (i & 0xff) {
            default:
                break;

            case 1: // '\001'
            case 5: // '\005'
                game.loadPointTarget(this);
                flag = game.touchesPoint(game.targetX, game.targetY);
                break;

            case 2: // '\002'
            case 6: // '\006'
                flag = false;
                break;
        }
        if (!flag) {
            return false;
        }
        switch (i & 0xff) {
            case 5: // '\005'
            case 6: // '\006'
                setType((short) (i >> 16));
                if (game.countActivations)
                    game.activationCount++;
                game.refreshScene();
                GameCanvas.applyTrigger(game, i);
                return activate();

            default:
                game.stopMovement();
                game.refreshScene();
                GameCanvas.applyTrigger(game, i);
                game.moveTo(game.typeOffsets[typeIndex][8], game.typeOffsets[typeIndex][9], true);
                return true;
        }
    }
}
