import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The stand-in form's token field, joined to the server stand-in. */
class TokenFieldTest {

    final DefaultImages images = new DefaultImages();
    final StandInServer server = new StandInServer(images);
    final Vector sent = new Vector();
    final SceneView s = ListPopupTest.scene(images);
    TokenField t;

    TokenFieldTest() {
        images.setServer(m -> sent.add(m) && server.handleMessage(m));
        Vector form = server.form();
        for (int i = 0; i < form.size(); i++)
            if ("tags".equals(((DataRecord)form.get(i)).getString(StringTable.get(2018))))
                t = (TokenField)ComponentBuilder.buildElements((DataRecord)form.get(i), null, 40, 12, 2, s, 20, new Hashtable())[0];
        s.addTop(t);
        s.setFocus(t);
    }

    /** The keys of the tokens (private). */
    String tokens() throws Exception {
        Field f = TokenField.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector v = new Vector();
        for (Object e : (Vector)f.get(t))
            v.add(((Object[])e)[0]);
        return v.toString();
    }

    DataRecord last(int type) {
        for (int i = sent.size() - 1; i >= 0; i--)
            if (StringTable.get(type).equals(((DataRecord)sent.get(i)).getType()))
                return (DataRecord)sent.get(i);
        return null;
    }

    void mouse(int id, int x, int y) {
        Point2D o = t.toLocal(0, 0);
        ListPopupTest.mouse(s, id, x - (int)o.getX(), y - (int)o.getY());
    }

    @Test
    void enterAddsLongNewEntriesTellsServerAndClears() throws Exception {
        ListPopupTest.type(s, "Li");
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        assertNull(last(23641));
        t.getEditor().setText("");
        ListPopupTest.type(s, "Lima");
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        DataRecord r = last(23641);
        assertEquals(2, r.getInt(StringTable.get(23610)));
        assertEquals("Lima", r.getRecord(StringTable.get(23621)).getString(StringTable.get(1697)));
        assertEquals("", t.getEditor().getText());
        ListPopupTest.edt(() -> {});
        assertEquals("[Rome, Oslo, Lima]", server.tokens.get("tags").toString());
        ListPopupTest.type(s, "LIMA");
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        assertSame(r, last(23641));
        t.getEditor().setText("");
        ListPopupTest.type(s, "Rom"); // the list of matching words opens after a pause
        for (int i = 0; i < 300 && ListPopupTest.popupOf(s) == null; i++)
            Thread.sleep(5);
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        assertSame(r, last(23641));
    }

    /** Delivers a record as the server sends it. */
    void reply(int type, int mode, String value) {
        DataRecord r = new DataRecord(StringTable.get(type));
        r.setString(StringTable.get(21259), "tags");
        r.setInt(StringTable.get(23610), mode);
        FormBuildTest.sub(r, StringTable.get(23621), StringTable.get(2018), "tags", StringTable.get(1697), value);
        images.getDispatcher().dispatch(r);
        ListPopupTest.edt(() -> {});
    }

    @Test
    void serverAddsRemovesAndReplaces() throws Exception {
        images.setActiveKey("tags");
        reply(23641, 2, "Bern");
        assertEquals("[Rome, Oslo, Bern]", tokens());
        reply(23641, 3, "Rome");
        assertEquals("[Oslo, Bern]", tokens());
        assertEquals("Rome", t.getEditor().getText()); // back in the empty editor
        reply(23595, 4, "Riga");
        assertEquals("[Riga]", tokens());
        images.setActiveKey("other"); // replies for another key are not taken
        reply(23641, 3, "Riga");
        assertEquals("[Riga]", tokens());
    }

    @Test
    void tokensGrowPressShowsPopupDragSendsOrderCloseBoxRemoves() throws Exception {
        images.setActiveKey("tags"); // set by typing; null fails
        Vector heights = new Vector();
        t.getChangeSupport().addPropertyChangeListener(e -> heights.add(e.getNewValue()));
        ListPopupTest.paint(s);
        int h = t.getHeight();
        t.addItem("Bern", "Bern");
        t.addItem("Riga", "Riga");
        t.addItem("Sofia", "Sofia");
        ListPopupTest.paint(s);
        assertTrue(t.getHeight() > h); // the fourth is a chip in a row below the tiles
        assertEquals(t.getHeight(), heights.lastElement());
        Widget popup = (Widget)s.elementsMatching(o -> o.getClass().getName().endsWith("SuggestionPopup")).get(0);
        assertEquals(0, popup.getWidth());
        mouse(MouseEvent.MOUSE_PRESSED, 37, 40); // the first tile
        assertTrue(popup.getWidth() > 0);
        mouse(MouseEvent.MOUSE_DRAGGED, 113, 40); // over the second
        ListPopupTest.paint(s);
        mouse(MouseEvent.MOUSE_RELEASED, 113, 40);
        assertEquals("[Oslo, Rome, Bern, Riga, Sofia]", tokens());
        assertEquals(5, last(23595).getVector(StringTable.get(23621)).size());
        assertEquals("[Oslo, Rome, Bern, Riga, Sofia]", server.tokens.get("tags").toString());
        ListPopupTest.paint(s);
        mouse(MouseEvent.MOUSE_PRESSED, 37, 40);
        mouse(MouseEvent.MOUSE_RELEASED, 37, 40);
        ListPopupTest.paint(s);
        Field f = popup.getClass().getDeclaredField("closeBounds");
        f.setAccessible(true);
        Rectangle c = (Rectangle)f.get(popup);
        Point2D o = popup.toLocal(0, 0);
        ListPopupTest.click(s, (int)(c.getCenterX() - o.getX()), (int)(c.getCenterY() - o.getY()));
        assertEquals(3, last(23641).getInt(StringTable.get(23610)));
        assertEquals("[Rome, Bern, Riga, Sofia]", tokens());
    }
}
