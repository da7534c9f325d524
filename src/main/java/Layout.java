/**
 * The layout of a scene, as {@link SceneView#getLayoutManager()} hands it out.
 */
public interface Layout {
}
