import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A SelectionSynchronizer listens for actions on its framed label and, when the
 * selection of the linked drop-down list differs from the initial one, adds a
 * stack of elements carrying the selected key/value pair unless such a stack
 * already exists.
 */

public class SelectionSynchronizer extends FilterParserBase implements ActionListener {

	private FramedLabel target = null;
	private DropDownList dropList = null;
	private Map params = null;
	private int initialIndex = -1;

	public SelectionSynchronizer() {
		super();
	}

	public void onNameChange(Widget target, String paramStr) {
		if (!(target instanceof FramedLabel)) {
			return;
		}
		this.params = FilterParserBase.parseParams(paramStr);
		this.target = (FramedLabel) target;
		// The list is looked up by the name held under one parameter, and the cast fails if that
		// element is not a DropDownList.
		this.dropList = (DropDownList) target.getSceneView().getElement((String) params.get(StringTable.get(21928)));
		target.getSceneView().addActionListener(this);
		// Without the initial-index parameter the value stays -1, so any valid selection counts as
		// a change.
		this.initialIndex = params.containsKey(StringTable.get(23963)) ? Integer.parseInt(params.get(StringTable
				.get(23963)).toString().trim()) : -1;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == target) {
			//skip, if initial index is same as new index
			if (dropList.getSelectedIndex() == initialIndex) {
				return;
			}

			//get combo-box selections for sources, split and trim; an item without the separator is a
			//key with an empty value.
			String[] selections = dropList.getSelectedItem().split(StringTable.get(533), 2);
			if (selections.length < 2) selections = new String[] { selections[0], "" };
			for (int i = 0; i < selections.length; i++) {
				selections[i] = selections[i].trim();
			}

			LayoutUtil lu = null;
			int gap = 10;
			Hashtable styles = null;
			Hashtable extras = null;
			int baseX = 0;
			int baseY = 0;
			HashSet keys = new HashSet();

			SceneView view = target.getSceneView();
			ResourceLoader loader = view.getStage();
			// destKeys and refKey come from parameters; a missing destination-keys entry throws a
			// NullPointerException here.
			String[] destKeys = params.get(StringTable.get(23943)).toString().split(StringTable.get(509));
			String refKey = (String) params.get(StringTable.get(23956));
			lu = LayoutUtil.forView(view);
			styles = lu.getStyleTable();
			baseX = lu.getBaseX();
			baseY = lu.getBaseY();
			extras = lu.getExtraTable();
			Vector[] sets = LayoutUtil.findGroups(view, destKeys);

			//check which set contains the same key/value pairs as selections
			for (int i = 0; i < sets.length; i++) {
				for (Enumeration enu = sets[i].elements(); enu.hasMoreElements();) {
					Widget w = (Widget) enu.nextElement();
					if (w instanceof EditableText) {
						EditableText text = (EditableText) w;
						if (selections[0].equals(text.getKey()) && selections[1].equals(text.getValue())) {
							return; //the sub-menu has same key/value pairs as this menu, exit
						}
					}
				}
			}

			//the sub-menu is not yet on stage, create it
			Widget anchor = null;

			//get anchor-point, either from sets or from the reference key
			anchor = refKey != null ? view.getElement(refKey) : LayoutUtil.findTopElement(sets);

			LayoutUtil.collectIds(sets, keys);
			// Ids already used by the groups are gathered first, so the new stack gets an id at or
			// above 100000 that none of them uses.
			int id = LayoutUtil.nextFreeId(100000, keys);
			// Room is made before the stack is created, so the new elements do not overlap what is
			// below the anchor.
			view.reflow(anchor, gap + 22, true, false);

			LayoutUtil.createStack(view, loader, lu, destKeys, id, anchor, true, gap, styles, baseX, baseY, extras, lu
					.getSettings());

			int y = 0;
			//now apply sources to this stack
			for (int i = 0; i < destKeys.length; i++) {
				String k = destKeys[i];
				Widget w = view.getElement(k + StringTable.get(8475) + id);
				if (w instanceof EditableText) {
					EditableText txt = (EditableText) w;
					txt.setKey(selections[0]);
					txt.setValue(selections[1]);
					y = txt.getLocation().y;
				}
			}

			// Frames are placed 2 above the text fields only after every field is filled, since
			// they need the final y.
			for (int i = 0; i < destKeys.length; i++) {
				String k = destKeys[i];
				Widget w = view.getElement(k + StringTable.get(8475) + id);
				if (w instanceof FramedLabel) {
					FramedLabel stack = (FramedLabel) w;
					Location l = stack.getLocation();
					stack.setLocation(new Location(l.x, y - 2));
				}
			}
		}
	}
}
