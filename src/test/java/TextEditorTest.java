/*
 * Drives CaretTextField2 through a SceneView on the Swing thread. It checks the marked text passed
 * to the FontFactory2 editor, the caret and paging keys, press and drag, hit testing at a scaled
 * size, the overflow popup, display patterns, the change listener and a key delegate. Each test
 * builds its field through editor(), which paints once before returning, then sends events through
 * TextFieldTest helpers and reads caret and selection back from the scene.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyAdapter;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** CaretTextField2 and its FontFactory2 editor, driven through the scene. */
class TextEditorTest {

    static final String LONG = "one two three four five six seven eight nine ten eleven twelve";
    static final char NONE = KeyEvent.CHAR_UNDEFINED;

    /** An editor that records the marked texts it is given. */
    static class Recorder extends FontFactory2 {
        final Vector marked = new Vector();
        /**
         * Each text is recorded before the editor takes it, so lastElement is the latest marked
         * text.
         */
        public void setText(String text, boolean append, boolean keepScroll) {
            marked.add(text);
            super.setText(text, append, keepScroll);
        }
    }

    /** A 100x40 editor centred at 100,100 (top-left 50,80), focused and painted once. */
    static CaretTextField2 editor(SceneView s, String text, FontFactory2 ed) {
        CaretTextField2 ce = ed == null ? new CaretTextField2(0, null, s, "ce", 100, 40)
                : new CaretTextField2(0, null, s, "ce", 100, 40, ed);
        // Only a field built with its own editor gets init here.
        if (ed != null) ce.init();
        ce.setText(text);
        ce.setLocation(new Location(100, 100));
        s.addTop(ce);
        s.setFocus(ce);
        TextFieldTest.paint(s, 200, 200);
        return ce;
    }

    @Test
    void markersLandInTextOrder() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            Recorder r = new Recorder();
            editor(s, "abcdef", r);
            s.setCaretPosition(4);
            s.moveCaretPosition(1);
            // Selecting from 4 back to 1 leaves the caret at 1, so the caret mark follows the
            // start mark. The Shift press adds no text, and the marked text it leaves recorded is
            // checked below.
            TextFieldTest.key(s, KeyEvent.VK_SHIFT, NONE, 0);
            String start = FontFactory2.SELECTION_START, end = FontFactory2.SELECTION_END, caret = FontFactory2.CARET_MARK;
            assertEquals("a" + start + caret + "bcd" + end + "ef", r.marked.lastElement());
            assertTrue(TextFieldTest.count(TextFieldTest.paint(s, 200, 200), java.awt.Color.red) > 0, "selection shows");
            s.setCaretPosition(1);
            s.moveCaretPosition(4);
            TextFieldTest.key(s, KeyEvent.VK_SHIFT, NONE, 0);
            // With the selection made forwards, the caret mark follows the end mark instead.
            assertEquals("a" + start + "bcd" + end + caret + "ef", r.marked.lastElement());
            assertEquals("abcdef", r.getText());
            s.clearFocus(); // without the focus the selection shows, the caret does not
            assertEquals("a" + start + "bcd" + end + "ef", r.marked.lastElement());
        });
    }

    @Test
    void linesKeysMoveTheCaretAndShiftExtends() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            editor(s, LONG, null);
            s.setCaretPosition(1);
            // LONG wraps in the 100 px box, so moving down from 1 lands past the first word.
            TextFieldTest.key(s, KeyEvent.VK_DOWN, NONE, 0);
            int second = s.getCaretPosition();
            assertTrue(second > 5, "down: " + second);
            TextFieldTest.key(s, KeyEvent.VK_DOWN, NONE, InputEvent.SHIFT_DOWN_MASK);
            // Shift extends from where the caret was, so the selection starts at second.
            assertEquals(second, s.getSelectionStart());
            assertTrue(s.getSelectionEnd() > second);
            TextFieldTest.key(s, KeyEvent.VK_UP, NONE, 0);
            assertEquals(second, s.getCaretPosition());
            TextFieldTest.key(s, KeyEvent.VK_DOWN, NONE, 0);
            int third = s.getCaretPosition();
            TextFieldTest.key(s, KeyEvent.VK_UP, NONE, 0);
            TextFieldTest.key(s, KeyEvent.VK_PAGE_DOWN, NONE, 0);
            int page = s.getCaretPosition();
            // Paging moves further than one line, so page down passes third and page up comes back
            // before it.
            assertTrue(page > third, "page down");
            TextFieldTest.key(s, KeyEvent.VK_PAGE_UP, NONE, 0);
            assertTrue(s.getCaretPosition() < third, "page up");
        });
    }

    @Test
    void pressPlacesTheCaretAndDragSelects() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            editor(s, "abcdef", null);
            // The box's top-left is 50,80, so 52,85 is just inside its left edge and puts the
            // caret before the first letter.
            TextFieldTest.mouse(s, java.awt.event.MouseEvent.MOUSE_PRESSED, 52, 85);
            assertEquals(0, s.getCaretPosition());
            // Dragging to 140, past the end of the text, selects all 6 letters.
            TextFieldTest.mouse(s, java.awt.event.MouseEvent.MOUSE_DRAGGED, 140, 85);
            assertEquals(0, s.getSelectionStart());
            assertEquals(6, s.getSelectionEnd());
        });
    }

    @Test
    void atTheFitScaleTheTextIsPaintedSmallerAndAPressLandsOnItsLetters() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            s.setSize(100, 100); // half the scene's size: the box is 25,40 .. 75,60
            CaretTextField2 ce = editor(s, "abcdef", null);
            int full = s.getFontMetrics(FontFactory2.getFont(false, false, ce.getStyle().fontSize)).stringWidth("abc");
            // At half size, the left edge 25 plus half of the unscaled padding and width of abc
            // should land just after c.
            int x = 25 + (FontFactory2.View.PAD + full) / 2;
            TextFieldTest.mouse(s, java.awt.event.MouseEvent.MOUSE_PRESSED, x, 43);
            assertEquals(3, s.getCaretPosition());
            java.awt.image.BufferedImage img = TextFieldTest.paint(s, 100, 100);
            int left = 100, right = 0, bottom = 0, caret = -1;
            for (int px = 0; px < 100; px++)
                for (int py = 0; py < 100; py++) {
                    int rgb = img.getRGB(px, py);
                    // Pure opaque red is taken as the caret; any other opaque pixel with low red
                    // and blue counts as text ink.
                    if (rgb == 0xffff0000) caret = px;
                    else if (rgb >>> 24 == 255 && (rgb >> 16 & 0xff) < 100 && (rgb & 0xff) < 100) {
                        left = Math.min(left, px);
                        right = Math.max(right, px);
                        bottom = Math.max(bottom, py);
                    }
                }
            assertTrue(Math.abs(caret - x) <= 1, "caret painted at " + caret + ", pressed at " + x);
            // The ink must end above the box's bottom edge at 60 and be no wider than abc at full
            // size, so it was painted at the smaller scale.
            assertTrue(bottom < 60 && right - left <= full, "text ink " + left + ".." + right + ", bottom " + bottom);
            assertNull(ce.getPopup());
        });
    }

    @Test
    void scrollBarPopupAppearsWhenTheTextOverflows() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            CaretTextField2 ce = editor(s, "short", null);
            assertNull(ce.getPopup());
            // A text longer than the box makes the field create the popup.
            ce.setText(LONG);
            Widget popup = ce.getPopup();
            assertNotNull(popup);
            // After the mouse moves over the field at 60,90, the popup belongs to this scene.
            TextFieldTest.mouse(s, java.awt.event.MouseEvent.MOUSE_MOVED, 60, 90);
            assertSame(s, popup.getSceneView());
        });
    }

    @Test
    void patternsReplaceInTheShownTextOnly() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            CaretTextField2 ce = editor(s, "foo", null);
            ce.patterns = new String[] {"o"};
            ce.replacements = new String[] {"0"};
            ce.setText("foo");
            // The editor shows the pattern applied, while getText still returns the stored text.
            assertEquals("f00", ce.getEditor().getText());
            assertEquals("foo", ce.getText());
        });
    }

    @Test
    void changeListenerFiresOncePerEdit() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            CaretTextField2 ce = editor(s, "ab", null);
            int[] fired = {0};
            ce.changeListener = e -> fired[0]++;
            TextFieldTest.paint(s, 200, 200);
            // The count is reset after the first paint, so setup does not count; two paints after
            // one typed letter must fire it once.
            fired[0] = 0;
            TextFieldTest.type(s, "c");
            TextFieldTest.paint(s, 200, 200);
            TextFieldTest.paint(s, 200, 200);
            assertEquals(1, fired[0]);
        });
    }

    @Test
    void delegateReceivesTheKeys() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            CaretTextField2 ce = editor(s, "", null);
            StringBuffer got = new StringBuffer();
            ce.setDelegate(new KeyAdapter() {
                public void keyTyped(KeyEvent e) { got.append(e.getKeyChar()); }
            });
            // The delegate sees each typed letter, and the field still takes them.
            TextFieldTest.type(s, "hi");
            assertEquals("hi", got.toString());
            assertEquals("hi", ce.getText());
        });
    }
}
