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

    /** Resizes the frame's inside to w x h and returns the inside size once the events settle. */
    Dimension resize(int w, int h) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Insets i = frame.getInsets();
            frame.setSize(w + i.left + i.right, h + i.top + i.bottom);
        });
        Dimension last = null;
        for (int n = 0, same = 0; n < 60 && same < 4; n++) {
            Thread.sleep(50);
            Dimension[] d = new Dimension[1];
            SwingUtilities.invokeAndWait(() -> {
                Insets i = frame.getInsets();
                d[0] = new Dimension(frame.getWidth() - i.left - i.right, frame.getHeight() - i.top - i.bottom);
            });
            same = d[0].equals(last) ? same + 1 : 0;
            last = d[0];
        }
        return last;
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
            assertEquals(new Dimension(300, 225), resize(300, 300)); // the smaller factor
            assertEquals(new Dimension(380, 285), resize(380, 225)); // one side grew: the larger
            assertEquals(new Dimension(400, 300), resize(800, 700)); // never above the base size
            int n = events;
            Thread.sleep(300);
            assertEquals(n, events);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
