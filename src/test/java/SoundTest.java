/*
 * Checks SceneView's timed sounds with a Clip that records the nanoTime of each play. A sound
 * plays only once its delay has passed. Its gate is read when it falls due, not when it is queued.
 * stopSound drops a pending sound by name, and stopAllSounds drops every pending one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AudioClip;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** SceneView sounds: played when due, gated by a Checkable, stopped by name or all. */
class SoundTest {

    /** An AudioClip that records when it is played. */
    static class Clip implements AudioClip {
        final Vector plays = new Vector();

        public void play() {
            plays.add(Long.valueOf(System.nanoTime()));
        }

        public void loop() {
        }

        public void stop() {
        }
    }

    /**
     * JUnit makes a new instance for each test method, so each test gets its own scene.
     */
    final SceneView s = new SceneView(null, 100, 100);

    @Test
    void playsOnceItsTimeHasComeNotBefore() throws Exception {
        Clip c = new Clip();
        long t0 = System.nanoTime();
        s.playSound(c, 300, "a");
        Thread.sleep(150);
        assertTrue(c.plays.isEmpty());
        // Polls every 50 ms, at most 40 times, so the sound has about 2 s to play.
        for (int i = 0; i < 40 && c.plays.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, c.plays.size());
        // 300000000 ns is the 300 ms delay passed above.
        assertTrue(((Long)c.plays.get(0)).longValue() - t0 >= 300000000L);
    }

    @Test
    void gateIsCheckedWhenTheSoundIsDue() throws Exception {
        AtomicBoolean on = new AtomicBoolean(false), off = new AtomicBoolean(true);
        Clip a = new Clip(), b = new Clip();
        s.playSound(a, 200, "a", on::get);
        s.playSound(b, 200, "b", off::get);
        // The gates are flipped after queuing, so only the value read when the sounds fall due
        // decides which one plays.
        on.set(true);
        off.set(false);
        Thread.sleep(700);
        assertEquals(1, a.plays.size());
        assertEquals(0, b.plays.size());
    }

    @Test
    void stopSoundDropsTheNamedAndStopAllEveryPending() throws Exception {
        Clip a = new Clip(), b = new Clip(), c = new Clip();
        s.playSound(a, 200, "x");
        s.playSound(b, 200, "y");
        s.stopSound("x");
        Thread.sleep(600);
        assertEquals(0, a.plays.size());
        assertEquals(1, b.plays.size());
        s.playSound(a, 200, "x");
        s.playSound(c, 200, "z");
        s.stopAllSounds();
        Thread.sleep(600);
        assertEquals(0, a.plays.size() + c.plays.size());
    }
}
