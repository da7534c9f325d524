/**
 * Selects elements of a scene.
 */
public interface ElementFilter {
    public boolean accept(Object o);
}
