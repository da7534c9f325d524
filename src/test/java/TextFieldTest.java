/*
 * Tests a CaretTextField made by SceneView.addTextField by driving it with synthesized key and
 * mouse events on the Swing thread, then checking its text, its selection and its painted pixels.
 * Each test runs its body through edt, builds its own 200 x 200 scene and adds a field at (60,
 * 30). key sends events through the current KeyboardFocusManager, while mouse calls the scene's
 * listener methods directly. paint renders a component into an ARGB image, which count and
 * leftmostInk then inspect.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A text field from SceneView.addTextField, typed into with real key and mouse events. */
class TextFieldTest {

    /**
     * Lets test bodies throw checked exceptions, which a Runnable cannot.
     */
    interface Body { void run() throws Exception; }

    /** Runs on the Swing thread, where the scene's caret follows its edits. */
    static void edt(Body b) throws Exception {
        // One-element arrays carry whatever the body throws out of the lambda, because captured
        // locals must be effectively final.
        Exception[] ex = new Exception[1];
        Error[] er = new Error[1];
        SwingUtilities.invokeAndWait(() -> {
            try { b.run(); } catch (Exception e) { ex[0] = e; } catch (Error e) { er[0] = e; }
        });
        // Rethrowing the original Error or Exception here makes an assertion failure inside the
        // body fail the test on the calling thread, rather than arriving wrapped by invokeAndWait.
        if (er[0] != null) throw er[0];
        if (ex[0] != null) throw ex[0];
    }

    static SceneView scene() {
        SceneView s = new SceneView(null, 200, 200);
        s.setSize(200, 200);
        return s;
    }

    /** Press, type (when ch is defined) and release, sent to the scene as its focus manager would. */
    static void key(SceneView s, int code, char ch, int mods) {
        KeyboardFocusManager m = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        long t = System.currentTimeMillis();
        m.redispatchEvent(s, new KeyEvent(s, KeyEvent.KEY_PRESSED, t, mods, code, ch));
        // Caret keys such as VK_END pass CHAR_UNDEFINED, so they get only a press and a release; a
        // KEY_TYPED event carries VK_UNDEFINED as its key code, as AWT requires.
        if (ch != KeyEvent.CHAR_UNDEFINED)
            m.redispatchEvent(s, new KeyEvent(s, KeyEvent.KEY_TYPED, t, mods, KeyEvent.VK_UNDEFINED, ch));
        m.redispatchEvent(s, new KeyEvent(s, KeyEvent.KEY_RELEASED, t, mods, code, ch));
    }

    /**
     * Sends one key per character with no modifiers, so an uppercase letter arrives without
     * SHIFT_DOWN_MASK.
     */
    static void type(SceneView s, String text) {
        for (char c : text.toCharArray())
            key(s, KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
    }

    static void mouse(SceneView s, int id, int x, int y) {
        // The button mask is set for press and drag but cleared on release, because the button is
        // up by then; any other id is delivered as a move.
        MouseEvent e = new MouseEvent(s, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
        if (id == MouseEvent.MOUSE_PRESSED) s.mousePressed(e);
        else if (id == MouseEvent.MOUSE_RELEASED) s.mouseReleased(e);
        else if (id == MouseEvent.MOUSE_DRAGGED) s.mouseDragged(e);
        else s.mouseMoved(e);
    }

    static void click(SceneView s, int x, int y) {
        mouse(s, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(s, MouseEvent.MOUSE_RELEASED, x, y);
    }

    static BufferedImage paint(Component c, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // The explicit clip makes painting code that reads the clip bounds see the whole image.
        g.setClip(0, 0, w, h);
        c.paint(g);
        g.dispose();
        return img;
    }

    /**
     * Compares only the low 24 bits, so alpha is ignored; pixels never painted in an ARGB image
     * read as 0 and would therefore match black.
     */
    static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) n++;
        return n;
    }

    static CaretTextField field(SceneView s, String text) {
        return (CaretTextField)s.addTextField(0, "f", text, 12, 100, 20, new Location(60, 30), false);
    }

    @Test
    void clickFocusesTypingEditsShiftSelectsAndBlurKeepsText() throws Exception {
        edt(() -> {
            SceneView s = scene();
            CaretTextField f = field(s, "abc");
            // Clearing focus first shows that the click is what focuses the field.
            s.clearFocus();
            click(s, 60, 30);
            assertTrue(s.isFocused(s.getElement("f")));
            paint(s, 200, 200);
            // END puts the caret after "abc", so the typed "xy" is appended.
            key(s, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
            type(s, "xy");
            assertEquals("abcxy", f.getText());
            // Two shift-lefts from caret 5 extend the selection over indices 3..5, which is the
            // typed "xy".
            key(s, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
            key(s, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(3, f.getSelectionStart());
            assertEquals(5, f.getSelectionEnd());
            assertTrue(count(paint(f, 100, 20), new Color(128, 128, 255)) > 0, "selection shows");
            s.clearFocus();
            // After blur, setting the scene's text must leave the field's own text untouched.
            s.setText("");
            assertEquals("abcxy", f.getText());
        });
    }

    @Test
    void editsWithoutFocusKeepCaretAndSelectionInTheText() throws Exception {
        edt(() -> {
            SceneView s = scene();
            CaretTextField f = field(s, "abcdef");
            s.clearFocus();
            f.selectAll();
            // selectAll makes the first insert replace all of "abcdef"; the caret then sits after
            // "x", so "y" follows it.
            f.insertText("x");
            f.insertText("y");
            assertEquals("xy", f.getText());
            f.selectAll();
            // setText shortens the text to length 1 after a 0..2 selection; "ab" results only if
            // the caret moved to index 1 and no selection survived.
            f.setText("a");
            paint(f, 100, 20);
            f.insertText("b");
            assertEquals("ab", f.getText());
        });
    }

    @Test
    void maskCharPaintsLikeTheMaskedText() throws Exception {
        edt(() -> {
            // Each field gets its own scene so that the two paintings are independent.
            CaretTextField a = field(scene(), "abc"), b = field(scene(), "***");
            a.setMaskChar('*');
            assertArrayEquals(paint(b, 100, 20).getRGB(0, 0, 100, 20, null, 0, 100),
                    paint(a, 100, 20).getRGB(0, 0, 100, 20, null, 0, 100));
        });
    }

    /**
     * Scans column by column from the left and returns the first x holding any pixel with nonzero
     * alpha, or -1 for a blank image.
     */
    static int leftmostInk(BufferedImage img) {
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) >>> 24) != 0) return x;
        return -1;
    }

    @Test
    void rightAlignmentMovesTheText() throws Exception {
        edt(() -> {
            CaretTextField f = field(scene(), "ab");
            f.setForeground(Color.black);
            int left = leftmostInk(paint(f, 100, 20));
            f.setAlignmentX(Component.RIGHT_ALIGNMENT);
            // In the 100-pixel-wide image, right alignment must shift the first ink more than 50
            // pixels.
            assertTrue(leftmostInk(paint(f, 100, 20)) > left + 50);
        });
    }

    @Test
    void inputFailingThePatternFallsBackToTheLastValidText() throws Exception {
        edt(() -> {
            SceneView s = scene();
            CaretTextField f = field(s, "");
            // Only digits match, so "1" is kept, while "1a" fails the pattern and the text returns
            // to "1".
            f.setPattern("[0-9]*");
            paint(s, 200, 200);
            type(s, "1");
            paint(s, 200, 200);
            type(s, "a");
            paint(s, 200, 200);
            assertEquals("1", f.getText());
        });
    }

    @Test
    void deadCircumflexInsertsItsCharacter() throws Exception {
        edt(() -> {
            SceneView s = scene();
            CaretTextField f = field(s, "");
            // Only a press and a release are sent, with no KEY_TYPED, so any inserted text has to
            // come from the field's own handling of the dead key.
            key(s, KeyEvent.VK_DEAD_CIRCUMFLEX, KeyEvent.CHAR_UNDEFINED, 0);
            assertEquals(StringTable.get(576), f.getText());
        });
    }
}
