/*
 * Stores scene objects in a quadtree keyed by their positions. A node with no children holds at
 * most one object; adding a second pushes both into child quadrants made on demand, so a node
 * holds either an item or children. paint draws the items under nodes overlapping a rectangle, and
 * collides calls activate on items under such nodes until one returns true.
 */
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
        // Children share the midline: a position equal to midX goes left and one equal to midY
        // goes to the lower half, so bounds 0..100 send (50, 70) to upperLeft.
        int midX = minX + (maxX - minX) / 2;
        int midY = minY + (maxY - minY) / 2;
        QuadNode quadnode;
        if (gameobject.posX > midX) {
            if (gameobject.posY > midY) {
                if (upperRight == null) {
                    upperRight = new QuadNode(game, midX, midY, maxX, maxY);
                }
                quadnode = upperRight;
            } else {
                if (lowerRight == null) {
                    lowerRight = new QuadNode(game, midX, minY, maxX, midY);
                }
                quadnode = lowerRight;
            }
        } else if (gameobject.posY > midY) {
            if (upperLeft == null) {
                upperLeft = new QuadNode(game, minX, midY, midX, maxY);
            }
            quadnode = upperLeft;
        } else {
            if (lowerLeft == null) {
                lowerLeft = new QuadNode(game, minX, minY, midX, midY);
            }
            quadnode = lowerLeft;
        }
        quadnode.addItem(gameobject);
    }

    void addItem(GameObject gameobject) {
        // A node with any child is internal, so new objects always go down to a child.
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
            // The new object goes in first, then the old item; if both fall in the same child,
            // that child's addItem splits again until they part or reach the smallest size.
            insert(gameobject);
            insert(item);
            item = null;
        }
    }

    boolean overlaps(int x1, int y1, int x2, int y2) {
        // Both edges count, so a rectangle that only touches the node's border still overlaps it.
        return minX <= x2 && x1 <= maxX && minY <= y2 && y1 <= maxY;
    }

    void paint(Graphics g, int x1, int y1, int x2, int y2) {
        if (!overlaps(x1, y1, x2, y2)) {
            return;
        }
        // A node with an item has no children, so drawing stops here.
        if (item != null) {
            item.draw(g);
            return;
        }
        if (lowerLeft != null) {
            lowerLeft.paint(g, x1, y1, x2, y2);
        }
        if (lowerRight != null) {
            lowerRight.paint(g, x1, y1, x2, y2);
        }
        if (upperLeft != null) {
            upperLeft.paint(g, x1, y1, x2, y2);
        }
        if (upperRight != null) {
            upperRight.paint(g, x1, y1, x2, y2);
        }
    }

    boolean collides(int x1, int y1, int x2, int y2) {
        boolean flag = false;
        if (!overlaps(x1, y1, x2, y2)) {
            return false;
        }
        if (item != null) {
            // The first item to report true ends the search, so at most one activate returns true
            // per call.
            flag = item.activate();
        } else {
            // Children are tried in a different order than paint uses; this order decides which
            // object wins when several overlap.
            if (lowerRight != null)
                flag = lowerRight.collides(x1, y1, x2, y2);
            if (!flag && lowerLeft != null)
                flag = lowerLeft.collides(x1, y1, x2, y2);
            if (!flag && upperRight != null)
                flag = upperRight.collides(x1, y1, x2, y2);
            if (!flag && upperLeft != null)
                flag = upperLeft.collides(x1, y1, x2, y2);
        }
        return flag;
    }

    QuadNode(GameCanvas gamecanvas, int x1, int y1, int x2, int y2) {
        game = gamecanvas;
        // The canvas keeps a static count of every node ever created.
        GameCanvas.nodeCount++;
        minX = x1;
        minY = y1;
        maxX = x2;
        maxY = y2;
    }
}
