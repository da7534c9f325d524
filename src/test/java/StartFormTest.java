import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The start, headless: the form is asked from the server stand-in through the session and built
 * into a scene.
 */
class StartFormTest {

    @Test
    void theAnsweredFormIsBuiltIntoTheSceneOnce() throws Exception {
        DefaultImages images = new DefaultImages();
        images.setServer(new StandInServer(images));
        SceneView scene = new SceneView(images, Main.WIDTH, Main.HEIGHT);
        SwingUtilities.invokeAndWait(() -> new Main(scene).requestForm());
        // the answer is delivered on the Swing thread
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(scene.getElement("tags") instanceof TokenField);
        // the text field the scene made is there once
        assertEquals(1, scene.elementsMatching(o -> o == scene.getElement("name")).size());
    }
}
