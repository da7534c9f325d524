/*
 * Wraps an AWT image with a string-keyed property table whose values are read back as strings,
 * integers or booleans and converted in place on first typed read. The properties drive drawing.
 * init turns a fill-color property into a background color and a cell mask. drawScaled paints the
 * mask's set runs in that color under the scaled image, then draws an optional centered label. The
 * size helpers resolve absolute, negative or percentage sizes against a parent size, falling back
 * through chains of keys. When the image reports a completed frame, the observer sets a flag
 * property.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class CachedImage {

  /**
   * EMPTY holds no image, so getImage on it returns the fallback image while its width and height
   * report 0.
   */
  public static final CachedImage EMPTY = new CachedImage(null);

  private Image image;
  private Hashtable properties = new Hashtable();
  private Color backgroundColor;
  private CellGrid mask;

  public CachedImage(final Image image) {
    this.image = image;
    // Asking for the width starts loading and registers the observer, which then keeps receiving
    // updates until it returns false.
    if(image != null)
      image.getWidth(new ImageUpdateObserver());
  }

  private final class ImageUpdateObserver
  implements ImageObserver {
    public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
      if((infoflags&ImageObserver.FRAMEBITS) > 0) {
        properties.put(StringTable.get(567), Boolean.TRUE);
      }
      // Returning false once a frame, the whole image, an abort or an error is reported stops
      // further updates.
      return (infoflags&(ImageObserver.FRAMEBITS|ImageObserver.ALLBITS|ImageObserver.ABORT|ImageObserver.ERROR)) == 0;
    }
  }

  public Image getImage() {
    // A null image is replaced by the fallback's image here, while getWidth, getHeight and
    // drawScaled still use the raw field.
    return image == null ? DefaultImages.fallback.image : image;
  }

  public boolean isLoaded() {
    // AWT reports a dimension not yet known as -1, so such an image counts as not loaded, as does
    // one of 1 pixel or less.
    return image != null && image.getWidth(null) > 1 && image.getHeight(null) > 1;
  }

  public static CachedImage of(final Image image) {
    // of returns null for null input, whereas create always wraps, even a null image.
    return image == null ? null : new CachedImage(image);
  }

  public static CachedImage create(final Image image) {
    return new CachedImage(image);
  }

  public static CachedImage copyOf(final CachedImage i2) {
    return new CachedImage(i2.getImage());
  }

  public CachedImage duplicate() {
    // The copy's image is rebuilt from the same ImageProducer and loads anew; this needs a
    // non-null image field.
    final CachedImage dup = new CachedImage(Toolkit.getDefaultToolkit().createImage(image.getSource()));
    dup.properties.putAll(properties);
    // The frame flag is removed from the copied properties, so the copy's own observer sets it
    // again when the new image reports a frame.
    dup.properties.remove(StringTable.get(567));
    return dup;
  }

  public void setProperties(final Hashtable properties) {
    // Replaces the table rather than copying it, so later in-place conversions by the getters
    // write into the caller's table.
    this.properties = properties;
  }

  public String getString(final String name) {
    return getStringOr(name, null);
  }

  public String getStringOr(final String name, final String defaultValue) {
    final Object val = properties.get(name);
    if(val != null) {
      final String v2 = val.toString();
      // Stores the string form back so later reads skip the conversion.
      properties.put(name, v2);
      return v2;
    }
    return defaultValue;
  }

  public int getInt(final String name) {
    return getIntOr(name, 0);
  }

  public int getIntOr(final String name, final int defaultValue) {
    Object v2 = properties.get(name);
    if(v2 != null) {
      try {
        if(!(v2 instanceof Number)) {
          // A non-numeric value is parsed once and cached as an Integer; a parse failure leaves
          // the entry untouched and yields the default.
          v2 = new Integer(v2.toString());
          properties.put(name, v2);
        }
        return ((Number)v2).intValue();
      } catch (final NumberFormatException ex) {}
    }
    return defaultValue;
  }

  public boolean getBoolean(final String name) {
    return getBooleanOr(name, false);
  }

  public boolean getBooleanOr(final String name, final boolean defaultValue) {
    final Object val = properties.get(name);
    if(val != null) {
      if(val instanceof Boolean)
        return ((Boolean)val).booleanValue();
      if(val instanceof Number)
        return ((Number)val).intValue() > 0;
      if(val instanceof String)
        return StringTable.get(562).equalsIgnoreCase((String)val);
      // Other types fall back to integer parsing, with Integer.MIN_VALUE marking "not a number"; a
      // value whose toString is 3 yields true, -1 yields false.
      final int bv = getIntOr(name, Integer.MIN_VALUE);
      if(bv != Integer.MIN_VALUE)
        return bv > 0;
    }
    return defaultValue;
  }

  public int getWidth(final ImageObserver observer) {
    return image == null ? 0 : image.getWidth(observer);
  }

  public int getHeight(final ImageObserver observer) {
    return image == null ? 0 : image.getHeight(observer);
  }

  /**
   * Both sides are unwrapped, so two different CachedImage objects holding the same Image
   * compare as equal.
   */
  public static boolean isSameImage(Object i1, Object i2) {
    if(i1 == i2)
      return true;
    if(i1 == null || i2 == null)
      return false;
    if(i1 instanceof CachedImage)
      i1 = ((CachedImage)i1).getImage();
    if(i2 instanceof CachedImage)
      i2 = ((CachedImage)i2).getImage();
    return i1 == i2;
  }

  public void setInt(final String name, final int value) {
    properties.put(name, new Integer(value));
  }

  public void init() {
    final String fillColor = getStringOr(StringTable.get(549), null);
    if(fillColor != null) {
      backgroundColor = DefaultImages.parseColor(fillColor);
      // The mask is built only when a fill color is present; drawScaled paints a background only
      // when both are set.
      mask = HitTester.createMask(this);
    }
  }

  public void drawAt(final Graphics g, final int x, final int y, final ImageObserver obs) {
    drawScaled(g, x, y, getWidth(obs), getHeight(obs), obs);
  }

  public void drawScaled(final Graphics g, final int x, final int y, final int w, final int h, final ImageObserver obs) {
    // A zero width or height draws nothing, not even the label.
    if(w == 0 || h == 0) return;
    if(backgroundColor != null && mask != null) {
      g.setColor(backgroundColor);
      drawGrid(g, x, y, w, h);
    }
    g.drawImage(image, x, y, w, h, obs);
    final String s = getString(StringTable.get(494));
    if(s != null) {
      g.setFont(FontFactory2.getFont(true, false, 11));
      // The label is centered with a small downward shift; for w=40 and h=20 at (0,0) it is
      // anchored at (20, 14).
      WrappedLabel.drawLabelStyled(new PaintContext((Graphics2D)g, null, 0, 0, false, 0L, null, false), s, x+(w+1)/2, y+(h+1)/2+4, 1, 11, false, false, Color.WHITE, Color.BLACK);
    }
  }

  // fills the runs of set cells of the mask, row by row
  private final void drawGrid(final Graphics g, final int x, final int y, final int w, final int h) {
    // Grid rectangles are computed relative to the image origin, and the finally block restores
    // the translation even if painting throws.
    g.translate(x, y);
    try {
      final CellGrid iter = mask;
      int col = 0, row = 0, rowSize = iter.getColumns(), start = -1;
      for(int i=0, len = iter.getCellCount(); i<len; i++) {
        final boolean t = iter.isSet(i);
        if(t) {
          if(start < 0)
            start = col;
        } else {
          // A cleared cell closes any run that started earlier in this row.
          start = fillRun(g, col, row, start, w, h);
        }
        col++;
        if(col >= rowSize) {
          // At the row end a run reaching the last column is closed, so runs never wrap into the
          // next row.
          start = fillRun(g, col, row, start, w, h);
          col = 0;
          row++;
        }
      }
    } finally {
      g.translate(-x, -y);
    }
  }

  private final int fillRun(final Graphics g, final int col, final int row, int start, final int w, final int h) {
    if(start >= 0) {
      // Mask cells are scaled to pixels: with 4 rows and h=100, row 1 spans y 25 to 50; a run from
      // column 2 to 5 of 10 with w=200 spans x 40 to 100.
      final int top = row * h / mask.getRows();
      final int bottom = (row+1) * h / mask.getRows();
      final int left = start * w / mask.getColumns();
      final int right = col * w / mask.getColumns();
      g.fillRect(left, top, right - left, bottom - top);
      start = -1;
    }
    // Returns -1 after filling so the caller knows no run is open; with no open run, start passes
    // back unchanged.
    return start;
  }

  public int resolveSize(final int defaultSize, final int parent) {
    final String s = getStringOr(StringTable.get(489), null);
    int val = defaultSize;
    if(s != null) {
      if(s.endsWith(StringTable.get(492))) {
        try {
          // The suffix is dropped as one character and the rest is taken as a percentage of
          // parent; 50 with parent 300 gives 150, and a bad number keeps the default.
          val = parent * Integer.parseInt(s.substring(0, s.length()-1)) / 100;
        } catch(final NumberFormatException ex) {
        }
      } else {
        val = getIntOr(StringTable.get(489), val);
        // A negative size counts back from the parent, so -20 with parent 300 gives 280; a result
        // still negative clamps to 0.
        if(val < 0)
          val += parent;
        if(val < 0)
          val = 0;
      }
    }
    return val;
  }

  public int getPadding(final int parent) {
    return getIntOr(StringTable.get(486), parent);
  }

  public int getWidthOr(final ImageObserver observer, final int parent) {
    return resolveSize(getWidth(observer), parent);
  }

  public int getGap(final ImageObserver observer) {
    return getPadding(getHeight(observer));
  }

  public int getHeightOr(final ImageObserver observer, final int parent) {
    // Chained fallbacks: the first key present wins, then the next, then the computed width.
    return getIntOr(StringTable.get(484), getIntOr(StringTable.get(476), getWidthOr(observer, parent)));
  }

  public int getBottom(final ImageObserver observer) {
    return getIntOr(StringTable.get(474), getIntOr(StringTable.get(476), getGap(observer)));
  }

  public int getGapOr(final ImageObserver observer, final int parent) {
    return getIntOr(StringTable.get(467), resolveSize(getHeightOr(observer, parent), parent));
  }

  public int getRight(final ImageObserver observer) {
    return getIntOr(StringTable.get(460), getPadding(getBottom(observer)));
  }
}
