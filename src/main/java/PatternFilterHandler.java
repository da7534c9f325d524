/*
 * Makes a drop-down list filter check boxes. onNameChange parses its argument into a map of
 * patterns keyed by a fixed prefix plus a list index, then adds a listener to the list. On each
 * selection, every CheckBox with a model wrapped among the elements named by the list's group is
 * checked if its widget name fully matches that pattern, case-insensitively, and unchecked
 * otherwise. An index with no entry leaves all boxes unchanged.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

public class PatternFilterHandler extends FilterParserBase {
	
	/**
	 * Replaced on every onNameChange, and the listeners read it at event time, so all of them use
	 * the newest map.
	 */
	private Map filters = null;

	public void onNameChange(final Widget widget, final String arg) {
		this.filters = FilterParserBase.parseParams(arg);
		
		if( widget instanceof DropDownList ) {
			final DropDownList ddl = (DropDownList)widget;
			ddl.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final String key = StringTable.get(23916) + String.valueOf(ddl.getSelectedIndex());
					if( filters.containsKey(key) ) {
						final Pattern p = Pattern.compile((String) filters.get(key), Pattern.CASE_INSENSITIVE);
						final Vector targets = widget.getSceneView().elementsNamed(widget.getGroup());
						for (Iterator iter = targets.iterator(); iter.hasNext();) {
							final Widget tmp = (Widget) iter.next();
							if( tmp instanceof ComponentWrapper ) {
								final ComponentWrapper cw = (ComponentWrapper)tmp;
								if( cw.getComponent() instanceof CheckBox ) {
									final CheckBox cb = (CheckBox)cw.getComponent();
									if( cb.getModel() != null ) {
										if( p.matcher(cw.getName()).matches() ) {
											// select...
											cb.getModel().setSelected(true);
										} else {
										    cb.getModel().setSelected(false);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

}
