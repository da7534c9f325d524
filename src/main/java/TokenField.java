/*
 * A text field that collects distinct tokens and shows them under the editor as icon tiles or
 * rounded text chips. The user can reorder tokens by dragging, and can remove one through a popup
 * close box; changes go out as DataRecord messages. Each item is an Object[] of {key, label, hit
 * rectangle}. render and paintItems fill in the rectangles that handleMouse later hit-tests, so
 * items can only be found by the mouse after they have been painted once. The four index fields
 * link painting, mouse handling and the popup. paintItems also measures content height and fires a
 * property change when the field must grow.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a TextFieldWidget as its component. ChangeSource exposes changeSupport, so listeners can
 * follow the height property that paintItems fires.
 */
public class TokenField extends ComponentWrapper implements ChangeSource {
   /**
    * 500 milliseconds expressed in nanoseconds, that is 500,000,000.
    */
   public static final long HIDE_DELAY_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
   private final TextComponent2 editor;
   private int fontSize;
   private final Color backgroundColor;
   private final Color invalidColor;
   private Color focusColor;
   private final Color borderColor;
   private final Color placeholderColor;
   private final Color hintColor;
   private String placeholder;
   private final Color tileColor;
   private final Color chipColor;
   private final Color highlightColor;
   private final int padding;
   private final int maxRows;
   private final int radius;
   private final Color textColor;
   private final Color separatorColor;
   /**
    * Item under the pointer, or -1. Set by handleMouse and used by paintItems to choose the
    * highlight colour.
    */
   private int hoverIndex = -1;
   /**
    * Item on which the current press started, or -1. endDrag uses it to put an unfinished drag
    * back in place.
    */
   private int pressIndex = -1;
   /**
    * Current position of the item being dragged, or -1. It follows the item as handleMouse moves
    * it through the Vector.
    */
   private int dragIndex = -1;
   /**
    * Item shown in the popup, or -1. render clears it whenever this field loses focus, which makes
    * the popup collapse.
    */
   private int selectedIndex = -1;
   /**
    * Last pointer position in local coordinates. paintDraggedItem draws the floating chip there.
    */
   private Point2D mousePoint = null;
   /**
    * Elements are Object[3] of {key, label, bounds}. bounds is null until the item is painted, and
    * it is set back to null for items cut off when autoResize is off.
    */
   private final Vector items;
   private final ResourceLoader app;
   /**
    * Outer width, set by setWidth. The editor is kept 5 px narrower.
    */
   private int width;
   /**
    * Height given by setHeight. extraHeight is the measured content height beyond it.
    */
   private int baseHeight;
   private int extraHeight = 0;
   private Font font;
   /**
    * Editor height applied by setHeight.
    */
   private final int fixedHeight;
   private boolean autoResize = true;
   private final SuggestionPopup popup;
   private String iconName;
   /**
    * Minimum tile cell width. The popup also uses it for its frame and text width.
    */
   private int minItemWidth;
   private int minItemHeight;
   private TextEntryKeyHandler keyHandler;
   private SearchableList suggestionList;
   private PropertyChangeSupport changeSupport;
   private boolean fullWidth;
   private Cursor cursor;
   private boolean invalid;
   private String poolId;
   private boolean sticky;
   Widget editorPanel;

   public TokenField(int depth, String name, SceneView scene, ResourceLoader app) {
      super(depth, scene, name, depth, depth, new TextFieldWidget("", scene));
      this.fontSize = 12;
      this.iconName = StringTable.get(993);
      this.minItemWidth = 62;
      this.minItemHeight = 62;
      this.keyHandler = null;
      this.changeSupport = new PropertyChangeSupport(this);
      this.fullWidth = false;
      this.invalid = false;
      // The panel reports twice the editor height minus its content height. For example, editor 17
      // and content 10 give 24.
      this.editorPanel = new ItemPanel(0, this) {
         public int getHeight() {
            return (TokenField.this.getEditor().getHeight() << 1) - super.content.getHeight();
         }
      };
      this.app = app;
      // The same TextFieldWidget passed to the super constructor, cast to its editing type.
      this.editor = (TextComponent2)this.getComponent();
      this.font = FontFactory2.getFont(false, false, this.fontSize);
      this.editor.setFont(this.font);
      // Listens for keys only to clear the invalid flag that handleUpdate sets.
      this.editor.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent event) {
            // Every key event clears the invalid flag, but only while this field has focus.
            if (TokenField.this.getSceneView().isFocused(TokenField.this)) {
               TokenField.this.invalid = false;
            }

         }

         public void keyReleased(KeyEvent event) {
            if (TokenField.this.getSceneView().isFocused(TokenField.this)) {
               TokenField.this.invalid = false;
            }

         }

         public void keyTyped(KeyEvent event) {
            if (TokenField.this.getSceneView().isFocused(TokenField.this)) {
               TokenField.this.invalid = false;
            }

         }
      });
      this.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      this.editor.setForeground(Color.black);
      this.editor.setBackground(Color.black);
      // Must run after app is assigned, because the key handler is built with it.
      this.setupKeyHandling();
      this.backgroundColor = Color.white;
      // Focus shows no tint until setFocusColor changes this.
      this.focusColor = this.backgroundColor;
      this.invalidColor = Color.red;
      this.borderColor = new Color(133, 150, 174);
      this.hintColor = new Color(174, 174, 174);
      this.placeholderColor = this.hintColor;
      this.padding = 3;
      this.maxRows = 3;
      this.tileColor = new Color(164, 164, 255);
      this.chipColor = new Color(218, 218, 255);
      this.highlightColor = new Color(175, 175, 255);
      this.radius = 12;
      this.textColor = Color.black;
      this.separatorColor = new Color(203, 210, 221);
      this.fixedHeight = 17;
      this.items = new Vector();
      // The popup sits one depth above this field and is added at the top of the scene, so it
      // draws over the other widgets.
      this.popup = new TokenField.SuggestionPopup(depth, this);
      scene.addTop(this.popup);
   }

   /**
    * Creates the list only once. Picking a suggestion copies its action command into the editor,
    * and a null command is ignored.
    */
   public void createSuggestionList() {
      if (this.suggestionList == null) {
         this.suggestionList = new SearchableList(this.editorPanel, new String[0], new String[0], new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               String command = event.getActionCommand();
               if (command != null) {
                  TokenField.this.editor.setText(command);
               }

            }
         });
      }

   }

   /**
    * When detaching from a scene, the key handler is unsubscribed from the old scene's stage. This
    * must happen before super.setScene replaces the scene that getSceneView returns.
    */
   public void setScene(SceneView scene) {
      if (scene == null && this.getSceneView() != null && this.keyHandler != null) {
         this.keyHandler.unsubscribe(this.getSceneView().getStage(), this.keyHandler);
      }

      super.setScene(scene);
   }

   /**
    * Builds the handler at most once, over the suggestion list, and both attaches it to the editor
    * and subscribes it with the app.
    */
   private final void setupKeyHandling() {
      this.createSuggestionList();
      if (this.keyHandler != null) {
         return;
      }
      TextEntryKeyHandler handler = new TextEntryKeyHandler(this.suggestionList, this.app, this, 50);
      this.editor.addKeyListener(handler);
      this.keyHandler = handler;
      handler.subscribe(this.app, this.keyHandler);
   }

   /**
    * Replaces all items. Each record's string value serves as both key and label, and addItem
    * drops case-insensitive duplicates.
    */
   public void setItems(Vector records) {
      this.clearItems();
      Iterator iterator = records.iterator();

      while(iterator.hasNext()) {
         DataRecord record = (DataRecord)iterator.next();
         String value = record.getString(StringTable.get(1697));
         this.addItem(value, value);
      }

   }

   /**
    * A null key is ignored. A key matching an existing one case-insensitively is also ignored:
    * "Red" after "red" adds nothing, though the index fields are still reset. New items start with
    * no bounds until the next paint.
    */
   public void addItem(String key, String label) {
      if (key != null) {
         this.selectedIndex = -1;
         this.hoverIndex = -1;
         this.dragIndex = -1;

         for(int index = 0; index < this.items.size(); ++index) {
            if (key.equalsIgnoreCase((String)((Object[])this.items.elementAt(index))[0])) {
               return;
            }
         }

         this.items.addElement(new Object[]{key, label, null});
      }

   }

   public void clearItems() {
      this.items.clear();
      this.selectedIndex = -1;
      this.hoverIndex = -1;
      this.dragIndex = -1;
   }

   /**
    * Matches case-sensitively, unlike addItem, and removes every match. Stepping index back after
    * a removal keeps the shifted next element from being skipped. With [a, a, b], removing a drops
    * both copies.
    */
   public void removeItem(String key) {
      if (key != null) {
         for(int index = 0; index < this.items.size(); ++index) {
            if (key.equals(((Object[])this.items.elementAt(index))[0])) {
               this.selectedIndex = -1;
               this.hoverIndex = -1;
               this.dragIndex = -1;
               this.items.removeElementAt(index);
               --index;
            }
         }

      }
   }

   /**
    * Builds the image path from a string-table prefix followed by the current icon name, and loads
    * it through the app.
    */
   public CachedImage loadIcon(String key) {
      StringBuffer path = (new StringBuffer(StringTable.get(370))).append(this.getIconName());
      return this.app.loadImage(path.toString());
   }

   public void setPlaceholder(String text) {
      this.placeholder = text;
   }

   public String getPlaceholder() {
      return this.placeholder;
   }

   /**
    * Paints in order: background, the editor strip, a separator under it, the border, the items,
    * then the editor itself. The placeholder is drawn over an empty editor. The dragged chip comes
    * last so it appears above everything else.
    */
   protected void render(PaintContext context) {
      if (!this.getSceneView().isFocused(this)) {
         this.selectedIndex = -1;
      }

      Graphics2D g = context.getGraphics();
      if (this.cursor != null) {
         context.setCursor(this.cursor);
      }

      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      // The editor strip is tinted with invalidColor while invalid is set, which handleUpdate sets
      // after putting a removed value back into an empty editor; any key event clears it.
      if (this.invalid) {
         g.setColor(this.invalidColor);
      } else if (this.getSceneView() != null && this.getSceneView().isFocused(this)) {
         g.setColor(this.focusColor);
      }

      g.fillRect(0, 0, this.getWidth(), this.editor.getHeight());
      g.setColor(this.separatorColor);
      g.drawLine(0, this.editor.getHeight(), this.getWidth(), this.editor.getHeight());
      g.setColor(this.borderColor);
      g.drawRect(0, 0, this.getWidth(), this.getHeight());
      // The clip shrinks to the inside of the border and is intersected with any clip already in
      // place, so chips cannot overwrite the frame.
      Shape clip = g.getClip();
      if (clip == null) {
         g.setClip(new Rectangle(1, 1, this.getWidth() - 2, this.getHeight() - 2));
      } else {
         g.setClip((new Rectangle(1, 1, this.getWidth() - 2, this.getHeight() - 2)).intersection(clip.getBounds()));
      }

      g.setFont(this.font);
      FontMetrics metrics = g.getFontMetrics();
      int lineHeight = metrics.getHeight();
      // Line height plus two descents. For example, height 15 and descent 3 give 21.
      int chipHeight = lineHeight + 2 * metrics.getDescent();
      this.paintItems(g, metrics, lineHeight, chipHeight, 5, 5, 5);
      // This 5 px shift matches the 5 px that setWidth takes off the editor width.
      g.translate(5, 0);
      g.setColor(this.editor.getForeground());
      this.editor.paint(context.getGraphics());
      if (this.editor.getText().length() == 0 && this.getPlaceholder() != null) {
         g.setColor(this.placeholderColor);
         g.drawString(this.getPlaceholder(), 0, metrics.getAscent() + 2);
      }

      g.translate(-5, 0);
      // The range check keeps a stale dragIndex from reading past the end after items were
      // removed.
      if (this.dragIndex > -1 && this.dragIndex < this.items.size() && this.mousePoint != null) {
         this.paintDraggedItem(g, metrics, chipHeight, 5, 5);
      }

   }

   /**
    * Lays out items left to right from x = 8, starting 8 px below the editor. The largest bottom
    * edge found becomes contentHeight. If it differs from extraHeight and autoResize is on, the
    * event is fired before extraHeight changes, so getHeight still gives the old value. For
    * example, baseHeight 40 and a chip bottom at 55 give 4 + 55 - 40 = 19, and the height becomes
    * 59.
    */
   private final void paintItems(Graphics2D g, FontMetrics metrics, int lineHeight, int chipHeight, int chipPadding, int chipGap, int rowGap) {
      // Items are drawn as icon tiles until one no longer fits; from then on as text chips.
      int tileMode = this.fullWidth ? 0 : 1;
      int tileX = 8;
      int chipX = 8;
      int tileY = this.editor.getHeight() + 8;
      int chipY = tileY + 8;
      int rows = 0;
      int contentHeight = 0;
      int index = 0;

      while(true) {
         if (index >= this.items.size()) {
            if (this.autoResize && contentHeight != this.extraHeight) {
               this.changeSupport.firePropertyChange(new PropertyChangeEvent(this, StringTable.get(22714), new Integer(this.getHeight()), new Integer(this.baseHeight + contentHeight)));
               this.extraHeight = contentHeight;
               this.relayout();
            }

            return;
         }

         Object[] entry = (Object[])this.items.elementAt(index);
         String key = entry[0].toString();
         String label = entry[1].toString();
         if (entry[2] == null) {
            entry[2] = new Rectangle();
         }

         Rectangle bounds = (Rectangle)entry[2];
         if (tileMode != 0) {
            g.setColor(this.tileColor);
            CachedImage icon = this.loadIcon(key);
            // The cell is max(icon width, minItemWidth) + 4 wide. A 32 px icon gives 66, so from
            // tileX 8 the tile ends at 74 and fits when the width is at least 74.
            int tileRight = tileX + Math.max(icon.getWidth(null), this.minItemWidth) + 4;
            if (tileRight <= this.getWidth()) {
               int frameWidth = Math.max(icon.getWidth(null), 0) + 4;
               int iconHeight = icon.getHeight(null);
               int textY = tileY + 4 + Math.max(iconHeight, this.minItemHeight) + lineHeight;
               int cellWidth = Math.max(icon.getWidth(null), this.minItemWidth) + 4;
               int cellHeight = Math.max(icon.getHeight(null), this.minItemHeight);
               // Centres the icon frame in the cell. Cell 66 and frame 36 place the icon 15 px in
               // from tileX.
               int iconX = cellWidth <= frameWidth ? tileX : tileX + (cellWidth - frameWidth) / 2;
               int iconY = cellHeight <= iconHeight ? tileY : tileY + (cellHeight - iconHeight) / 2;
               g.drawRect(iconX - 2, iconY - 2, frameWidth, iconHeight + 4);
               g.drawImage(icon.getImage(), iconX, iconY, null);
               g.setColor(this.textColor);
               String[] lines = FontFactory2.wrapText(label, cellWidth, g.getFont(), metrics, 3, StringTable.get(513));

               for(int line = 0; line < lines.length; ++line) {
                  int lineWidth = metrics.stringWidth(lines[line]);
                  g.drawString(lines[line], tileX + cellWidth / 2 - lineWidth / 2, textY + line * lineHeight);
               }

               bounds.x = tileX - 2;
               bounds.y = tileY - 2;
               bounds.width = Math.max(frameWidth, this.minItemWidth);
               bounds.height = textY + lineHeight * (lines.length - 1) - bounds.y;
               // Pushes the chip row below the lowest tile label, so chips start under every tile.
               chipY = Math.max(chipY, textY + lineHeight * lines.length);
               tileX = tileRight + 10;
               // Keeps an 8 px margin under the tallest tile when measuring the needed height.
               contentHeight = Math.max(contentHeight, 8 + bounds.y + bounds.height - this.baseHeight);
            } else {
               // the tile does not fit: lay out the same item again as a chip
               tileMode = 0;
               --index;
            }
         } else {
            String text = label;
            int textWidth = metrics.stringWidth(label);
            // In fullWidth mode every chip claims the whole width, so each one gets its own row.
            int chipWidth = this.fullWidth ? this.getWidth() : textWidth + (chipPadding << 1);
            // A chip that overflows at the start of a row (chipX 8) is ellipsized to fit.
            // Otherwise it moves to a new row without being measured again.
            if (chipX + chipWidth > this.getWidth()) {
               if (chipX == 8) {
                  String suffix = StringTable.get(513);
                  text = FontFactory2.ellipsize(label, this.getWidth() - (chipX + chipGap + 2 * chipPadding) - metrics.stringWidth(suffix), g.getFont(), suffix);
                  chipWidth = metrics.stringWidth(text) + (chipPadding << 1);
               } else {
                  chipX = 8;
                  ++rows;
                  chipY += chipHeight + rowGap;
               }
            }

            if (this.fullWidth) {
               chipWidth = this.getWidth() - (chipGap + 2 * chipPadding);
            }

            // With autoResize off, items past maxRows or below the bottom are not drawn. Their
            // bounds are nulled so handleMouse skips them, and the inner loop runs index to the
            // end so the outer loop returns next.
            if (!this.autoResize && (rows >= this.maxRows || chipY + chipHeight >= this.getHeight())) {
               for(; index < this.items.size(); ++index) {
                  ((Object[])this.items.elementAt(index))[2] = null;
               }
            } else {
               // Hovered, dragged and selected items share highlightColor; all others use
               // chipColor.
               Color color = this.hoverIndex != index && this.dragIndex != index && this.selectedIndex != index ? this.chipColor : this.highlightColor;
               FontFactory2.paintBox(g, color, color, chipX, chipY - metrics.getAscent(), chipWidth, chipHeight);
               g.setColor(this.textColor);
               g.drawString(text, chipX + chipPadding, chipY + metrics.getDescent());
               bounds.x = chipX;
               bounds.y = chipY - metrics.getAscent();
               bounds.width = chipWidth;
               bounds.height = chipHeight;
               chipX = chipX + chipWidth + chipGap;
               // Chips keep a 4 px margin below, smaller than the 8 px used for tiles.
               contentHeight = Math.max(contentHeight, 4 + bounds.y + bounds.height - this.baseHeight);
            }
         }

         ++index;
      }
   }

   /**
    * Draws the dragged item as a chip at the pointer, ellipsized if it would pass the right edge.
    * Its hit rectangle starts just past the chip's right edge, so the pointer itself is never
    * inside the dragged item's bounds.
    */
   private final void paintDraggedItem(Graphics2D g, FontMetrics metrics, int chipHeight, int chipPadding, int chipGap) {
      Object[] entry = (Object[])this.items.get(this.dragIndex);
      String label = entry[1].toString();
      Rectangle bounds = (Rectangle)entry[2];
      int x = (int)this.mousePoint.getX();
      String text = label;
      int chipWidth = metrics.stringWidth(label) + (chipPadding << 1);
      if (x + chipWidth > this.getWidth()) {
         text = FontFactory2.ellipsize(label, this.getWidth() - (x + chipGap + 2 * chipPadding), g.getFont(), StringTable.get(513));
         chipWidth = metrics.stringWidth(text) + (chipPadding << 1);
      }

      int y = (int)this.mousePoint.getY();
      Color color = this.highlightColor;
      FontFactory2.paintBox(g, color, color, x, y - metrics.getAscent(), chipWidth, chipHeight);
      g.setColor(this.textColor);
      g.drawString(text, x + chipPadding, y + metrics.getDescent());
      bounds.x = x + chipWidth + chipGap;
      bounds.y = y - metrics.getAscent();
      bounds.width = chipWidth;
      bounds.height = chipHeight;
   }

   /**
    * True while the suggestion list is open; the key handler is set up only once.
    */
   public boolean hasSuggestions() {
      this.setupKeyHandling();
      return this.suggestionList.open;
   }

   public boolean isInteractive() {
      return true;
   }

   /**
    * Hit-tests every item against the painted bounds. A press on an item with no drag running
    * selects it, remembers the press index and shows the popup, returning before the cursor is
    * updated. Dragging over an item starts a drag from pressIndex.
    */
   public void handleMouse(MouseEvent event) {
      Point2D point = this.toLocal(event.getX(), event.getY());
      this.mousePoint = point;
      int target = -1;
      Cursor newCursor = null;

      for(int index = 0; index < this.items.size(); ++index) {
         RectangularShape shape = (Rectangle)((Object[])this.items.elementAt(index))[2];
         if (shape != null && shape.contains(point)) {
            newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            this.hoverIndex = index;
            target = index;
            if (this.dragIndex == -1 && event.getID() == MouseEvent.MOUSE_PRESSED) {
               this.selectedIndex = index;
               this.pressIndex = index;
               this.popup.show();
               return;
            }

            if (this.dragIndex == -1 && event.getID() == MouseEvent.MOUSE_DRAGGED) {
               this.dragIndex = this.pressIndex;
            }
         }
      }

      // A drag that hits no item but lies right of and below the last item's top-left corner
      // targets the last slot, so dropping past the end moves the item there.
      if (target == -1 && this.items.size() > 0 && event.getID() == MouseEvent.MOUSE_DRAGGED) {
         int last = this.items.size() - 1;
         Rectangle lastBounds = (Rectangle)((Object[])this.items.elementAt(last))[2];
         if (lastBounds.x < point.getX() && lastBounds.y < point.getY()) {
            target = last;
         }
      }

      this.cursor = newCursor;
      this.hoverIndex = target;
      // Nothing happens while dragging over the item's own current slot. Otherwise a running drag
      // moves the item into the target slot and all indexes follow it. A release ends the drag,
      // shows the popup and sends the new order.
      if (this.dragIndex <= -1 || this.dragIndex != target || event.getID() != MouseEvent.MOUSE_DRAGGED) {
         if (this.dragIndex > -1) {
            this.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            if (target > -1) {
               Object moved = this.items.elementAt(this.dragIndex);
               this.items.removeElementAt(this.dragIndex);
               this.items.insertElementAt(moved, target);
               this.hoverIndex = target;
               this.dragIndex = target;
               this.selectedIndex = target;
            }

            if (MouseEvent.MOUSE_RELEASED == event.getID()) {
               this.dragIndex = -1;
               this.hoverIndex = target;
               this.popup.show();
               this.sendItems();
            }
         } else if (this.dragIndex <= -1 || MouseEvent.MOUSE_DRAGGED != event.getID() && MouseEvent.MOUSE_MOVED != event.getID()) {
            this.endDrag();
            super.handleMouse(event);
         }
      }

      if (MouseEvent.MOUSE_EXITED == event.getID()) {
         this.endDrag();
      }

   }

   /**
    * If a drag left the item away from where it was pressed, it is put back at pressIndex. A
    * completed drop has already set dragIndex to -1, so its new order is kept.
    */
   public void endDrag() {
      if (this.pressIndex > -1 && this.dragIndex > -1 && this.dragIndex != this.pressIndex) {
         Object moved = this.items.elementAt(this.dragIndex);
         this.items.removeElementAt(this.dragIndex);
         this.items.insertElementAt(moved, this.pressIndex);
      }

      this.pressIndex = -1;
      this.dragIndex = -1;
   }

   /**
    * With base 40 and extra 19 this gives 59. With autoResize off it stays at 40.
    */
   public int getHeight() {
      return this.baseHeight + (this.autoResize ? this.extraHeight : 0);
   }

   public int getWidth() {
      return this.width;
   }

   public void setWidth(int width) {
      this.width = width;
      this.editor.setSize(width - 5, this.editor.getHeight());
   }

   /**
    * The editor takes fixedHeight only when the height exceeds the font size. A height of 10 with
    * size 12 leaves the editor unchanged.
    */
   public void setHeight(int height) {
      this.baseHeight = height;
      if (height > this.fontSize) {
         this.editor.setSize(this.editor.getWidth(), this.fixedHeight);
      }

   }

   /**
    * Derives from the editor's current font, so the style is kept. font is updated too, so chips
    * use the same size.
    */
   public void setFontSize(int size) {
      Font derived = this.editor.getFont();
      derived = derived.deriveFont((float)size);
      this.editor.setFont(derived);
      this.font = derived;
      this.fontSize = size;
   }

   public void setFocusColor(Color color) {
      this.focusColor = color;
   }

   /**
    * Sets only the editor's colour. Chip and popup text keep using textColor.
    */
   public void setTextColor(Color color) {
      this.editor.setForeground(color);
   }

   /**
    * Mode 2 adds the value, mode 3 removes it; on removal the value goes back into an empty editor
    * and invalid is marked.
    */
   public void handleUpdate(DataRecord record) {
      // The value comes from a child record under the same field name used by setItems and by the
      // outgoing messages.
      DataRecord child = record.getRecord(StringTable.get(23621));
      String value = child.getString(StringTable.get(1697));
      if (record.getInt(StringTable.get(23610)) == 2) {
         this.addItem(value, value);
      } else if (record.getInt(StringTable.get(23610)) == 3) {
         this.removeItem(value);
         // The value is restored only into an empty editor, so text being typed is never
         // overwritten.
         if ("".equalsIgnoreCase(this.editor.getText())) {
            this.editor.setText(value);
            this.invalid = true;
         }
      }

   }

   /**
    * Sends mode 4 with one child per item in the current order. Each child carries this field's
    * name and the item key, but not its label. It is called only after a drop.
    */
   private final void sendItems() {
      DataRecord message = this.app.getRecordFactory().create(StringTable.get(23595));
      message.setString(StringTable.get(21259), this.app.getActiveKey());
      message.setInt(StringTable.get(23610), 4);
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         Object[] entry = (Object[])iterator.next();
         DataRecord itemRecord = this.app.getRecordFactory().create(StringTable.get(23621));
         itemRecord.setString(StringTable.get(2018), this.getName());
         itemRecord.setString(StringTable.get(1697), (String)entry[0]);
         message.add(StringTable.get(23621), itemRecord);
      }

      this.app.send(message);
   }

   /** Kept for the element record; nothing reads it. */
   public void setPoolId(String poolId) {
      this.poolId = poolId;
   }

   /** Kept for the element record; nothing reads it. */
   public void setSticky(boolean sticky) {
      this.sticky = sticky;
   }

   /**
    * Applies to every item from the next paint, because loadIcon reads it each time.
    */
   public void setIconName(String name) {
      this.iconName = name;
   }

   public String getIconName() {
      return this.iconName;
   }

   /**
    * Chips then span the whole width, and paintItems skips tile mode from the start.
    */
   public void setFullWidth(boolean fullWidth) {
      this.fullWidth = fullWidth;
   }

   /**
    * Listeners registered here receive the height change fired from paintItems.
    */
   public PropertyChangeSupport getChangeSupport() {
      return this.changeSupport;
   }

   public TextComponent2 getEditor() {
      return this.editor;
   }

   /**
    * Top-level widget that shows the selected item's icon and wrapped label together with a close
    * box. Clicking the box removes the item locally and reports the removal. Its size and position
    * come from the owner's selectedIndex, so it collapses whenever nothing is selected.
    */
   private class SuggestionPopup extends Widget {
      final TokenField owner;
      int leftPad;
      int topPad;
      int xOffset;
      boolean noClip;
      boolean clipToBounds;
      /**
       * Close box hit area in popup-local coordinates, already shifted by xOffset.
       */
      Rectangle closeBounds;
      /**
       * Bottom of the last label line from the latest render, used by getHeight.
       */
      int textBottom;
      int contentSpill;
      private CachedImage icon;

      /**
       * depth + 1 keeps the popup above its owner.
       */
      private SuggestionPopup(int depth, TokenField owner) {
         super(depth + 1);
         this.xOffset = 13;
         this.textBottom = 0;
         this.contentSpill = 0;
         this.owner = owner;
         this.noClip = false;
         this.clipToBounds = true;
         this.closeBounds = new Rectangle();
      }

      /**
       * With no selection it is moved to a default Location and draws nothing. Otherwise it draws
       * a framed icon with the label under it, places a close box left of the first line, and
       * re-centres itself on the owner.
       */
      protected void render(PaintContext context) {
         this.leftPad = 4;
         this.topPad = 4;
         if (this.owner.selectedIndex < 0) {
            this.setLocation(new Location(0, 0, 0, 1.0F, 0.0F, 0, false));
         } else {
            Graphics2D g = context.getGraphics();
            Shape clip = g.getClip();
            if (this.noClip) {
               g.setClip(null);
            } else if (this.clipToBounds) {
               // Widens the clip horizontally from x 0 without limit while keeping its vertical
               // extent, so content may spill sideways past the popup bounds.
               Rectangle widened = new Rectangle(clip.getBounds());
               widened.x = 0;
               widened.width = Integer.MAX_VALUE;
               g.setClip(widened);
            }

            g.setFont(this.owner.font);
            g.setColor(this.owner.textColor);
            Object[] entry = (Object[])this.owner.items.elementAt(this.owner.selectedIndex);
            String key = entry[0].toString();
            String label = entry[1].toString();
            this.icon = this.owner.loadIcon(key);
            g.translate(this.xOffset, 0);
            FontMetrics metrics = g.getFontMetrics();
            int lineHeight = metrics.getHeight();
            int textY = 6 + this.icon.getHeight(null) + lineHeight;
            int frameWidth = this.icon.getWidth(null) + 4;
            // Centres the frame within minItemWidth. A 32 px icon gives frame 36 and frameX = 2 +
            // (62 - 36) / 2 = 15.
            int frameX = frameWidth >= TokenField.this.minItemWidth ? 2 : 2 + (TokenField.this.minItemWidth - frameWidth) / 2;
            int textWidth = Math.max(frameWidth, TokenField.this.minItemWidth);
            g.setColor(this.owner.backgroundColor);
            g.fillRect(frameX - 2, 0, frameWidth, this.icon.getHeight(null) + 4);
            g.setColor(this.owner.tileColor);
            g.drawRect(frameX - 2, 0, frameWidth, this.icon.getHeight(null) + 4);
            g.drawImage(this.icon.getImage(), frameX, 2, null);
            g.setColor(this.owner.textColor);
            String[] lines = FontFactory2.wrapText(label, textWidth, g.getFont(), metrics, 3, StringTable.get(513));
            int firstLineX = 0;

            for(int line = 0; line < lines.length; ++line) {
               int lineWidth = metrics.stringWidth(lines[line]);
               g.drawString(lines[line], frameX + frameWidth / 2 - lineWidth / 2, textY + line * lineHeight);
               if (firstLineX == 0) {
                  firstLineX = frameX + frameWidth / 2 - lineWidth / 2;
               }

               if (line == lines.length - 1) {
                  this.textBottom = textY + line * lineHeight + lineHeight;
               }
            }

            Color fill = Color.white;
            Color border = new Color(137, 137, 137);
            // The box sits 13 px left of the first line, centred on its x-height. It is painted in
            // translated coordinates, and then xOffset is added so handleMouse, which uses
            // untranslated local points, hits it.
            int crossY = textY - metrics.getAscent() / 2;
            int crossX = firstLineX - 13;
            this.closeBounds.x = crossX - 5;
            this.closeBounds.y = crossY - 6;
            this.closeBounds.width = 14;
            this.closeBounds.height = 14;
            FontFactory2.paintBox(g, fill, border, this.closeBounds.x, this.closeBounds.y, this.closeBounds.width, this.closeBounds.height);
            this.closeBounds.x += this.xOffset;
            g.setColor(new Color(137, 137, 137));
            // Three pairs of diagonals, each offset by one pixel, draw a 3 px thick cross spanning
            // 5 px.
            int left = crossX - 2;
            int right = crossX + 3;
            int top = crossY - 2;
            int bottom = crossY + 3;
            g.drawLine(left, top, right, bottom);
            g.drawLine(left, bottom, right, top);
            g.drawLine(left + 1, top, right + 1, bottom);
            g.drawLine(left + 1, bottom, right + 1, top);
            g.drawLine(left + 2, top, right + 2, bottom);
            g.drawLine(left + 2, bottom, right + 2, top);
            this.setLocation(new Location(0, -this.owner.getWidth() / 2 - this.getWidth() / 2 - this.leftPad, this.owner.getHeight() / 2 - this.getHeight() / 2 - this.topPad, 1.0F, 0.0F, -1, false));
            if (this.noClip || this.clipToBounds) {
               g.setClip(clip);
            }

            // Label width minus the close box x, with the x clamped at 0.
            this.contentSpill = textWidth - Math.max(0, this.closeBounds.x);
         }
      }

      /**
       * With clipToBounds and a clip area, any point inside the area's vertical band counts
       * regardless of x, matching the horizontally widened clip in render.
       */
      public boolean contains(Point2D point) {
         if (this.clipToBounds && this.getClipArea() != null) {
            Rectangle area = this.getClipArea().getBounds();
            if (point.getY() >= (double)area.y && point.getY() < (double)(area.y + area.height)) {
               return true;
            } else {
               return false;
            }
         } else {
            return this.noClip || super.contains(point);
         }
      }

      public boolean isInteractive() {
         return true;
      }

      /**
       * A click or release inside the close box sends the removal first and then removes the item.
       * removeItem resets selectedIndex, so the popup collapses on the next render.
       */
      public void handleMouse(MouseEvent event) {
         if (event.getID() == MouseEvent.MOUSE_CLICKED || event.getID() == MouseEvent.MOUSE_RELEASED) {
            Point2D point = this.toLocal(event.getX(), event.getY());
            if (this.closeBounds.contains(point) && this.owner.selectedIndex > -1) {
               Object key = ((Object[])this.owner.items.elementAt(this.owner.selectedIndex))[0];
               this.sendRemoval(key);
               this.owner.removeItem(key.toString());
            }
         }

      }

      /**
       * Builds a mode 3 record with the active key and one child holding this field's name and the
       * item key, the same shape handleUpdate reads on removal.
       */
      private final void sendRemoval(Object key) {
         DataRecord message = TokenField.this.app.getRecordFactory().create(StringTable.get(23641));
         message.setString(StringTable.get(21259), TokenField.this.app.getActiveKey());
         message.setInt(StringTable.get(23610), 3);
         DataRecord itemRecord = message.createChild(StringTable.get(23621));
         itemRecord.setString(StringTable.get(2018), this.owner.getName());
         itemRecord.setString(StringTable.get(1697), key.toString());
         message.add(StringTable.get(23621), itemRecord);
         TokenField.this.app.send(message);
      }

      /**
       * After a render this is textBottom. Before one, topPad is still 0, so it is just the icon
       * height; after render sets topPad to 4, a 32 px icon gives 40.
       */
      public int getHeight() {
         if (this.owner.selectedIndex > -1) {
            if (this.textBottom > 0) {
               return this.textBottom;
            } else {
               Object[] entry = (Object[])this.owner.items.elementAt(this.owner.selectedIndex);
               return Math.max(this.owner.loadIcon(entry[0].toString()).getHeight(null), 0) + 2 * this.topPad;
            }
         } else {
            return 0;
         }
      }

      /**
       * max(icon width, minItemWidth) + 2 * leftPad + xOffset. A 32 px icon gives 62 + 8 + 13 = 83
       * once render has set leftPad.
       */
      public int getWidth() {
         if (this.owner.selectedIndex > -1) {
            Object[] entry = (Object[])this.owner.items.elementAt(this.owner.selectedIndex);
            return Math.max(this.owner.loadIcon(entry[0].toString()).getWidth(null), TokenField.this.minItemWidth) + 2 * this.leftPad + this.xOffset;
         } else {
            return 0;
         }
      }

      /**
       * Groups the popup under the owner's name and centres it on the owner, using its current
       * size.
       */
      public void show() {
         this.setGroup(this.owner.getName());
         this.setLocation(new Location(0, -this.owner.getWidth() / 2 - this.getWidth() / 2 - this.leftPad, this.owner.getHeight() / 2 - this.getHeight() / 2 - this.topPad, 1.0F, 0.0F, 255, false));
      }

      /**
       * Reports the icon loaded in the latest render so it is included in the gathered image set.
       */
      public void gatherChildren(Set images) {
         Widget.addImage(images, this.icon);
      }
   }
}
