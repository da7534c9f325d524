/*
 * Checks two rules of the session's jobs. A TimedTask scheduled under a key that is already
 * pending replaces the earlier task. A dispatcher keeps delivering to every registered handler
 * even when one of them unsubscribes during delivery.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Rules the session's jobs rest on: timed tasks and the delivery of replies.
 */
class SessionRulesTest {

    @Test
    void aPendingTaskIsReplacedByItsKey() throws Exception {
        DefaultImages session = new DefaultImages();
        Vector ran = new Vector();
        long now = DefaultImages.now();
        session.schedule(new TimedTask(now + 50000000L, "k") {
            public void execute() {
                ran.add("first");
            }
        });
        session.schedule(new TimedTask(now + 100000000L, "k") {
            public void execute() {
                ran.add("second");
            }
        });
        // Both tasks share key k. After the second one runs and a further pause, the list must
        // hold one entry, so the first never ran.
        assertTrue(SessionJobsTest.await(() -> ran.contains("second")));
        SessionJobsTest.pause(100);
        assertEquals(1, ran.size());
    }

    @Test
    void aHandlerLeavingDuringDeliveryDoesNotStopIt() throws Exception {
        SessionJobsTest.Form f = new SessionJobsTest.Form();
        Vector got = new Vector();
        SessionJobsTest.edt(() -> {
            // the auto-complete field is removed: its handler unsubscribes when the next answer comes
            f.scene.removeElement(f.get("city"));
            f.images.getDispatcher().register(new Object[] { StringTable.get(23634) }, m -> got.add(m));
        });
        DataRecord answer = new DataRecord(StringTable.get(23634));
        answer.setLong(StringTable.get(23668), "city".hashCode());
        // The first answer reaches the removed field's handler while it is still registered; the
        // recorder registered after it must still receive both answers.
        f.images.getDispatcher().dispatch(answer);
        f.images.getDispatcher().dispatch(answer);
        assertTrue(SessionJobsTest.await(() -> got.size() == 2));
    }
}
