import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start's window keeps the scene's aspect ratio when resized (needs a display: Xvfb). */
class FrameResizeTest {

    JFrame frame;
    int events;

    /** Resizes the frame's inside to w x h and waits (5 s at most) for the inside to be ew x eh. */
    void assertResizes(int w, int h, int ew, int eh) throws Exception {
        Dimension expected = new Dimension(ew, eh);
        SwingUtilities.invokeAndWait(() -> {
            Insets i = frame.getInsets();
            frame.setSize(w + i.left + i.right, h + i.top + i.bottom);
        });
        Dimension[] d = new Dimension[1];
        for (int n = 0; n < 100 && !expected.equals(d[0]); n++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                Insets i = frame.getInsets();
                d[0] = new Dimension(frame.getWidth() - i.left - i.right, frame.getHeight() - i.top - i.bottom);
            });
        }
        assertEquals(expected, d[0]);
    }

    @Test
    void resizingKeepsAspectRatioWithinBaseSizeWithoutLooping() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            SceneView scene = new SceneView(null, 400, 300);
            scene.setPreferredSize(scene.getSceneSize());
            frame.getContentPane().add(scene);
            frame.pack();
            frame.addComponentListener(new AspectResizeListener(frame, scene));
            frame.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    events++;
                }
            });
            frame.setVisible(true);
        });
        try {
            assertResizes(300, 300, 300, 225); // the smaller factor
            assertResizes(380, 225, 380, 285); // one side grew: the larger
            assertResizes(800, 700, 400, 300); // never above the base size
            Thread.sleep(300); // the last answers arrive; a loop would go on
            int n = events;
            Thread.sleep(300);
            assertEquals(n, events);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
