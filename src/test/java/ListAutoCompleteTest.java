/*
 * Types into an AutoCompleteField placed in a FramedScene and checks its suggestion popup, ghost
 * text, hint and clear cross. Each test gets a fresh scene and field from the field initialisers
 * and the constructor, with four items and focus on the field. FramedScene supplies the helpers
 * for typing, keys, clicks and painting.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** AutoCompleteField typed into through the scene. */
class ListAutoCompleteTest {

    final SceneView s = FramedScene.scene(new DefaultImages());
    final AutoCompleteField a = new AutoCompleteField(10, "ac", s);

    ListAutoCompleteTest() {
        a.setItems(new String[] {"Apple", "banana", "apricot", "APEX"});
        a.setWidth(120);
        a.setHeight(20);
        // Centred at (100, 40) and 120 wide, the field spans x 40 to 160 and y 30 to 50.
        a.setLocation(new Location(100, 40));
        s.addTop(a);
        s.setFocus(a);
    }

    String text() {
        return ((CaretTextField)a.getComponent()).getText();
    }

    /** Non-white pixels in the field right of scene x. */
    int inkRightOf(int x) {
        // Counts pixels from x to 139 over rows 32 to 47, all inside the field.
        BufferedImage img = FramedScene.paint(s);
        int n = 0;
        for (int i = x; i < 140; i++)
            for (int y = 32; y < 48; y++)
                if ((img.getRGB(i, y) & 0xFFFFFF) != 0xFFFFFF)
                    n++;
        return n;
    }

    @Test
    void typingFiltersByPrefixIgnoringCaseInItemOrder() {
        // Matching is a case-insensitive prefix test that keeps item order, so "APEX" matches "ap"
        // while "banana" does not.
        FramedScene.type(s, "ap");
        assertTrue(a.isPopupVisible());
        assertArrayEquals(new String[] {"Apple", "apricot", "APEX"}, a.getSuggestionList().getItems());
        FramedScene.type(s, "r");
        assertArrayEquals(new String[] {"apricot"}, a.getSuggestionList().getItems());
    }

    @Test
    void highlightedSuggestionShowsRestAsGhostTextAndHintWhenEmpty() {
        a.setHint("hint");
        // While the field is empty, the hint's ink reaches past x 46.
        assertTrue(inkRightOf(46) > 0);
        FramedScene.type(s, "ap");
        int afterTyped = 57;
        // After typing "ap" with no suggestion highlighted, nothing is drawn right of x 57.
        assertEquals(0, inkRightOf(afterTyped));
        FramedScene.key(s, KeyEvent.VK_DOWN);
        assertEquals("Apple", a.getSuggestionList().getSelectedItem());
        // Highlighting "Apple" draws the rest of that item as ghost text after the typed part.
        assertTrue(inkRightOf(afterTyped) > 0);
        // typed text longer than the item shortened to the field
        String wide = "a" + "W".repeat(30);
        a.setItems(new String[] {wide});
        FramedScene.edt(() -> a.setText(""));
        FramedScene.type(s, wide.substring(0, 12));
        FramedScene.key(s, KeyEvent.VK_DOWN);
        assertEquals(wide, a.getSuggestionList().getSelectedItem());
        // This paint draws a typed prefix and a highlighted item that are both wider than the
        // field, and it must complete without an exception.
        FramedScene.paint(s);
    }

    @Test
    void choosingSuggestionFillsFieldAndCrossClearsIt() {
        FramedScene.type(s, "ap");
        SearchableList p = FramedScene.popupOf(s);
        FramedScene.click(s, 100, FramedScene.rowY(p, 1));
        assertEquals("apricot", text());
        assertFalse(a.isPopupVisible());
        // x 151 is 9 pixels in from the right edge at 160, where the cross clears the text.
        FramedScene.click(s, 100 + 60 - 9, 40);
        assertEquals("", text());
    }

    @Test
    void enterPicksDespiteTheSceneEditorAndNotWhileAnotherWidgetHasFocus() {
        FramedScene.type(s, "ap");
        FramedScene.key(s, KeyEvent.VK_DOWN);
        // Focus moves to a field that is never added to the scene, so this field does not handle
        // the Enter below and its popup stays open.
        s.setFocus(new AutoCompleteField(10, "other", s));
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertTrue(a.isPopupVisible());
        s.setFocus(a);
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertEquals("Apple", text());
    }

    @Test
    void emptyItemsCloseThePopup() {
        FramedScene.type(s, "a");
        assertTrue(a.isPopupVisible());
        // With no items, the next keystroke closes the popup and leaves the suggestion list empty.
        a.setItems(new String[0]);
        FramedScene.type(s, "p");
        assertFalse(a.isPopupVisible());
        assertEquals(0, a.getSuggestionList().getItems().length);
    }
}
