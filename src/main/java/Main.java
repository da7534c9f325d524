import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program: a scene in a frame, joined to the server, showing the form the server sends.
 * The argument -debug switches the stats overlay and the debug outlines on.
 */
public class Main implements MessageHandler {

    /** Base size of the scene. */
    static final int WIDTH = 800, HEIGHT = 600;
    /** Left edge of the labels, their shift beside an image cell, and the default font size. */
    static final int LABEL_X = 20, IMAGE_COLUMN = 40, FONT_SIZE = 12, SPACING = 2;
    /** The scene paints over its last frame unless it has a background to fill first. */
    static final Color BACKGROUND = new Color(238, 238, 238);

    private final SceneView scene;

    Main(SceneView scene) {
        this.scene = scene;
    }

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-debug"))
                DefaultImages.showStats = true;
        }
        final DefaultImages images = new DefaultImages();
        images.setServer(new StandInServer(images));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                SceneView scene = new SceneView(images, WIDTH, HEIGHT);
                scene.setBackground(BACKGROUND);
                scene.setPreferredSize(scene.getSceneSize());
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.getContentPane().add(scene, BorderLayout.CENTER);
                frame.pack();
                frame.addComponentListener(new AspectResizeListener(frame, scene));
                frame.setVisible(true);
                new Main(scene).requestForm();
            }
        });
    }

    /**
     * Asks the server for the form; it is built when the answer arrives.
     */
    void requestForm() {
        ResourceLoader session = scene.getStage();
        session.getDispatcher().register(new Object[] { StandInServer.FORM }, this);
        session.send(session.getRecordFactory().create(StandInServer.FORM));
    }

    /**
     * Builds the form the server sent and lets Tab move the focus through its fields.
     */
    public boolean handleMessage(Message msg) {
        if (!StandInServer.FORM.equals(msg.getType()))
            return false;
        scene.getStage().getDispatcher().unregister(new Object[] { StandInServer.FORM }, this);
        Vector focusable = buildForm(scene, ((DataRecord)msg).getVector(StandInServer.FORM));
        scene.addKeyListener(new FocusCycler(focusable, scene));
        return true;
    }

    /**
     * Builds every element record into the scene, then binds the handlers its attributes name.
     *
     * @return the built widgets that accept the focus, in form order
     */
    static Vector buildForm(SceneView scene, Vector elements) {
        Hashtable store = new Hashtable();
        // framed labels load their frame pieces through it
        FramedLabel.setResourceLoader(scene.getStage());
        CachedImage image = scene.getStage().loadImage(StringTable.get(993));
        Widget[] main = new Widget[elements.size()];
        Vector focusable = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            Widget[] w = ComponentBuilder.buildElements((DataRecord)elements.elementAt(i), image,
                IMAGE_COLUMN, FONT_SIZE, SPACING, scene, LABEL_X, store);
            for (int j = 0; j < w.length; j++) {
                // text fields are put on the scene when they are made
                if (w[j] != null && (w[j].getName() == null || scene.getElement(w[j].getName()) != w[j]))
                    scene.addTop(w[j]);
            }
            main[i] = w[0];
            if (w[0].acceptsFocus())
                focusable.add(w[0]);
        }
        for (int i = 0; i < elements.size(); i++) {
            Hashtable attributes = ComponentBuilder.parseAttributes((DataRecord)elements.elementAt(i));
            for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                if (HandlerRegistry.lookup(key) != null)
                    ComponentBuilder.dispatchEvent(main[i], key, (String)attributes.get(key));
            }
        }
        return focusable;
    }
}
