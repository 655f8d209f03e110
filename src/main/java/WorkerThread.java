/**
 * Loads part index of the canvas on its own thread: construction sets state -2, run loads, sets
 * progress 100, then state index, and restores selectedIndex unless currentScreen is 7.
 */
public class WorkerThread extends Thread {
    int index;
    GameCanvas world;
    int progress;

    public WorkerThread(GameCanvas gc, int i) {
        progress = 0;
        world = gc;
        index = i;
        gc.setState(-2);
    }

    public void run() {
        Thread.yield();
        world.loadPart(index);
        progress = 100;
        Thread.yield();
        world.setState(index);
        if (GameMidlet.currentScreen != 7) {
            GameMidlet.selectedIndex = GameMidlet.savedIndex;
        }
    }
}
