import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The start, headless: the form is asked from the server stand-in through the session, built into
 * a scene, and the handlers its attributes name are bound.
 */
class StartFormTest {

    DefaultImages images;
    StandInServer server;
    SceneView scene;

    @BeforeEach
    void start() throws Exception {
        images = new DefaultImages();
        server = new StandInServer(images);
        images.setServer(server);
        scene = new SceneView(images, Main.WIDTH, Main.HEIGHT);
        scene.setSize(Main.WIDTH, Main.HEIGHT);
        SwingUtilities.invokeAndWait(() -> new Main(scene).requestForm());
        // the answer is delivered on the Swing thread
        SwingUtilities.invokeAndWait(() -> { });
    }

    Widget element(String name) {
        return scene.getElement(name);
    }

    Component wrapped(String name) {
        return ((ComponentWrapper)element(name)).getComponent();
    }

    int count(Class type) {
        return scene.elementsMatching(o -> type.isInstance(o)).size();
    }

    /** Runs on the Swing thread and waits up to 5 s for the condition. */
    static boolean waitFor(BooleanSupplier condition) throws Exception {
        boolean[] met = new boolean[1];
        for (int i = 0; i < 100 && !met[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
        }
        return met[0];
    }

    static void released(Component c, char ch) {
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
        for (KeyListener l : c.getKeyListeners())
            l.keyReleased(e);
    }

    @Test
    void everyElementTypeIsInTheScene() {
        assertTrue(wrapped("name") instanceof TextComponent2);
        assertTrue(wrapped("code") instanceof TextComponent2);
        assertTrue(element("note") instanceof CaretTextField2);
        assertTrue(wrapped("comments") instanceof TextAreaScrollPane);
        assertTrue(wrapped("agree") instanceof CheckBox);
        assertTrue(element("colour") instanceof DropDownList);
        assertTrue(element("city") instanceof AutoCompleteField);
        assertTrue(element("tags") instanceof TokenField);
        assertTrue(element("apply") instanceof FramedLabel);
        assertTrue(element("pair") instanceof EditableText);
        assertTrue(element("box") instanceof ColorBox);
        // the plain label and twelve labels; the image and an image cell beside the first check box
        assertEquals(13, count(WrappedLabel.class));
        assertEquals(2, count(ImageCell.class));
        // the text field the scene made is there once
        assertEquals(1, scene.elementsMatching(o -> o == element("name")).size());
        // the toggle group joins the two check boxes
        ((CheckBox)wrapped("decline")).setSelected(true);
        assertFalse(((CheckBox)wrapped("agree")).isSelected());
    }

    @Test
    void everyHandlerTheFormNamesIsBound() throws Exception {
        // ClearFieldsHandler emptied the name field
        assertEquals("", ((TextComponent2)wrapped("name")).getText());

        // TextEntryKeyHandler: a pause in typing asks the stand-in, whose matching words open
        AutoCompleteField city = (AutoCompleteField)element("city");
        SwingUtilities.invokeAndWait(() -> {
            city.setText("be");
            released(city.getComponent(), 'e');
        });
        assertTrue(waitFor(() -> city.isPopupVisible()));
        assertArrayEquals(new String[] { "Berlin", "Bern" }, city.asButton().getItems());

        // DelayedKeyBinder: after the pause the texts of the area, name and note reach the stand-in
        TextAreaScrollPane area = (TextAreaScrollPane)wrapped("comments");
        SwingUtilities.invokeAndWait(() -> {
            area.setText("Hello");
            released(area.getViewport().getView(), 'o');
        });
        assertTrue(waitFor(() -> "Hello".equals(server.typed.get("comments"))));
        assertEquals("", server.typed.get("name"));
        assertEquals("Note", server.typed.get("note"));

        SwingUtilities.invokeAndWait(() -> {
            // ActionParamsBinder: the first check box's action selects item 2 of the combo box
            DropDownList colour = (DropDownList)element("colour");
            ((CheckBox)wrapped("agree")).doClick();
            assertEquals(2, colour.getSelectedIndex());

            // FieldActionHandler: the second check box's action activates the name field
            element("decline").activate();
            assertSame(element("name"), scene.getFocus());

            // SelectionSynchronizer: a click on the framed label adds a stack with the selection
            Widget apply = element("apply");
            int x = apply.getLocation().x, y = apply.getLocation().y;
            scene.mousePressed(new MouseEvent(scene, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            scene.mouseReleased(new MouseEvent(scene, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            EditableText copy = (EditableText)element("pair" + StringTable.get(8475) + 100000);
            assertEquals("blue", copy.getKey());
            assertEquals("3", copy.getValue());
        });
    }
}
