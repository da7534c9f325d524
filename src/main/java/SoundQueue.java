/*
 * Effects wait in one shared queue that a single daemon worker drains. add starts the worker when
 * none is running, and it wakes the worker; stop and stopAll remove effects and wake it too. The
 * worker takes a due effect under the lock and plays it outside the lock. When nothing is due it
 * waits until the earliest pending time. It clears the thread field and exits once the queue is
 * empty, so the next add starts a new worker.
 */
import java.util.Vector;

/**
 * Plays queued sound effects once their time (System.nanoTime scale) has come, on a thread of
 * its own that ends when the queue is empty.
 */
public class SoundQueue implements Runnable {

    private final Vector queue = new Vector();
    private Thread thread;

    public synchronized void add(SoundEffect effect) {
        queue.addElement(effect);
        if (thread == null) {
            thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
        // Wakes a waiting worker so it rechecks, since the new effect may be due before the time
        // it is waiting for.
        notifyAll();
    }

    /** Drops the pending effects with the given name. */
    public synchronized void stop(String name) {
        // Walking backwards keeps removals from shifting elements that have not been checked yet.
        for (int i = queue.size() - 1; i >= 0; i--)
            if (name.equals(((SoundEffect)queue.elementAt(i)).getKey()))
                queue.removeElementAt(i);
        notifyAll();
    }

    /** Drops all pending effects. */
    public synchronized void stopAll() {
        queue.removeAllElements();
        notifyAll();
    }

    public void run() {
        while (true) {
            SoundEffect due = null;
            synchronized (this) {
                if (queue.isEmpty()) {
                    thread = null;
                    return;
                }
                long now = System.nanoTime();
                long next = Long.MAX_VALUE;
                // The first due effect in queue order is taken, which is not necessarily the
                // earliest one.
                for (int i = 0; i < queue.size() && due == null; i++) {
                    SoundEffect e = (SoundEffect)queue.elementAt(i);
                    if (e.getTime() <= now) {
                        due = e;
                        queue.removeElementAt(i);
                    } else
                        next = Math.min(next, e.getTime());
                }
                if (due == null) {
                    try {
                        // Nanoseconds become milliseconds. For example, 500000 ns rounds to 0, and
                        // wait(0) would block until notified, so at least 1 ms is used.
                        wait(Math.max(1, (next - now) / 1000000));
                    } catch (InterruptedException ex) {
                        thread = null;
                        return;
                    }
                }
            }
            // Playing outside the lock lets add and stop proceed during playback.
            if (due != null)
                due.play();
        }
    }
}
