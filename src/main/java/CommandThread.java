/*
 * Plays queued sound ids on a background loop: enqueue appends ids to a shared static vector, and
 * run wakes about every 35 ms to play and remove them in arrival order. While the game is
 * suspended, the queue is left untouched and all tracks are paused instead.
 */
import java.util.Vector;

public class CommandThread extends Thread {
    static Vector queue;
    static boolean busy = false;
    static boolean processing = false;
    static int frameCount = 0;

    /**
     * The vector is created on first use, so queue stays null until the first call, which run
     * checks before reading its size.
     */
    public static void enqueue(int sound) {
        if (queue == null)
            queue = new Vector(1, 1);
        queue.addElement(new Integer(sound));
    }

    public static void handle(int id) {
        // Negative ids are ignored, so -1 can be passed to mean no track.
        if (id >= 0) {
            GameMidlet.stopTrack(id);
        }
    }

    public void run() {
        // Any exception leaves the inner loop and this outer loop starts it again, so one bad id
        // does not stop playback.
        do {
            try {
                for (; ; ) {
                    frameCount++;
                    processing = false;
                    busy = true;
                    // Only the items present at this moment are played this tick; ids added while
                    // draining wait for the next pass.
                    int count = 0;
                    if (queue != null) {
                        count = queue.size();
                    }
                    if (count > 0 && !GameMidlet.suspended) {
                        for (int j = 0; j < count; j++) {
                            // Always reading and removing index 0 keeps first-in, first-out order.
                            int sound = ((Integer) queue.elementAt(0)).intValue();
                            queue.removeElementAt(0);
                            GameMidlet.playSoundEffect(sound);
                            GameMidlet.findTrackSlot(sound);
                        }
                    }
                    if (GameMidlet.suspended)
                        GameMidlet.pauseAllTracks();
                    processing = true;
                    Thread.sleep(35L);
                }
            } catch (Exception _ex) {
            }
        } while (true);
    }

}
