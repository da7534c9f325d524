/**
 * Callback that receives Widget instances one at a time through accept.
 */
public interface Visitor {
    public void accept(Widget w);
}
