/*
 * Checks on the Swing thread that a focused text widget is edited through the scene's own text. On
 * focus the scene's text holds the widget's text, keys sent to the scene change it, and clearing
 * the focus writes it back. The second test does this with a wrapped TextAreaScrollPane that holds
 * markup, and counts repaint requests through an overriding scene.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** TextFieldWidget and TextAreaScrollPane edit through the scene's text area while focused. */
class TextAlternateTest {

    @Test
    void textFieldWidgetEditsThroughTheScene() throws Exception {
        TextFieldTest.edt(() -> {
            SceneView s = TextFieldTest.scene();
            TextComponent2 f = s.addTextFieldFull(0, "w", "ab", 12, 100, 20, new Location(60, 30), true, false, false, true);
            assertTrue(f instanceof TextFieldWidget);
            // The scene's text already reads ab, so the widget comes back focused.
            assertEquals("ab", s.getText());
            TextFieldTest.paint(s, 200, 200);
            TextFieldTest.key(s, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED, 0);
            TextFieldTest.type(s, "c");
            s.clearFocus();
            // The text is emptied only after clearFocus, so the widget keeps the abc that was
            // written back at that moment.
            s.setText("");
            assertEquals("abc", f.getText());
        });
    }

    @Test
    void textAreaKeepsMarkupWhileTheSceneEditsIt() throws Exception {
        TextFieldTest.edt(() -> {
            int[] frames = new int[1];
            SceneView s = new SceneView(null, 200, 200) {
                // Counts repaint requests instead of scheduling them.
                public void repaint() {
                    frames[0]++;
                }
            };
            s.setSize(200, 200);
            TextAreaScrollPane ta = new TextAreaScrollPane("", s);
            ComponentWrapper w = new ComponentWrapper(0, s, "ta", 120, 60, ta);
            String marked = "hi " + StringTable.get(704) + "there";
            ta.setText(marked);
            ta.setForeground(Color.black);
            ta.setFont(FontFactory2.getFont(false, false, 12));
            w.setLocation(new Location(100, 100));
            s.addTop(w);
            // The click at the wrapper's centre focuses it, and the scene's text takes the markup
            // as it is.
            TextFieldTest.click(s, 100, 100);
            assertEquals(marked, s.getText());
            TextFieldTest.paint(s, 200, 200);
            TextFieldTest.key(s, java.awt.event.KeyEvent.VK_END, java.awt.event.KeyEvent.CHAR_UNDEFINED, 0);
            TextFieldTest.type(s, "x");
            // The count is reset after typing, so only the paint and the 200 ms that follow can
            // raise it.
            frames[0] = 0;
            TextFieldTest.paint(s, 200, 200);
            Thread.sleep(200);
            assertTrue(frames[0] > 0, "the scene is asked for the next frame");
            assertTrue(TextFieldTest.count(TextFieldTest.paint(ta, 120, 60), Color.black) > 0, "text shows");
            assertEquals(marked + "x", ((javax.swing.JTextArea)ta.getViewport().getView()).getText());
            s.clearFocus();
            // Clearing the focus leaves the pane holding the edited text with its markup.
            assertEquals(marked + "x", ta.getText());
        });
    }
}
