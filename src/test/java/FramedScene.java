/*
 * Shows a SceneView in a visible, focused JFrame and drives it with mouse and key events. Every
 * call goes through the Swing event thread with invokeAndWait, so each event has been handled
 * before the test reads the scene. paint renders the scene into an 800 by 600 image, and popupOf
 * and rowY find a SearchableList popup and the screen y of one of its rows.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Test helper: a scene in a shown, focused frame, and mouse and key events sent to it. */
class FramedScene {

    /** The scene in a shown, focused frame, so keys reach it as in the program. */
    static SceneView scene(ResourceLoader r) {
        SceneView s = new SceneView(r, 800, 600);
        edt(() -> {
            // Windows left over from earlier tests are closed first so that they cannot keep the
            // keyboard focus.
            for (Window w : Window.getWindows())
                w.dispose();
            JFrame f = new JFrame();
            s.setPreferredSize(new Dimension(800, 600));
            f.add(s);
            f.pack();
            f.setVisible(true);
            s.requestFocus();
        });
        // Each round trip through the event thread lets the events queued before it run; 400 tries
        // of about 5 ms give focus roughly two seconds to arrive.
        for (int i = 0; i < 400 && !s.isFocusOwner(); i++)
            edt(() -> LockSupport.parkNanos(5000000));
        assertTrue(s.isFocusOwner());
        return s;
    }

    static void edt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static BufferedImage paint(SceneView s) {
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        edt(() -> s.paint(img.createGraphics()));
        return img;
    }

    static void mouse(SceneView s, int id, int x, int y) {
        edt(() -> s.dispatchEvent(new MouseEvent(s, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static void click(SceneView s, int x, int y) {
        // A move comes before the press so that hover state follows the pointer as it does for a
        // real click.
        mouse(s, MouseEvent.MOUSE_MOVED, x, y);
        mouse(s, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(s, MouseEvent.MOUSE_RELEASED, x, y);
    }

    /** Press, typed (for a character) and release, sent to the scene. */
    static void key(SceneView s, int code, char c) {
        int[] ids = {KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED};
        for (int id : ids)
            if (id != KeyEvent.KEY_TYPED || c != KeyEvent.CHAR_UNDEFINED)
                edt(() -> s.dispatchEvent(new KeyEvent(s, id, 0, 0, id == KeyEvent.KEY_TYPED ? 0 : code, c)));
    }

    static void key(SceneView s, int code) {
        key(s, code, KeyEvent.CHAR_UNDEFINED);
    }

    static void type(SceneView s, String text) {
        for (char c : text.toCharArray())
            key(s, KeyEvent.getExtendedKeyCodeForChar(c), c);
    }

    static SearchableList popupOf(SceneView s) {
        Vector v = s.elementsMatching(o -> o instanceof SearchableList);
        return v.isEmpty() ? null : (SearchableList)v.get(0);
    }

    static int rowY(SearchableList l, int row) {
        // At most 8 rows are visible and the list has a 1-pixel border. With height 82 and 10
        // items, rh is 10, and row 2 falls 1 + 20 + 5 = 26 below the top edge.
        int rows = Math.min(8, l.getItems().length), rh = (l.getHeight() - 2) / rows;
        return l.getLocation().y - l.getHeight() / 2 + 1 + row * rh + rh / 2;
    }
}
