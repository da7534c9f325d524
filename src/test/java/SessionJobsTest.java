import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the session with the server: suggestions, token entries and text sent after a pause,
 * on the stand-in's form, with the session and the stand-in joined as Main joins them.
 */
class SessionJobsTest {

    /** The program's form on a scene, its session joined to the stand-in; sent records are kept. */
    static class Form {
        final DefaultImages images = new DefaultImages();
        final StandInServer server = new StandInServer(images);
        final Vector sent = new Vector();
        SceneView scene;

        Form() throws Exception {
            images.setServer(m -> {
                sent.add(m);
                return server.handleMessage(m);
            });
            edt(() -> {
                scene = new SceneView(images, Main.WIDTH, Main.HEIGHT);
                Main.buildForm(scene, server.form());
            });
        }

        Widget get(String name) {
            return scene.getElement(name);
        }

        /** The records of that type sent so far. */
        Vector sent(int type) {
            Vector v = new Vector();
            for (Object o : (Vector)sent.clone())
                if (((Message)o).getType().equals(StringTable.get(type)))
                    v.add(o);
            return v;
        }
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 3 s for the condition, checked on the Swing thread. */
    static boolean await(BooleanSupplier c) throws Exception {
        boolean[] ok = new boolean[1];
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            edt(() -> ok[0] = c.getAsBoolean());
            if (ok[0])
                return true;
        }
        return false;
    }

    /** Lets the Swing thread and the pending tasks run for a while. */
    static void pause(int millis) throws Exception {
        Thread.sleep(millis);
        edt(() -> { });
    }

    /** As typing does: the component holds the text, then the key is released on it. */
    static void type(Component c, String text, int key) throws Exception {
        edt(() -> {
            if (c instanceof TextComponent2)
                ((TextComponent2)c).setText(text);
            else
                ((javax.swing.text.JTextComponent)c).setText(text);
            KeyEvent e = new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : c.getKeyListeners())
                l.keyReleased(e);
        });
    }

    /** A field of the item record a 23641 record holds. */
    static String item(DataRecord rec, int field) {
        return rec.getRecord(StringTable.get(23621)).getString(StringTable.get(field));
    }

    @Test
    void suggestionsAreAskedAfterAPauseAndShown() throws Exception {
        Form f = new Form();
        AutoCompleteField city = (AutoCompleteField)f.get("city");
        Component field = city.getComponent();
        type(field, "b", KeyEvent.VK_B);
        type(field, "bu ", KeyEvent.VK_U);
        SearchableList list = city.getSuggestionList();
        assertTrue(await(() -> list.open));
        assertArrayEquals(new String[] { "Bucharest", "Budapest" }, list.getItems());
        // one search, for the trimmed text of the last key press
        assertEquals(1, f.sent(23677).size());
        assertEquals("bu", ((DataRecord)f.sent(23677).get(0)).getString(StringTable.get(23652)));

        type(field, "bu", KeyEvent.VK_SPACE);
        pause(700);
        assertEquals(1, f.sent(23677).size());

        // an answer without words closes the list
        assertTrue(list.open);
        DataRecord none = new DataRecord(StringTable.get(23634));
        none.setLong(StringTable.get(23668), "city".hashCode());
        f.images.getDispatcher().dispatch(none);
        assertTrue(await(() -> !list.open));
        // and for a widget without a list it is taken as well
        TextEntryKeyHandler plain = new TextEntryKeyHandler(null, f.images, f.get("name"), 1);
        none.setLong(StringTable.get(23668), "name".hashCode());
        edt(() -> assertTrue(plain.handleMessage(none)));

        // choosing one of the server's results fills the field
        type(field, "b", KeyEvent.VK_B);
        assertTrue(await(() -> list.open && list.getItems().length == 7));
        f.scene.setSize(Main.WIDTH, Main.HEIGHT);
        FramedScene.click(f.scene, list.getLocation().x, FramedScene.rowY(list, 2));
        assertEquals("Bern", ((TextComponent2)field).getText());
    }

    @Test
    void typedTextIsSentOnceAfterThePause() throws Exception {
        Form f = new Form();
        TextAreaScrollPane pane = (TextAreaScrollPane)((ComponentWrapper)f.get("comments")).getComponent();
        Component view = pane.getViewport().getView();
        type(view, "hel", KeyEvent.VK_L);
        type(view, "hello", KeyEvent.VK_O);
        assertTrue(await(() -> "hello".equals(f.server.typed.get("comments"))));
        // the pending send was replaced: one record with the named fields' texts, then the field's
        assertEquals(1, f.sent(23595).size());
        DataRecord rec = (DataRecord)f.sent(23595).get(0);
        assertEquals(1, rec.getInt(StringTable.get(23610)));
        Vector items = rec.getVector(StringTable.get(23621));
        assertEquals(3, items.size());
        assertEquals("note", ((DataRecord)items.get(1)).getString(StringTable.get(2018)));
        assertEquals("hello", ((DataRecord)items.get(2)).getString(StringTable.get(1697)));

        type(view, "hello", KeyEvent.VK_SPACE);
        pause(700);
        assertEquals(1, f.sent(23595).size());
    }

    @Test
    void singleFieldTextIsSentAfterTheDefaultPause() throws Exception {
        Form f = new Form();
        CaretTextField2 note = (CaretTextField2)f.get("note");
        edt(() -> {
            ComponentBuilder.dispatchEvent(note, StringTable.get(23732), StringTable.get(23974) + "=2");
            f.scene.setFocus(note);
        });
        edt(() -> TextFieldTest.type(f.scene, "Grace"));
        // without 23985 the delay is 250 ms; without 24004 the field alone is sent as 23641
        pause(150);
        assertEquals(0, f.sent(23641).size());
        pause(200);
        assertEquals(1, f.sent(23641).size());
        DataRecord rec = (DataRecord)f.sent(23641).get(0);
        assertEquals(2, rec.getInt(StringTable.get(23610)));
        assertEquals("note", item(rec, 2018));
        assertEquals("GraceNote", item(rec, 1697)); // typed before the form's text
        // a key that leaves the text as it was sends nothing
        edt(() -> TextFieldTest.key(f.scene, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, 0));
        pause(400);
        assertEquals(1, f.sent(23641).size());
    }
}
