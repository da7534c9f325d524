/*
 * Builds the on-screen widgets for one layout record. It reads position, size, kind, string
 * elements, flag bytes and a key/value parameter table from a DataRecord, then creates a main
 * component, an optional caption label and an optional image cell. Flags are tested by binary
 * search of the sorted flag bytes against enum constants that the record itself resolves, so the
 * bytes must be sorted before any test. The static initializer registers a set of named handlers
 * with HandlerRegistry when the class loads, and dispatchEvent later looks them up by name. The
 * store table passed in is shared across calls, so checkboxes from several records can join one
 * toggle group.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class ComponentBuilder {
	
	static {
		// Runs once when the class loads, so the handlers are already registered by the time
		// dispatchEvent looks one up.
		registerFactories();
	}


	/**
	 * Takes the element name from the record itself and delegates to the full overload.
	 */
	public static Widget[] buildElements(
		DataRecord tree, CachedImage img, int col, int defaultFontSize,
		int spacing, SceneView scene, int childStartX, Hashtable store) {
		String elementName = tree.getString(StringTable.get(2018));
		return buildElements(elementName, tree, img, col, defaultFontSize, spacing, scene, childStartX, store);
	}
	
	/**
	 * Returns a three-slot array of main, label and image cell, in that order; the label and the
	 * image cell may be null, so callers must allow for null slots.
	 */
	public static Widget[] buildElements(
		String name, DataRecord tree, CachedImage img, int col, int defaultFontSize,
		int spacing, SceneView scene, int childStartX, Hashtable store) {
		
		// The check runs before the layout helper is called, so a record without the required key
		// is rejected before anything is kept.
		if (!(tree.has(StringTable.get(24111)))) throw new RuntimeException(StringTable.get(24123));
		// Hands every build argument to the scene's layout helper before any parsing; if a later
		// step throws, this call has already taken effect.
		LayoutUtil.forView(scene).keep(name, tree, img, col, defaultFontSize, spacing, childStartX, store);
		Point pos = readPoint(tree.getRecord(StringTable.get(24144)));
		Dimension size = readDimension(tree.getRecord(StringTable.get(24153)));
		byte type = tree.getEnumValue(StringTable.get(22956));
		String[] elements = toStringArray(tree.getVector(StringTable.get(24163)));
		// Sorting is required because every flag test below uses Arrays.binarySearch, which gives
		// undefined results on an unsorted array.
		byte[] elementData = toSortedBytes(tree.getVector(StringTable.get(22802)));
		Hashtable params = parseMap(tree.getRecord(StringTable.get(22770)));
		String labelText = tree.getString(StringTable.get(24171));
		int labelType = tree.getRecord(StringTable.get(24177)).getByte(StringTable.get(1868));
		// Defaults to 2 pixels; the value is trimmed before parsing, but non-numeric text throws
		// NumberFormatException.
		int labelSpacing = params.containsKey(StringTable.get(24192)) ?
			Integer.parseInt(params.get(StringTable.get(24192)).toString().trim()) : 2;
		Widget imageCell = null;
		// A non-negative index means the image flag is present among the sorted flag bytes.
		int imgIndex = Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24213)).byteValue());
		boolean hasImg = imgIndex >= 0;
		// An image cell is made only when an image is supplied and the flag is set; the optional
		// parameter then moves childStartX relative to pos.x, so " 8 " with pos.x 40 gives 48.
		if (img != null && hasImg) {
			// Depth pos.y - 1 is one below the depth that createComponent gives the main widget.
			imageCell = new ImageCell(pos.y - 1, img, null, null, null);
			Object o = params.get(StringTable.get(24229));
			if (o != null)
				childStartX = Integer.parseInt(o.toString().trim()) + pos.x;
		}
		
		// The label is built before the component; col is passed only when an image cell exists,
		// and a col of 0 makes createLabel fall back to pos.x-based positions.
		WrappedLabel label = createLabel(tree, childStartX, pos, size, elementData, labelText, (short)labelType, 
				imageCell != null ? col : 0, params, labelSpacing);
		Widget main = createComponent(
			name, pos, size, type, elements, elementData, params,
			tree, defaultFontSize, spacing, scene, store);

		if (imageCell != null) { 
			int imageCellY;
			// The image cell is stacked next to the label: above it, below the component, or
			// vertically centred on the component. For example, pos.y=100, image height 20, label
			// height 12 and spacing 2 give 100+10-12-2 = 96; without a label its height counts as 0.
			if (Arrays.binarySearch(
				elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24042)).byteValue()) > -1) {
				imageCellY = pos.y + imageCell.getHeight() / 2 - (label == null ? 0 : label.getHeight()) - labelSpacing;
			} else if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24078)).byteValue()) > -1) {
				imageCellY = pos.y + imageCell.getHeight() / 2 + size.height + labelSpacing;
			} else { // assume left
				// Centres the image vertically on the component: a height of 30 and an image
				// height of 20 give pos.y + 5.
				imageCellY = pos.y + (size.height - imageCell.getHeight()) / 2;
			}
			// setLocation takes a centre point, so centerOf converts the top-left corner and size
			// into one.
			imageCell.setLocation(centerOf(childStartX, imageCellY, imageCell.getWidth(), imageCell.getHeight()));
		}
		return new Widget[] { main, label, imageCell };
	}
	
	/**
	 * Returns null when there is no label text; otherwise places the label above, right of, below
	 * or left of the component, and the first flag that matches wins.
	 */
	private static WrappedLabel createLabel(DataRecord tree, int childStartX, Point pos, Dimension size, byte[] elementData,
			String labelText, short labelType, int col, Hashtable params, int labelSpacing) {
		if (labelText == null) return null;
		Color color = Color.black;
		if (params.containsKey(StringTable.get(24033))) {
			// The colour is parsed as bare base-16 digits, so "ff0000" gives red, while a leading
			// '#' would throw NumberFormatException.
			int hex = Integer.parseInt(params.get(StringTable.get(24033)).toString(), 16);
			color = new Color(hex);
		}
		// Depth pos.y - 2 puts the label one below the image cell and two below the main widget.
		WrappedLabel label = new WrappedLabel(pos.y - 2, labelText, labelType,
				parseFlags(tree, elementData), color);
		Location labelPos;
		// Above: the label's bottom sits labelSpacing above pos.y. With pos.y 100, label height 12
		// and spacing 2, the top is 86 and the centre is 92.
		if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24042)).byteValue()) > -1) {
			if (col > 0) {			
				labelPos = centerOf(childStartX + col, pos.y - label.getHeight() - labelSpacing, 
					label.getWidth(), label.getHeight());
			} else {
				// col is 0 in this branch, so the label starts at pos.x.
				labelPos = centerOf(pos.x + col, pos.y - label.getHeight() - labelSpacing, 
					label.getWidth(), label.getHeight());
			}
		} else if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24059)).byteValue()) > -1) {
			// Right: the label starts at the component's right edge and is vertically centred on
			// it.
			labelPos = centerOf(pos.x + size.width, pos.y + (size.height - label.getHeight()) / 2, 
				label.getWidth(), label.getHeight());
		} else if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(24078)).byteValue()) > -1) {
			if (col > 0) {			
				// Below: the label's top sits labelSpacing under the component's bottom edge.
				labelPos = centerOf(childStartX + col, pos.y + size.height + labelSpacing, 
					label.getWidth(), label.getHeight());
			} else {
				labelPos = centerOf(pos.x + col, pos.y + size.height + labelSpacing, 
					label.getWidth(), label.getHeight());
			}
		} else { // assume left
			// Left always starts at childStartX + col, whether or not an image cell exists.
			labelPos = centerOf(childStartX + col, pos.y + (size.height - label.getHeight()) / 2, 
				label.getWidth(), label.getHeight());
		}
		Object labelOffset = params.get(StringTable.get(24098));
		// The offset replaces only x, putting the label's left edge o pixels from pos.x: pos.x 40,
		// o 5 and width 30 give a centre of 60.
		if (labelOffset != null) {
			int o = Integer.parseInt(labelOffset.toString().trim());
			labelPos.x = pos.x + o + label.getWidth() / 2;
		}
		label.setLocation(labelPos);
		return label;
	}

	public static Location centerOf(Point pos, Dimension size) {
		return centerOf(pos.x, pos.y, size.width, size.height);
	}
	/**
	 * Integer division truncates, so a width of 5 moves the centre by 2.
	 */
	public static Location centerOf(int x, int y, int width, int height) {
		return new Location(x + width / 2, y + height / 2);
	}

	/**
	 * Builds a bit mask from two flag constants, 1 and 2, for the label. Duplicate bytes are
	 * harmless because the bits are ORed.
	 */
	private static int parseFlags(DataRecord tree, byte[] elementData) {
		int f = 0;
		for (int i = 0; i < elementData.length; i++) {
			if (elementData[i] == tree.enumConstant(StringTable.get(22802), StringTable.get(24011)).byteValue()) {
				f |= 1;
			} else if (elementData[i] == tree.enumConstant(StringTable.get(22802), StringTable.get(24021)).byteValue()) {
				f |= 2;
			}
		}
		return f;
	}

	/**
	 * Registers seven handlers under fixed names; dispatchEvent later casts whatever it finds to
	 * NameChangeListener.
	 */
	private static void registerFactories() {
		HandlerRegistry.register(StringTable.get(23732), new DelayedKeyBinder());
		HandlerRegistry.register(StringTable.get(23759), new SelectionSynchronizer());
		HandlerRegistry.register(StringTable.get(23788), new ClearFieldsHandler());
		HandlerRegistry.register(StringTable.get(23813), new FieldActionHandler());
		HandlerRegistry.register(StringTable.get(23840), new TextEntryKeyHandler());
		HandlerRegistry.register(StringTable.get(23863), new ActionParamsBinder());
		HandlerRegistry.register(StringTable.get(23889), new PatternFilterHandler());
	}
	
	/**
	 * Picks the widget kind by comparing the type byte against each kind constant in turn; an
	 * unmatched type yields a ColorBox. Every branch assigns main, and only the self-sizing
	 * container turns off the final centring.
	 */
	private static Widget createComponent(
			String name,  Point pos, Dimension size, byte type,
			String[] elements, byte[] elementData, Hashtable params,
			DataRecord tree, int defaultFontSize, int spacing, SceneView scene, Hashtable store) {

		ResourceLoader resources = scene.getStage();
		Widget main = null;
		int		depth = pos.y,
			width = size.width,
			height = size.height;
		
		// A font-size parameter overrides defaultFontSize; its value is trimmed before parsing.
		int textSize = params.containsKey(StringTable.get(22793)) ? 
			Integer.parseInt(params.get(StringTable.get(22793)).toString().trim()) : 
				defaultFontSize;

		boolean doCenter = true;
		// square is true when this flag is absent from the sorted bytes.
		boolean square = Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22819)).byteValue()) < 0;
		boolean circle = Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22848)).byteValue()) >= 0;
		boolean letterCase = Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22857)).byteValue()) >= 0;
		boolean sticky = Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22875)).byteValue()) >= 0;
		
		// The background defaults to RGB 253,255,215 when no hex parameter is given.
		Color bg = params.containsKey(StringTable.get(22898)) 
			? new Color(Integer.parseInt(params.get(StringTable.get(22898)).toString(), 16))
			: new Color(253, 255, 215);
		Color fg = params.containsKey(StringTable.get(22906)) 
			? new Color(Integer.parseInt(params.get(StringTable.get(22906)).toString(), 16))
			: null;
		Color accentColor = params.containsKey(StringTable.get(22914)) 
			? new Color(Integer.parseInt(params.get(StringTable.get(22914)).toString(), 16))
			: null;
		// Unlike the font size, this value is not trimmed, so surrounding spaces would throw
		// NumberFormatException.
		Integer styleIndex = params.containsKey(StringTable.get(22922))
			? new Integer(Integer.parseInt(params.get(StringTable.get(22922)).toString()))
			: null;
		// leftAlignment becomes true from any of three sources: a flag, the mere presence of a
		// parameter key whatever its value, or the flag also read as sticky. hasFlag returns false
		// if the constant lookup throws.
		boolean leftAlignment = hasFlag(elementData, tree, StringTable.get(22802), StringTable.get(22933), false);
		if (!leftAlignment) {
			leftAlignment = params.containsKey(StringTable.get(22933));
		}
		if (!leftAlignment) {
			leftAlignment = hasFlag(elementData, tree, StringTable.get(22802), StringTable.get(22875), false);
		}
		boolean multiPrice = (Arrays.binarySearch(
			elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22946)).byteValue())) > -1;
		
		
		if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(22973)).byteValue()) { // text field
			// A null or blank name is replaced by a prefix plus the current time in milliseconds,
			// so the lookup by name below has a key to find.
			if (name == null || DefaultImages.isBlank(name.trim())) {
				name = new StringBuffer(StringTable.get(22983)).
					append(System.currentTimeMillis()).toString();
			}
			boolean mask = 
				(Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(22987)).byteValue())) > -1;
			boolean ml = 
				(Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(23001)).byteValue())) > -1;
			boolean rdonly = 
				(Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(23010)).byteValue())) > -1;
			// The scene creates and registers the field; the wrapper used as main is fetched back
			// by the same name and cast to ComponentWrapper.
			TextComponent2 field = scene.addTextFieldFull(depth, name, 
				(elements.length > 0 && elements[0] != null) ? elements[0] : "", textSize,
					size.width, size.height, new Location(pos.x, pos.y), false, ml, rdonly, true);
			if (mask) {
				field.setMaskChar('*');
			}
			if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(23021)).byteValue()) > -1) {
				field.setAlignmentX(Component.RIGHT_ALIGNMENT);
			} else if (Arrays.binarySearch(elementData, tree.enumConstant(StringTable.get(22802), StringTable.get(23036)).byteValue()) > -1) {				
				field.setAlignmentX(Component.LEFT_ALIGNMENT);
			}
			// graphics
			field.setForeground(Color.black);
			// Black is set first, so a foreground parameter overrides it.
			if (fg != null) field.setForeground(fg);
			if (params.containsKey(StringTable.get(23050)))
				field.setPattern(params.get(StringTable.get(23050)).toString());				
			main = scene.getElement(name);
			ComponentWrapper w = (ComponentWrapper)main;
			w.setFocusedState(true);
			// Both branches use the same first and third colours; only the background differs, and
			// it is null when square is false.
			if (square) {
				w.setColors(Color.white, bg, new Color(133, 150, 174));
			} else {
				w.setColors(Color.white, null, new Color(133, 150, 174));
			}
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23057)).byteValue()) { // container
			CaretTextField2 ce = new CaretTextField2(depth, resources, scene, name, 
				width, height);
			ce.getStyle().fontSize = textSize;
			if (elements.length > 0 && elements[0] != null) ce.setText(elements[0]);
			if (fg != null) ce.setTextColor(fg);
			if (styleIndex != null) ce.setStyleIndex(styleIndex.intValue());
			
			if (accentColor != null) { 
				ce.setAccentColor(accentColor);
			} else {
				ce.setAccentColor(Color.red);		
			}
			if (letterCase) 
				ce.setLetterCase(true); 
			if (height == -1) { // container will manage its own dimensions
				doCenter = false;
				// The location is set before autoLayout, and doCenter is cleared so the common
				// centring at the end does not move the container again.
				ce.setLocation(centerOf(pos, size));
				ce.autoLayout();
				ce.setAutoSize(true);
			}
			main = ce;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23067)).byteValue()) { // TextArea
			TextAreaScrollPane scroll = new TextAreaScrollPane("", scene);
			// The scroll pane is hosted inside a wrapper, and the wrapper is what gets positioned
			// and returned.
			ComponentWrapper wrapper = new ComponentWrapper(depth, scene, name, width, height, scroll);
			if (elements.length > 0 && elements[0] != null) scroll.setText(elements[0]);
			scroll.setForeground(Color.black);
			scroll.setFont(FontFactory2.getFont(false, false, textSize));
			if (fg != null)
				scroll.setForeground(fg);
			main = wrapper;				
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23076)).byteValue()) { // Image
			// When the first element is missing, a fixed resource key is loaded instead.
			CachedImage img = 
				(elements.length > 0 && elements[0] != null) ? 
					resources.loadImage(elements[0]) : 
						resources.loadImage(StringTable.get(993));
			main = new ImageCell(depth, img, null, null, null);
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23082)).byteValue()) { // checkbox
			CheckBox cb = new CheckBox((DefaultImages)resources, "", 
				Color.white, Color.black, Color.black, Color.black);
			cb.showFocus = false;
			cb.setBackgroundColors(null, null);
			cb.setBorderVisible(false);
			ComponentWrapper wrapper = new ComponentWrapper(depth, scene, name, width, 
					height, cb);
			cb.init();
			// The box starts selected only when the first element equals a fixed string.
			boolean selected = (elements.length > 0 && elements[0].equals(StringTable.get(8639)));
			String ci = (String)params.get(StringTable.get(23091));
			String rKey, lKey;
			// Without an image-prefix parameter fixed image keys are used; with one, the keys and
			// image names are built by appending fixed suffixes to the prefix.
			if (ci == null) {
				rKey = StringTable.get(23101);
				lKey = StringTable.get(23131);
			} else {
				rKey = new StringBuffer(String.valueOf(ci)).append(StringTable.get(23124)).toString();
				lKey = new StringBuffer(String.valueOf(ci)).append(StringTable.get(23154)).toString();
			}			
			if (ci != null) {
				cb.putImage(rKey, new StringBuffer(String.valueOf(ci)).append(StringTable.get(23161)).toString());
				cb.putImage(lKey, new StringBuffer(String.valueOf(ci)).append(StringTable.get(23174)).toString());
			}
			ToggleItem item;
			item = new ToggleItem(cb, rKey, lKey, StringTable.get(8639), StringTable.get(6129), selected);
			// store maps group names to ToggleGroup objects: the first checkbox with a name
			// creates the group, and later ones, also from later calls that share store, join it.
			String g = params.containsKey(StringTable.get(23187)) ? params.get(StringTable.get(23187)).toString() : null;
			if (g != null) {
				if (!store.containsKey(g))
					store.put(g, new ToggleGroup());
				((ToggleGroup)store.get(g)).add(item);
			}
			cb.setToggle(true);
			// A click on the checkbox activates the wrapper that hosts it.
			cb.addActionListener(new ActionForwarder(wrapper));
			cb.setScene(scene);
			main = wrapper;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23195)).byteValue()) { // combo box
			// The first element must be an integer skin. In multi mode the rest are read as (url,
			// label) pairs: with 7 elements, 3 pairs come from indexes 1–6, and with 6 elements
			// index 5 is dropped by integer division.
			int fillSkin = Integer.parseInt(elements[0].trim());
			int iStart = 1;
			String[] url = null;
			String[] lbl = null;
			if (multiPrice) {
				url = new String[(elements.length - iStart) / 2];
				lbl = new String[url.length];
				for (int i = 0; i < lbl.length; i++) {
					String u = elements[(i << 1) + 1];
					// A missing, empty or fixed-placeholder url is stored as null.
					url[i] = (u != null && u.length() >= 1 && !StringTable.get(993).equals(u)) 
						? u : null;
					lbl[i] = elements[(i << 1) + 2];
				}
			} else {
				url = null;
				lbl = new String[elements.length - iStart];
				for (int i = 1; i < elements.length; i++) {
					lbl[i - 1] = elements[i];
				}
			}
			DropDownList combo = new DropDownList(name, depth, fillSkin, lbl, url,
					resources);
			combo.setWidth(width);
			combo.setHeight(height);
			combo.setFontSize(textSize);
			combo.setLeftAligned(leftAlignment);
			combo.setSelectedBackground(bg);
			main = combo;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23210)).byteValue()) { // auto-complete
			// Layout of the elements: index 0 is the url, index 1 the skin, and the remainder
			// become the word list.
			String url = elements[0] == null ? "" : elements[0];
			String skin = elements.length > 1 ? elements[1] : null;
			// The remainder is copied into a fresh array so that setItems receives only the words.
			String[] words = elements.length > 2 ? new String[elements.length - 2] : new String[0];
			for (int i = 2; i < elements.length; i++) {
				words[i - 2] = elements[i];
			}
			AutoCompleteField aci = new AutoCompleteField(depth, name, scene);
			aci.setSkin(skin);
			aci.setUrl(url);
			aci.setItems(words);
			aci.setSearchEnabled(false);
			aci.setFontSize(textSize);
			aci.setWidth(width);
			aci.setHeight(height);
			if (square) {
				aci.setSelectedColor(bg);
				aci.useFocusColor();
			}
			if (fg != null) {
				aci.setTextColor(fg);
			}
			main = aci;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23224)).byteValue()) { // tokens
			String title = (elements.length > 0 && elements[0] != null) ? elements[0] : ""; 
			TokenField tf = new TokenField(depth, name, scene, resources);
			tf.setPlaceholder(title);
			// The elements after the title are consumed as (key, value) pairs, two at a time; a last
			// key without a value is skipped.
			for (int i = 1; elements.length > i + 1; i+=2) {
				tf.addItem(elements[i], elements[i+1]);
			}
			if (square) {
				tf.setFocusColor(bg);
			}
			if (fg != null)
				tf.setTextColor(fg);
			Object poolId = params.get(StringTable.get(23242));
			if (poolId != null) tf.setPoolId(poolId.toString());
			if (params.containsKey(StringTable.get(23050)))
				tf.getEditor()
					.setPattern(params.get(StringTable.get(23050)).toString());
			// sticky comes from the same flag byte that can also turn on leftAlignment above.
			tf.setSticky(sticky);
			tf.setFontSize(textSize);
			tf.setWidth(width);
			tf.setHeight(height);
			main = tf;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23253)).byteValue()) {
			// An empty label at depth 0; its position is still set by the final centring.
			main = new WrappedLabel(0, "", 1, 0);
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23259)).byteValue()) {
			// The title is required; the icon, the prefix and the alternate prefix are optional,
			// and the alternate prefix is read only when a prefix is present.
			String title = elements[0];
			String iconUrl = elements.length > 1 ? elements[1] : null;
			String imagePrefix = elements.length > 2 ? elements[2] : null;
			String altImagePrefix = (imagePrefix != null && elements.length > 3) ? elements[3] : null;
			FramedLabel fl = new FramedLabel(depth, name, 
					(imagePrefix == null ? StringTable.get(23266) : imagePrefix),
					(altImagePrefix == null ? StringTable.get(23279) : altImagePrefix),  
					height, 2, title, textSize, Color.white, Color.black, iconUrl);
			fl.setWidth(width);
			fl.setHeight(height);
			if (fg != null)
				fl.setTextColor(fg);
			if (styleIndex != null)
				fl.setStyleIndex(styleIndex.intValue());
			main = fl;
		} else if (type == tree.enumConstant(StringTable.get(22956), StringTable.get(23298)).byteValue()) { // edit
			String key = elements[0];
			String value = elements[1];
			// Two hex digits give the opacity: "80" is 128 and becomes about 0.502.
			float alpha = Integer.parseInt(elements[2], 16) / 255f;
			EditableText et = new EditableText(depth, name, key, value, alpha, resources, 4);
			et.setWidth(width);
			et.setHeight(height);
			// The editor is disabled when the circle flag is set.
			et.setEnabledState(circle == false);
			if (params.containsKey(StringTable.get(23305))) {
				et.setInputMode(Integer.parseInt(params.get(StringTable.get(23305)).toString().trim()));
			} else {
				// Input mode 134 is used when no parameter supplies one.
				et.setInputMode(134);
			}
			if (fg != null)
				et.setTextColor(fg);
			main = et;
		} else {
			// The random colour falls in 0 to 0xFFFFFE.
			main = new ColorBox(depth, name, new Color((int)(Math.random() * (256 * 256 * 256 - 1))), 
				size.width, size.height);
		}
		
		// Widgets are placed by their centre, as with the label and the image cell.
		if (doCenter) {
			main.setLocation(centerOf(pos, size));
		}
		return main;
	}

	
	/**
	 * Unlike the direct binarySearch tests elsewhere, a failure to resolve the enum constant
	 * returns defaul instead of propagating.
	 */
	private static boolean hasFlag(byte[] elementData, DataRecord tree, String flagKey, String flagVal, boolean defaul) {
		try {
			return Arrays.binarySearch(elementData, 
					tree.enumConstant(flagKey, flagVal).byteValue()) >= 0;
		} catch (Exception ex) {
			return defaul;
		}
	}
	
	/**
	 * Forwards checkbox actions to the hosting widget.
	 */
	private static class ActionForwarder implements ActionListener {
		final Widget buddy;		
		private ActionForwarder(Widget buddy) {
			this.buddy = buddy;
		}
		public void actionPerformed(ActionEvent e) {
			if (buddy != null) buddy.activate(); 
		}		
	}

	/**
	 * Looks up the handler by name and calls it; any RuntimeException, including a failed cast, is
	 * printed and swallowed, so the caller always returns normally.
	 */
	public static void dispatchEvent(Widget widget, String handlerName, String params) {
		try {
			((NameChangeListener)HandlerRegistry.lookup(handlerName)).onNameChange(widget, params);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}
	
	private static final byte[] EMPTY_BYTES = new byte[0];
	/**
	 * Returns the shared empty array for null or empty input; each value is narrowed to a byte and
	 * the array is sorted for binary search.
	 */
	private static byte[] toSortedBytes(Vector elem) {
		if (elem == null || elem.size() == 0) return EMPTY_BYTES;
		byte[] b = new byte[elem.size()];
		for (int i = 0; i < elem.size(); i++) {
			b[i] = ((Number)elem.elementAt(i)).byteValue();
		}
		Arrays.sort(b);
		return b;
	}
	
	/**
	 * Returns an empty table when the inner vector is absent; a repeated key keeps the value from
	 * its last entry.
	 */
	public static Hashtable parseMap(DataRecord dr) {
		Hashtable result = new Hashtable();
		Vector elements = dr.getRecord(StringTable.get(14785)).getVector(StringTable.get(14796));
		if (elements == null) return result;
		for (int i = 0; i < elements.size(); i++) {
			DataRecord choice = (DataRecord)elements.elementAt(i);
			result.put(choice.getString(StringTable.get(14813)), 
				choice.getString(StringTable.get(1697)));
		}
		return result;
	}
	
	private static final String[] EMPTY_NAMES = new String[0];
	private static String[] toStringArray(Vector elem) {
		if (elem == null || elem.size() == 0) return EMPTY_NAMES;
		// String.valueOf turns a null entry into the text "null", so the array itself holds no
		// null references.
		String[] s = new String[elem.size()];
		for (int i = 0; i < elem.size(); i++) {
			s[i] = String.valueOf(elem.elementAt(i));
		}
		return s;
	}

	private static Dimension readDimension(DataRecord dr) {
		// Short values are widened to int by the Dimension constructor.
		short width = dr.getShort(StringTable.get(22787));
		short height = dr.getShort(StringTable.get(22714));
		return new Dimension(width, height);
	}

	private static Point readPoint(DataRecord dr) {
		// Short values are widened to int by the Point constructor.
		short x = dr.getShort(StringTable.get(22777));
		short y = dr.getShort(StringTable.get(22782));
		return new Point(x, y);
	}

	/**
	 * Reads the same parameter sub-record that buildElements reads.
	 */
	public static Hashtable parseAttributes(DataRecord dr) {
		return parseMap(dr.getRecord(StringTable.get(22770)));
	}
	
}
