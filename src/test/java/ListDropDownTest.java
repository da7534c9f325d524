/*
 * Paints a DropDownList on a FramedScene and drives its popup by mouse and keys. DefaultImages
 * loads item icons from a temporary folder holding one red image, which only the first item uses.
 * Each test gets a fresh scene from the field initialiser. Every call to list() adds another list
 * named dd at the same place, so later lists lie on top.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** DropDownList on a scene: painting, popup by mouse and keys. */
class ListDropDownTest {

    /** A folder with a red 20x10 image named get(370) + "red". */
    static File tempImages() {
        try {
            File dir = Files.createTempDirectory("img").toFile();
            BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = red.getGraphics();
            g.setColor(Color.red);
            g.fillRect(0, 0, 20, 10);
            // The file name is StringTable entry 370 followed by "red", the icon name given for
            // item "one".
            ImageIO.write(red, "png", new File(dir, StringTable.get(370) + "red"));
            return dir;
        } catch (Exception e) {
            // Any I/O failure is rethrown unchecked, which lets the field initialiser call this
            // method.
            throw new RuntimeException(e);
        }
    }

    final SceneView s = FramedScene.scene(new DefaultImages(tempImages()));

    DropDownList list(int selected) {
        // Depth 1, with an icon only for "one"; centred at (100, 40), 120 wide and 24 high, so it
        // spans x 40 to 160.
        DropDownList d = new DropDownList("dd", 1, selected, new String[] {"one", "two", "three"},
                new String[] {"red", null, null}, s.getStage());
        d.setWidth(120);
        d.setHeight(24);
        d.setLocation(new Location(100, 40));
        s.addTop(d);
        return d;
    }

    @Test
    void showsSelectedItemWithIconOutOfRangeThrows() {
        DropDownList d = list(0);
        BufferedImage img = FramedScene.paint(s);
        assertEquals(0xFFFF0000, img.getRGB(50, 38)); // icon left in the face
        int dark = 0;
        // Text is detected by counting pixels with a low blue value to the right of the icon, x 62
        // to 129.
        for (int x = 62; x < 130; x++)
            for (int y = 30; y < 50; y++)
                if ((img.getRGB(x, y) & 0xFF) < 100)
                    dark++;
        assertTrue(dark > 10, "text drawn");
        d.selectIndex(1); // no icon for "two"
        assertNotEquals(0xFFFF0000, FramedScene.paint(s).getRGB(50, 38));
        // Indexes outside 0 to 2 throw and leave the selection at 1.
        assertThrows(IllegalArgumentException.class, () -> d.selectIndex(3));
        assertThrows(IllegalArgumentException.class, () -> d.selectIndex(-1));
        assertEquals(1, d.getSelectedIndex());
    }

    @Test
    void clickOpensAtSelectionPickSelectsSecondClickCloses() {
        DropDownList d = list(1);
        // Clicking the face opens the popup with the current item selected, and clicking a row
        // picks that item and closes the popup.
        FramedScene.click(s, 100, 40);
        assertTrue(d.isPopupShowing());
        SearchableList p = FramedScene.popupOf(s);
        assertEquals("two", p.getSelectedItem());
        FramedScene.click(s, 100, FramedScene.rowY(p, 2));
        assertFalse(d.isPopupShowing());
        assertEquals(2, d.getSelectedIndex());
        FramedScene.click(s, 100, 40);
        assertTrue(d.isPopupShowing());
        // A second click on the face closes the open popup without changing the selection.
        FramedScene.click(s, 100, 40);
        assertFalse(d.isPopupShowing());
    }

    @Test
    void keysOpenOnlyWithFocusAndEnterOfTheOpeningStrokeDoesNotPick() {
        DropDownList d = list(0);
        // The second list covers the first, and only the focused list reacts to keys.
        DropDownList other = list(0);
        s.setFocus(other);
        FramedScene.key(s, KeyEvent.VK_DOWN);
        assertTrue(other.isPopupShowing());
        assertFalse(d.isPopupShowing());
        FramedScene.key(s, KeyEvent.VK_ESCAPE);
        s.setFocus(d);
        // A letter key does not open the list, but Enter does.
        FramedScene.key(s, KeyEvent.VK_A, 'a');
        assertFalse(d.isPopupShowing());
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertTrue(d.isPopupShowing());
        // Page Down moves from item 0 to the last item. Only the second Enter picks it; the Enter
        // that opened the popup picked nothing.
        FramedScene.key(s, KeyEvent.VK_PAGE_DOWN);
        FramedScene.key(s, KeyEvent.VK_ENTER, '\n');
        assertFalse(d.isPopupShowing());
        assertEquals(2, d.getSelectedIndex());
    }
}
