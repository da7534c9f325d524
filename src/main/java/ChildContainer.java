import java.util.Set;

/**
 * Something that adds the images and resources it needs to a set.
 */
public interface ChildContainer {
    public void gatherChildren(Set s);
}
