/*
 * Builds form elements from DataRecord descriptions with ComponentBuilder.buildElements and checks
 * the widgets that come back. rec assembles an element record from keys looked up in StringTable,
 * with sub adding nested children and label adding a text label. build places any result that has
 * no scene into a shared focused scene, so tests can click and paint it. Index 0 of the result is
 * the element, 1 its label and 2 its image cell, with null where none is made. Locations are
 * centres: a widget at x 10, y 20 with size 100 by 20 sits at (60, 30).
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

/** ComponentBuilder.buildElements: element types, labels, image cells, errors. */
class FormBuildTest {

    static String k(int id) {
        return StringTable.get(id);
    }

    /** Adds under key a child with the key, value pairs. */
    static DataRecord sub(DataRecord r, String key, Object... kv) {
        // Values that are Integers are stored with setInt and all others with setString, so each
        // value must be one of those two types.
        DataRecord c = r.createChild(key);
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof Integer)
                c.setInt((String)kv[i], (Integer)kv[i + 1]);
            else
                c.setString((String)kv[i], (String)kv[i + 1]);
        r.add(key, c);
        return c;
    }

    /** An element record; type -1 is unknown; params: key, value, ... */
    static DataRecord rec(String name, int type, int x, int y, int w, int h, String[] elements, int[] flags, String... params) {
        DataRecord r = new DataRecord(k(24111));
        r.setString(k(2018), name);
        r.setString(k(24111), "");
        sub(r, k(24144), k(22777), x, k(22782), y);
        sub(r, k(24153), k(22787), w, k(22714), h);
        // A negative type stores 99 in place of a looked-up enum constant; the builder answers
        // that with a plain ColorBox.
        r.setInt(k(22956), type < 0 ? 99 : r.enumConstant(k(22956), k(type)));
        for (String e : elements)
            r.add(k(24163), e);
        for (int f : flags)
            r.add(k(22802), r.enumConstant(k(22802), k(f)));
        // Each parameter becomes its own child holding a name and a value, all inside a list that
        // is nested one level below the record.
        DataRecord list = sub(sub(r, k(22770)), k(14785));
        for (int i = 0; i < params.length; i += 2)
            sub(list, k(14796), k(14813), params[i], k(1697), params[i + 1]);
        return r;
    }

    /** Gives the record the label text L, font size 12. */
    static DataRecord label(DataRecord r) {
        r.setString(k(24171), "L");
        sub(r, k(24177), k(1868), 12);
        return r;
    }

    static String[] s(String... a) {
        return a;
    }

    static final int[] NONE = new int[0];

    final SceneView s = FramedScene.scene(new DefaultImages(ListDropDownTest.tempImages()));
    final Hashtable store = new Hashtable();

    Widget[] build(DataRecord r, CachedImage img) {
        Widget[] w = ComponentBuilder.buildElements(r, img, 6, 12, 2, s, 10, store);
        // Null entries stand for parts that were not built; widgets the builder already placed in
        // a scene are not added a second time.
        for (Widget x : w)
            if (x != null && x.getSceneView() == null)
                s.addTop(x);
        return w;
    }

    Widget build(DataRecord r) {
        return build(r, null)[0];
    }

    @Test
    void textFieldAndTextArea() {
        Widget f = build(rec("tf", 22973, 10, 20, 100, 20, s("hello"), new int[] {23021, 22987}, k(22906), "FF0000"));
        CaretTextField c = (CaretTextField)((ComponentWrapper)f).getComponent();
        assertEquals("hello", c.getText());
        assertEquals(Component.RIGHT_ALIGNMENT, c.getAlignmentX());
        assertEquals(Color.red, c.getForeground());
        assertEquals(new Location(60, 30), f.getLocation());
        // painted focused on a shared graphics, it leaves the graphics as it found it
        Graphics2D g = new BufferedImage(100, 20, BufferedImage.TYPE_INT_ARGB).createGraphics();
        ((ComponentWrapper)f).render(new PaintContext(g, null, 0, 0, false, 0L, null, false));
        // Rendering the focused field must restore any transform it sets, or later widgets drawn
        // with the same graphics would be shifted.
        assertTrue(g.getTransform().isIdentity());
        Widget a = build(rec("ta", 23067, 0, 50, 80, 40, s("abc"), NONE));
        assertEquals("abc", ((TextAreaScrollPane)((ComponentWrapper)a).getComponent()).getText());
    }

    @Test
    void containerSizesItselfWhenHeightIsMinusOne() {
        // Height -1 asks the container to size itself from its text, so the test only requires a
        // height above zero.
        CaretTextField2 c = (CaretTextField2)build(rec("c", 23057, 10, 100, 100, -1, s("text"), NONE));
        assertEquals("text", c.getText());
        assertTrue(c.getHeight() > 0);
    }

    @Test
    void imageByNameAndPlaceholderWhenMissing() {
        ImageCell i = (ImageCell)build(rec("i", 23076, 10, 10, 20, 10, s(k(370) + "red"), NONE));
        assertEquals(20, i.getWidth());
        assertEquals(new Location(20, 15), i.getLocation());
        // An image name that cannot be found still yields a cell, 16 pixels wide rather than the
        // element's 20.
        assertEquals(16, ((ImageCell)build(rec("j", 23076, 10, 10, 20, 10, s("none"), NONE))).getWidth());
    }

    @Test
    void checkBoxesOnValueImagesGroupAcrossRecordsClickActivates() {
        // Both boxes share group "g" through the parameter; the element value given to c1 makes it
        // start checked.
        ComponentWrapper w1 = (ComponentWrapper)build(rec("c1", 23082, 10, 10, 20, 20, s(k(8639)), NONE, k(23187), "g"));
        ComponentWrapper w2 = (ComponentWrapper)build(rec("c2", 23082, 10, 50, 20, 20, s(k(6129)), NONE, k(23187), "g"));
        CheckBox c1 = (CheckBox)w1.getComponent(), c2 = (CheckBox)w2.getComponent();
        assertTrue(c1.isChecked());
        assertFalse(c2.isChecked());
        // (20, 60) is the centre of c2, which is 20 by 20 at (10, 50); clicking it unchecks c1 and
        // gives c2's wrapper the focus.
        FramedScene.click(s, 20, 60);
        assertTrue(c2.isChecked());
        assertFalse(c1.isChecked());
        assertSame(w2, s.getFocus());
        FramedScene.click(s, 20, 60); // a group keeps one checked
        assertTrue(c2.isChecked());
        CheckBox c3 = (CheckBox)((ComponentWrapper)build(rec("c3", 23082, 10, 90, 20, 20, s("x"), NONE, k(23091), "cb"))).getComponent();
        assertTrue(c3.getSelectedIcon() instanceof ImageIcon);
        FramedScene.click(s, 20, 100);
        assertTrue(c3.isChecked());
    }

    @Test
    void comboAutoCompleteAndTokens() {
        // The first element "1" is the selected index and the rest are the items, so "b" is
        // selected.
        DropDownList d = (DropDownList)build(rec("d", 23195, 10, 10, 100, 20, s("1", "a", "b"), NONE));
        assertArrayEquals(s("a", "b"), d.getItems());
        assertEquals(1, d.getSelectedIndex());
        assertEquals(new Location(60, 20), d.getLocation());
        DropDownList p = (DropDownList)build(rec("p", 23195, 10, 40, 100, 20, s("0", "u", "A", "", "B", "x"), new int[] {22946}));
        assertArrayEquals(s("A", "B"), p.getItems());
        AutoCompleteField a = (AutoCompleteField)build(rec("a", 23210, 10, 70, 100, 20, s("url", "1", "w1", "w2"), NONE));
        assertArrayEquals(s("w1", "w2"), a.getSuggestionList().getItems());
        TokenField t = (TokenField)build(rec("t", 23224, 10, 100, 200, 30, s("Title", "k1", "v1", "k2"), NONE));
        assertEquals("Title", t.getPlaceholder());
    }

    @Test
    void labelsEditableTextAndUnknownType() {
        assertTrue(build(rec("l", 23253, 10, 10, 50, 20, s(), NONE)) instanceof WrappedLabel);
        FramedLabel.setResourceLoader(s.getStage()); // as the start does
        FramedLabel f = (FramedLabel)build(rec("f", 23259, 10, 40, 80, 24, s("Title"), NONE, k(22906), "00FF00"));
        assertEquals(Color.green, f.getTextColor());
        // The element covers x 100 to 180 and y 100 to 120, so pixel (178, 118) lies inside it;
        // its alpha is expected to be 128 give or take 2.
        EditableText e = (EditableText)build(rec("e", 23298, 100, 100, 80, 20, s("key", "value", "80"), new int[] {22848}));
        assertEquals("key", e.getKey());
        assertEquals("value", e.getValue());
        assertFalse(e.isEnabled());
        assertEquals(128, FramedScene.paint(s).getRGB(178, 118) >>> 24, 2);
        Widget b = build(rec("u", -1, 10, 200, 30, 40, s(), NONE));
        assertTrue(b instanceof ColorBox);
        // A 30 by 40 box at (10, 200) is centred at (25, 220).
        assertEquals(new Location(25, 220), b.getLocation());
    }

    @Test
    void labelSitsOnItsSideAfterSortingFlagsImageCellBeside() {
        int[][] sides = { {}, {24042}, {24059}, {24078, 22819} };
        // left, top (spacing 5), right, bottom
        for (int i = 0; i < sides.length; i++) {
            // Component at (40, 40) sized 60 by 20, spacing 5: left puts the label at x 10, top at
            // y 40 - lh - 5, right at x 100 (40 + 60), bottom at y 65 (40 + 20 + 5).
            WrappedLabel l = (WrappedLabel)build(label(rec("x" + i, -1, 40, 40, 60, 20, s(), sides[i], k(24192), "5")), null)[1];
            int lw = l.getWidth(), lh = l.getHeight();
            Location[] want = { ComponentBuilder.centerOf(10, 40 + (20 - lh) / 2, lw, lh),
                ComponentBuilder.centerOf(40, 40 - lh - 5, lw, lh),
                ComponentBuilder.centerOf(100, 40 + (20 - lh) / 2, lw, lh),
                ComponentBuilder.centerOf(40, 65, lw, lh) };
            assertEquals(want[i], l.getLocation(), "side " + i);
        }
        Widget[] w = build(label(rec("y", -1, 40, 40, 60, 20, s(), new int[] {24213}, k(24229), "3", k(24098), "4")), DefaultImages.fallback);
        // The label's left edge ends up at 40 + 4 = 44, so its centre is 44 plus half its width.
        assertEquals(40 + 4 + w[1].getWidth() / 2, w[1].getLocation().x);
        assertEquals(ComponentBuilder.centerOf(43, 42, 16, 16), w[2].getLocation());
        // an image above a component without a label sits the spacing above it
        w = build(rec("z", -1, 40, 40, 60, 20, s(), new int[] {24213, 24042}), DefaultImages.fallback);
        assertEquals(ComponentBuilder.centerOf(10, 46, 16, 16), w[2].getLocation());
    }

    @Test
    void missingPartsThrow() {
        // A record holding nothing but its type name has no parts at all, and the builder reports
        // this by throwing with a looked-up message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> build(new DataRecord(k(24111))));
        assertEquals(k(24123), e.getMessage());
    }
}
