import javax.microedition.lcdui.Graphics;

class QuadNode {
    int maxX;
    int maxY;
    int minX;
    int minY;
    GameObject item;
    QuadNode lowerLeft;
    QuadNode lowerRight;
    QuadNode upperLeft;
    QuadNode upperRight;
    private final GameCanvas game;

    // Pushes the object into the child quadrant around the centre, creating it on demand.
    void insert(GameObject gameobject) {
        int i = minX + (maxX - minX) / 2;
        int j = minY + (maxY - minY) / 2;
        QuadNode quadnode;
        if (gameobject.posX > i) {
            if (gameobject.posY > j) {
                if (upperRight == null) {
                    upperRight = new QuadNode(game, i, j, maxX, maxY);
                }
                quadnode = upperRight;
            } else {
                if (lowerRight == null) {
                    lowerRight = new QuadNode(game, i, minY, maxX, j);
                }
                quadnode = lowerRight;
            }
        } else if (gameobject.posY > j) {
            if (upperLeft == null) {
                upperLeft = new QuadNode(game, minX, j, i, maxY);
            }
            quadnode = upperLeft;
        } else {
            if (lowerLeft == null) {
                lowerLeft = new QuadNode(game, minX, minY, i, j);
            }
            quadnode = lowerLeft;
        }
        quadnode.addItem(gameobject);
    }

    void addItem(GameObject gameobject) {
        if (lowerRight != null || lowerLeft != null || upperRight != null || upperLeft != null) {
            insert(gameobject);
            return;
        }
        if (item == null) {
            item = gameobject;
        } else if (maxX - minX <= 1 && maxY - minY <= 1) {
            // too small to split: each object gets a node of the same bounds
            (lowerLeft = new QuadNode(game, minX, minY, maxX, maxY)).item = item;
            (upperRight = new QuadNode(game, minX, minY, maxX, maxY)).item = gameobject;
            item = null;
        } else {
            insert(gameobject);
            insert(item);
            item = null;
        }
    }

    boolean overlaps(int i, int j, int k, int l) {
        return minX <= k && i <= maxX && minY <= l && j <= maxY;
    }

    void paint(Graphics g, int i, int j, int k, int l) {
        if (!overlaps(i, j, k, l)) {
            return;
        }
        if (item != null) {
            item.draw(g);
            return;
        }
        if (lowerLeft != null) {
            lowerLeft.paint(g, i, j, k, l);
        }
        if (lowerRight != null) {
            lowerRight.paint(g, i, j, k, l);
        }
        if (upperLeft != null) {
            upperLeft.paint(g, i, j, k, l);
        }
        if (upperRight != null) {
            upperRight.paint(g, i, j, k, l);
        }
    }

    boolean collides(int i, int j, int k, int l) {
        boolean flag = false;
        if (!overlaps(i, j, k, l)) {
            return false;
        }
        if (item != null) {
            flag = item.activate();
        } else {
            if (lowerRight != null)
                flag = lowerRight.collides(i, j, k, l);
            if (flag || lowerLeft == null)
                ;
            else
                flag = lowerLeft.collides(i, j, k, l);
            if (flag || upperRight == null)
                ;
            else
                flag = upperRight.collides(i, j, k, l);
            if (flag || upperLeft == null)
                ;
            else
                flag = upperLeft.collides(i, j, k, l);
        }
        return flag;
    }

    QuadNode(GameCanvas gamecanvas, int i, int j, int k, int l) {
        game = gamecanvas;
        GameCanvas.nodeCount++;
        minX = i;
        minY = j;
        maxX = k;
        maxY = l;
    }
}
