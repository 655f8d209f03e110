import java.util.Vector;

public class CommandThread extends Thread {
    static Vector queue;
    static boolean busy = false;
    static boolean processing = false;
    static int frameCount = 0;

    public static void enqueue(int i) {
        if (queue == null)
            queue = new Vector(1, 1);
        if (processing)
            ;
        queue.addElement(new Integer(i));
    }

    public static void handle(int i) {
        if (i >= 0) {
            GameMidlet.stopTrack(i);
            return;
        } else {
            return;
        }
    }

    public void run() {
        do {
            try {
                for (; ; ) {
                    frameCount++;
                    processing = false;
                    busy = true;
                    int i = 0;
                    if (queue != null) {
                        i = queue.size();
                    }
                    if (i > 0 && !GameMidlet.suspended) {
                        for (int j = 0; j < i; j++) {
                            int k = ((Integer) queue.elementAt(0)).intValue();
                            queue.removeElementAt(0);
                            GameMidlet.playSoundEffect(k);
                            GameMidlet.findTrackSlot(k);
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
