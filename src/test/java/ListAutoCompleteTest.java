import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** AutoCompleteField typed into through the scene. */
class ListAutoCompleteTest {

    final SceneView s = ListPopupTest.scene(new DefaultImages());
    final AutoCompleteField a = new AutoCompleteField(10, "ac", s);

    ListAutoCompleteTest() {
        a.setItems(new String[] {"Apple", "banana", "apricot", "APEX"});
        a.setWidth(120);
        a.setHeight(20);
        a.setLocation(new Location(100, 40));
        s.addTop(a);
        s.setFocus(a);
    }

    String text() {
        return ((CaretTextField)a.getComponent()).getText();
    }

    /** Non-white pixels in the field right of scene x. */
    int inkRightOf(int x) {
        BufferedImage img = ListPopupTest.paint(s);
        int n = 0;
        for (int i = x; i < 140; i++)
            for (int y = 32; y < 48; y++)
                if ((img.getRGB(i, y) & 0xFFFFFF) != 0xFFFFFF)
                    n++;
        return n;
    }

    @Test
    void typingFiltersByPrefixIgnoringCaseInItemOrder() {
        ListPopupTest.type(s, "ap");
        assertTrue(a.isPopupVisible());
        assertArrayEquals(new String[] {"Apple", "apricot", "APEX"}, a.asButton().getItems());
        ListPopupTest.type(s, "r");
        assertArrayEquals(new String[] {"apricot"}, a.asButton().getItems());
    }

    @Test
    void highlightedSuggestionShowsRestAsGhostTextAndHintWhenEmpty() {
        a.setHint("hint");
        assertTrue(inkRightOf(46) > 0);
        ListPopupTest.type(s, "ap");
        int afterTyped = 57;
        assertEquals(0, inkRightOf(afterTyped));
        ListPopupTest.key(s, KeyEvent.VK_DOWN);
        assertEquals("Apple", a.asButton().getSelectedItem());
        assertTrue(inkRightOf(afterTyped) > 0);
    }

    @Test
    void choosingSuggestionFillsFieldAndCrossClearsIt() {
        ListPopupTest.type(s, "ap");
        SearchableList p = ListPopupTest.popupOf(s);
        ListPopupTest.click(s, 100, ListPopupTest.rowY(p, 1));
        assertEquals("apricot", text());
        assertFalse(a.isPopupVisible());
        ListPopupTest.click(s, 100 + 60 - 9, 40);
        assertEquals("", text());
    }

    @Test
    void enterPicksDespiteTheSceneEditorAndNotWhileAnotherWidgetHasFocus() {
        ListPopupTest.type(s, "ap");
        ListPopupTest.key(s, KeyEvent.VK_DOWN);
        s.setFocus(new AutoCompleteField(10, "other", s));
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        assertTrue(a.isPopupVisible());
        s.setFocus(a);
        ListPopupTest.key(s, KeyEvent.VK_ENTER, '\n');
        assertEquals("Apple", text());
    }

    @Test
    void emptyItemsCloseThePopup() {
        ListPopupTest.type(s, "a");
        assertTrue(a.isPopupVisible());
        a.setItems(new String[0]);
        ListPopupTest.type(s, "p");
        assertFalse(a.isPopupVisible());
        assertEquals(0, a.asButton().getItems().length);
    }
}
