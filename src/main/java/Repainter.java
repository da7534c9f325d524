import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Runs an {@link Action} (a scene's repaint) at most once every given number of milliseconds:
 * requests that come sooner are coalesced into one run when the interval is over.
 */
public class Repainter implements ActionListener {

    private final Action target;
    private final long interval;
    private long lastRun;
    private Timer timer;

    public Repainter(Action target, long intervalMillis) {
        this.target = target;
        this.interval = intervalMillis;
    }

    /** Runs the action now, or once the interval since the last run or frame is over. */
    public void requestRepaint() {
        synchronized (this) {
            if (timer != null)
                return;
            long wait = lastRun + interval - System.currentTimeMillis();
            if (wait > 0) {
                timer = new Timer((int)wait, this);
                timer.setRepeats(false);
                timer.start();
                return;
            }
            lastRun = System.currentTimeMillis();
        }
        target.execute();
    }

    /** A frame began: the next run waits the interval from now. */
    public synchronized void frameStarted() {
        lastRun = System.currentTimeMillis();
    }

    public void actionPerformed(ActionEvent e) {
        synchronized (this) {
            timer = null;
            lastRun = System.currentTimeMillis();
        }
        target.execute();
    }
}
