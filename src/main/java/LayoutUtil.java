import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Layout of the element stacks a SelectionSynchronizer adds to a view. Per view it keeps the records
 * the elements were built from and the arguments they were built with (ComponentBuilder.buildElements
 * tells it), so that a stack is built again as copies of the elements its keys name; a copy is named
 * key + StringTable.get(8475) + id.
 */
public class LayoutUtil {

    /** Height of a stack row, as in the room a SelectionSynchronizer makes (gap + 22). */
    private static final int ROW = 22;

    /** SceneView -> LayoutUtil */
    private static final Hashtable views = new Hashtable();

    /** element name -> the DataRecord it was built from */
    private final Hashtable styleTable = new Hashtable();
    /** the store of toggle groups the elements were built with */
    private Hashtable extraTable = new Hashtable();
    /** the start x of children beside an image cell */
    private int baseX;
    /** the top of the elements kept, where a stack without an anchor goes */
    private int baseY = Integer.MAX_VALUE;
    /** the other build arguments: image, label column shift, default font size, spacing */
    private Object[] settings;

    /** The layout of that view. */
    public static synchronized LayoutUtil forView(SceneView view) {
        LayoutUtil lu = (LayoutUtil)views.get(view);
        if (lu == null)
            views.put(view, lu = new LayoutUtil());
        return lu;
    }

    /** Notes an element built on the view, with the arguments it was built with. */
    public void keep(String name, DataRecord tree, CachedImage img, int col, int defaultFontSize,
            int spacing, int childStartX, Hashtable store) {
        if (name != null)
            styleTable.put(name, tree);
        extraTable = store;
        baseX = childStartX;
        baseY = Math.min(baseY, topOf(tree));
        settings = new Object[] {img, Integer.valueOf(col), Integer.valueOf(defaultFontSize), Integer.valueOf(spacing)};
    }

    private static int topOf(DataRecord tree) {
        return tree.getRecord(StringTable.get(24144)).getShort(StringTable.get(22782));
    }

    public Hashtable getStyleTable() {
        return styleTable;
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }

    public Hashtable getExtraTable() {
        return extraTable;
    }

    public Object getSettings() {
        return settings;
    }

    /** For each key, the elements named key and its copies (key + separator + id). */
    public static Vector[] findGroups(SceneView view, final String[] keys) {
        Vector all = view.elementsMatching(new ElementFilter() {
            public boolean accept(Object o) {
                return ((Widget)o).getName() != null;
            }
        });
        Vector[] sets = new Vector[keys.length];
        for (int i = 0; i < keys.length; i++) {
            sets[i] = new Vector();
            String prefix = keys[i] + StringTable.get(8475);
            for (int j = 0; j < all.size(); j++) {
                Widget w = (Widget)all.elementAt(j);
                if (w.getName().equals(keys[i]) || w.getName().startsWith(prefix))
                    sets[i].addElement(w);
            }
        }
        return sets;
    }

    /** The highest element of the groups (smallest top), or null when they are empty. */
    public static Widget findTopElement(Vector[] sets) {
        Widget top = null;
        for (int i = 0; i < sets.length; i++)
            for (int j = 0; j < sets[i].size(); j++) {
                Widget w = (Widget)sets[i].elementAt(j);
                if (top == null || topOf(w) < topOf(top))
                    top = w;
            }
        return top;
    }

    private static int topOf(Widget w) {
        return w.getLocation().y - w.getHeight() / 2;
    }

    /** Adds to ids the ids of the copies in the groups (the number after the separator). */
    public static void collectIds(Vector[] sets, Set ids) {
        String sep = StringTable.get(8475);
        for (int i = 0; i < sets.length; i++)
            for (int j = 0; j < sets[i].size(); j++) {
                String name = ((Widget)sets[i].elementAt(j)).getName();
                int k = name.lastIndexOf(sep);
                if (k >= 0 && name.length() > k + sep.length() && isDigits(name.substring(k + sep.length())))
                    ids.add(Integer.valueOf(name.substring(k + sep.length())));
            }
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)))
                return false;
        return s.length() < 10;
    }

    /** The first id from start on that is not in used. */
    public static int nextFreeId(int start, Set used) {
        while (used.contains(Integer.valueOf(start)))
            start++;
        return start;
    }

    /**
     * Builds, for each key, a copy of the element of that name from its record, named key +
     * StringTable.get(8475) + id, in the same group, and adds it to the view. The stack keeps the
     * arrangement of the originals; its top row goes a row and half a gap above the anchor (above)
     * or half a gap below it, or at baseY without an anchor.
     */
    public static void createStack(SceneView view, ResourceLoader loader, LayoutUtil lu, String[] keys,
            int id, Widget anchor, boolean above, int gap, Hashtable styles, int baseX, int baseY,
            Hashtable extras, Object settings) {
        Object[] s = (Object[])settings;
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < keys.length; i++)
            if (styles.get(keys[i]) != null)
                top = Math.min(top, topOf((DataRecord)styles.get(keys[i])));
        int newTop = anchor == null ? baseY
                : above ? topOf(anchor) - ROW - gap / 2 : topOf(anchor) + anchor.getHeight() + gap / 2;
        for (int i = 0; i < keys.length; i++) {
            DataRecord rec = (DataRecord)styles.get(keys[i]);
            if (rec == null)
                continue;
            Widget original = view.getElement(keys[i]);
            Widget[] ws = ComponentBuilder.buildElements(keys[i] + StringTable.get(8475) + id, rec,
                    (CachedImage)s[0], ((Integer)s[1]).intValue(), ((Integer)s[2]).intValue(),
                    ((Integer)s[3]).intValue(), view, baseX, extras);
            for (int j = 0; j < ws.length; j++) {
                if (ws[j] == null)
                    continue;
                Location l = ws[j].getLocation();
                ws[j].setLocation(new Location(l.x, l.y + newTop - top));
                if (original != null)
                    ws[j].setGroup(original.getGroup());
                // text fields are put on the scene when they are made
                if (ws[j].getName() == null || view.getElement(ws[j].getName()) != ws[j])
                    view.addTop(ws[j]);
            }
        }
    }
}
