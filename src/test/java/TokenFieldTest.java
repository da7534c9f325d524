/*
 * Tests the TokenField built by ComponentBuilder from the "tags" element of StandInServer's form,
 * inside a FramedScene. Every message the session sends is recorded in sent and handed on to the
 * server, whose replies return through the dispatcher of images. last finds the newest sent record
 * of a type, and reply injects records the way the server sends them. Painted token areas are
 * compared against a repaint of the field refilled with given keys, so each check uses the field's
 * own rendering as the expected picture.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The stand-in form's token field, joined to the server stand-in. */
class TokenFieldTest {

    final DefaultImages images = new DefaultImages();
    final StandInServer server = new StandInServer(images);
    final Vector sent = new Vector();
    final SceneView s = FramedScene.scene(images);
    TokenField t;

    TokenFieldTest() {
        // Vector.add always returns true, so the && always goes on to handleMessage and yields its
        // result.
        images.setServer(m -> sent.add(m) && server.handleMessage(m));
        // Calling form() also resets the server's "tags" list to [Rome, Oslo], which is the
        // starting point later assertions rely on.
        Vector form = server.form();
        // Picks the element whose name, stored under the key that element() writes names to, is
        // "tags"; the first built component is the field.
        for (int i = 0; i < form.size(); i++)
            if ("tags".equals(((DataRecord)form.get(i)).getString(StringTable.get(2018))))
                t = (TokenField)ComponentBuilder.buildElements((DataRecord)form.get(i), null, 40, 12, 2, s, 20, new Hashtable())[0];
        s.addTop(t);
        // Focus on the field makes the keys typed into the scene reach its editor.
        s.setFocus(t);
    }

    /** The pixels the field paints below its editor strip, once its size has followed its tokens. */
    int[] tokenPixels() {
        FramedScene.paint(s);
        java.awt.image.BufferedImage img = FramedScene.paint(s);
        // The location is treated as the field's centre: its top edge is y minus half the height,
        // and the editor strip plus one pixel is skipped.
        int w = t.getWidth(), top = t.getLocation().y - t.getHeight() / 2 + t.getEditor().getHeight() + 1;
        return img.getRGB(t.getLocation().x - w / 2, top, w, t.getHeight() - t.getEditor().getHeight() - 1, null, 0, w);
    }

    /** Fails unless the field paints its tokens as it does holding just these keys, which it then holds. */
    void assertPaintsTokens(String... keys) {
        int[] painted = tokenPixels();
        // Each key is added as both the item's key and its value; afterwards the field holds
        // exactly these keys.
        t.clearItems();
        for (String k : keys)
            t.addItem(k, k);
        assertArrayEquals(tokenPixels(), painted);
    }

    /** The suggestion list, once the stand-in's matching words have opened it after the pause. */
    SearchableList suggestions() throws Exception {
        // Polls until the popup exists, because the suggestions open only after a pause.
        SessionJobsTest.await(() -> FramedScene.popupOf(s) != null);
        return FramedScene.popupOf(s);
    }

    DataRecord last(int type) {
        // Searches from the newest record backwards and returns null when none of the type was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (StringTable.get(type).equals(((DataRecord)sent.get(i)).getType()))
                return (DataRecord)sent.get(i);
        return null;
    }

    void mouse(int id, int x, int y) {
        // Converts field-local coordinates to scene coordinates by subtracting the local position
        // of the scene origin.
        Point2D o = t.toLocal(0, 0);
        FramedScene.mouse(s, id, x - (int)o.getX(), y - (int)o.getY());
    }

    @Test
    void enterAddsLongNewEntriesTellsServerAndClears() throws Exception {
        FramedScene.type(s, "Li");
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        // A two-letter entry sends no token record.
        assertNull(last(23641));
        t.getEditor().setText("");
        FramedScene.type(s, "Lima");
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        DataRecord r = last(23641);
        // Mode 2 is the add that the server appends to its list and confirms.
        assertEquals(2, r.getInt(StringTable.get(23610)));
        assertEquals("Lima", SessionJobsTest.item(r, 1697));
        assertEquals("", t.getEditor().getText());
        // An empty EDT task lets the queued work finish before the server's list is read.
        FramedScene.edt(() -> {});
        assertEquals("[Rome, Oslo, Lima]", server.tokens.get("tags").toString());
        FramedScene.type(s, "LIMA");
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        // "LIMA" repeats "Lima" with other case, so no new record is sent and the last one is the
        // same object.
        assertSame(r, last(23641));
        t.getEditor().setText("");
        FramedScene.type(s, "Rom");
        assertNotNull(suggestions());
        // Enter while the suggestion list is open sends no token.
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertSame(r, last(23641));
    }

    @Test
    void keysReachTheSuggestionListWhileTheFieldHasTheFocus() throws Exception {
        FramedScene.type(s, "Vi");
        SearchableList list = suggestions();
        int listeners = ((java.awt.Component)t.getEditor()).getKeyListeners().length;
        // Calling hasSuggestions twice must not add key listeners to the editor.
        assertTrue(t.hasSuggestions() && t.hasSuggestions());
        assertEquals(listeners, ((java.awt.Component)t.getEditor()).getKeyListeners().length);
        // "Vi" matches Vienna and Vilnius in word-list order, so DOWN selects Vienna first.
        FramedScene.key(s, KeyEvent.VK_DOWN);
        assertEquals("Vienna", list.getSelectedItem());
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertFalse(list.open);
        assertEquals("Vienna", t.getEditor().getText());
        // A second Enter, with the list closed, adds the editor's text as a token.
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertEquals("Vienna", SessionJobsTest.item(last(23641), 1697));
        FramedScene.type(s, "Vi");
        suggestions();
        FramedScene.key(s, KeyEvent.VK_ESCAPE);
        assertNull(FramedScene.popupOf(s));
    }

    /** Delivers a record as the server sends it. */
    void reply(int type, int mode, String value) {
        DataRecord r = new DataRecord(StringTable.get(type));
        r.setString(StringTable.get(21259), "tags");
        r.setInt(StringTable.get(23610), mode);
        FormBuildTest.sub(r, StringTable.get(23621), StringTable.get(2018), "tags", StringTable.get(1697), value);
        images.getDispatcher().dispatch(r);
        // Flushing the EDT lets the field finish handling the dispatched record before the
        // assertions run.
        FramedScene.edt(() -> {});
    }

    @Test
    void serverAddsRemovesAndReplaces() throws Exception {
        images.setActiveKey("tags");
        reply(23641, 2, "Bern");
        assertPaintsTokens("Rome", "Oslo", "Bern");
        reply(23641, 3, "Rome");
        assertPaintsTokens("Oslo", "Bern");
        assertEquals("Rome", t.getEditor().getText()); // back in the empty editor
        // A record of type 23595 with mode 4 replaces the whole list, here leaving only Riga.
        reply(23595, 4, "Riga");
        assertPaintsTokens("Riga");
        images.setActiveKey("other"); // replies for another key are not taken
        reply(23641, 3, "Riga");
        assertPaintsTokens("Riga");
    }

    @Test
    void tokensGrowPressShowsPopupDragSendsOrderCloseBoxRemoves() throws Exception {
        images.setActiveKey("tags"); // set by typing; null fails
        Vector heights = new Vector();
        // Records each new value reported, so the final height can be compared with the last
        // report.
        t.getChangeSupport().addPropertyChangeListener(e -> heights.add(e.getNewValue()));
        FramedScene.paint(s);
        int h = t.getHeight();
        t.addItem("Bern", "Bern");
        t.addItem("Riga", "Riga");
        t.addItem("Sofia", "Sofia");
        FramedScene.paint(s);
        assertTrue(t.getHeight() > h); // the fourth is a chip in a row below the tiles
        assertEquals(t.getHeight(), heights.lastElement());
        Widget popup = (Widget)s.elementsMatching(o -> o.getClass().getName().endsWith("SuggestionPopup")).get(0);
        // The popup is found by class name and has width 0 until a tile is pressed.
        assertEquals(0, popup.getWidth());
        mouse(MouseEvent.MOUSE_PRESSED, 37, 40); // the first tile
        assertTrue(popup.getWidth() > 0);
        // Dragging the first tile onto the second swaps Rome and Oslo; the release sends the full
        // order, and the server rebuilds its list from it.
        mouse(MouseEvent.MOUSE_DRAGGED, 113, 40); // over the second
        FramedScene.paint(s);
        mouse(MouseEvent.MOUSE_RELEASED, 113, 40);
        Vector order = new Vector();
        for (Object item : last(23595).getVector(StringTable.get(23621)))
            order.add(((DataRecord)item).getString(StringTable.get(1697)));
        assertEquals("[Oslo, Rome, Bern, Riga, Sofia]", order.toString());
        assertEquals("[Oslo, Rome, Bern, Riga, Sofia]", server.tokens.get("tags").toString());
        FramedScene.paint(s);
        // Pressing and releasing the first tile, now Oslo, makes the close box appear.
        mouse(MouseEvent.MOUSE_PRESSED, 37, 40);
        mouse(MouseEvent.MOUSE_RELEASED, 37, 40);
        // the close box, grey, is painted left of the field
        java.awt.image.BufferedImage img = FramedScene.paint(s);
        int x = 0, y = 0, n = 0;
        // Averages the coordinates of every 0x898989 pixel left of the field's left edge and
        // clicks that centroid.
        for (int i = 0; i < t.getLocation().x - t.getWidth() / 2; i++)
            for (int j = 0; j < img.getHeight(); j++)
                if ((img.getRGB(i, j) & 0xFFFFFF) == 0x898989) {
                    x += i;
                    y += j;
                    n++;
                }
        FramedScene.click(s, x / n, y / n);
        // The removal goes out with mode 3, which the server applies without replying.
        assertEquals(3, last(23641).getInt(StringTable.get(23610)));
        assertEquals("Oslo", SessionJobsTest.item(last(23641), 1697));
        assertPaintsTokens("Rome", "Bern", "Riga", "Sofia");
        assertEquals("", t.getEditor().getText()); // the removal is not echoed back into it
    }
}
