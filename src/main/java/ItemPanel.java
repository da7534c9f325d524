/**
 * Stands for a part of another widget, its content: it has the content's centre, width and scene,
 * and a subclass gives its height, so a popup anchored on it opens next to that part.
 */
public abstract class ItemPanel extends Widget {

    /** The widget this panel is a part of. */
    protected final Widget content;

    public ItemPanel(int depth, Widget content) {
        super(depth);
        this.content = content;
    }

    public int getWidth() {
        return content.getWidth();
    }

    public Location getLocation() {
        return content.getLocation();
    }

    public SceneView getSceneView() {
        return content.getSceneView();
    }
}
