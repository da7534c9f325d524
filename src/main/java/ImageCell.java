import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Asset whose paint bounds is not defined by its stage bounds, but rather
 * by the size of image. 
 *
 */
public class ImageCell extends Widget 
		implements ChildContainer {
	
	private CachedImage normalImage;
	
	private final String label;
	
	/**
	 * Image to be shown on mouse hover.
	 */
	private CachedImage hoverImage;
	
	/**
	 * Image to be shown while pressed. Optional; the hover image is used
	 * when it is not specified.
	 */
	private final CachedImage pressedImage;
	
	/**
	 * When true, the normal image is drawn beneath the hover image.
	 */
	private boolean showBase;
	
	/** 
	 * The key is null when no key was given.
	 */
	private final String uniqueId, key;
	
	/**
	 * Label that, when active in the paint context, shows the hover image.
	 */
	private String activeLabel;
	
	/**
	 * The size gets ignored unless circle clip or scaling is enabled
	 */
	private int size;
	
	/**
	 * whether or not to clip the image to a circle, or to scale it
	 */
	private boolean clipCircle, scaled;
	
	/**
	 * When true, hit tests are checked against the most recently drawn image.
	 */
	private boolean hitTestable;
	
	/**
	 * Most recently updated image reference, set during paint operations
	 */
	private volatile CachedImage lastImage;
	
	private int cachedWidth, cachedHeight;
	
	/**
	 * Creates an image cell.
	 */
	public ImageCell(int order, 
			Image normalImage, Image hoverImage, Image pressedImage,
			String label) {
		this(order, CachedImage.of(normalImage),
				CachedImage.of(hoverImage),
				CachedImage.of(pressedImage),
				label);
	}
	/**
	 * Creates an image cell.
	 */
	public ImageCell(int order, 
			CachedImage normalImage, CachedImage hoverImage, CachedImage pressedImage,
			String label) {
		this(order, null, normalImage, hoverImage, pressedImage, label);
	}
	
	/**
	 * Creates an image cell. A missing normal image is replaced by a default image.
	 */
	public ImageCell(int order, String key, 
			CachedImage normalImage, CachedImage hoverImage, CachedImage pressedImage,
			String label) {
		super(order, key);
		if (isMissing(normalImage)) {
			normalImage = DefaultImages.fallback;
		}
		this.normalImage = normalImage;
		this.hoverImage = hoverImage;
		this.pressedImage = pressedImage;
		this.label = label;
		// key stays null when none is given, so render never marks anything active for this
		// cell.
		this.key = key == null? null : StringTable.get(3848) + key;
		// Appending System.nanoTime() keeps ids of cells sharing a key apart in the shared hover
		// property.
		this.uniqueId = StringTable.get(3855) + key + StringTable.get(993) + System.nanoTime();
	}
	
	public String getKey() {
		return key;
	}

	public void setActiveLabel(String activeLabel) {
		this.activeLabel = activeLabel;
	}
	
	public void setShowBase(boolean set) {
		this.showBase = set;
	}
	
	public void setHitTestable(boolean set) {
		hitTestable = set;
	}
	
	public void setCircleSize(int size) {
		this.size = size;
		clipCircle = true;
	}
	
	public void setScaledSize(int size) {
		this.size = size;
		scaled = true;
	}
	
	protected void render(PaintContext p) {
		if (getSceneView().isDebug()) {
			Graphics2D gd = p.getGraphics();
			gd.setColor(Color.PINK);
			gd.setStroke(new BasicStroke(2));
			gd.drawRect(0, 0, 
					getWidth(), getHeight());
			gd.drawLine(0, 0, 
					getWidth(), getHeight());
			gd.drawLine(0, getHeight(), 
					getWidth(), 0);
		}
		
		/*
		 * Determine the hover state
		 */
		CachedImage toDraw = normalImage;
		boolean match = false;
		// Hover testing only runs when an image exists for that state; a cell without one never
		// claims the hover property.
		if (p.hasMouse()) {
			if (hoverImage != null || (pressedImage != null && p.isMouseDown())) {
				match = isHovered(p);
				if (match) {
					p.setProperty(StringTable.get(3836), uniqueId);
				}
			}
		}
		// Every hovered cell writes its id to the same property, so only the last writer in this
		// pass still sees its own id and counts as hovered.
		if (match && uniqueId.equals(p.getProperty(StringTable.get(3836)))) {
			match = true;
		} else {
			match = false;
		}
		if (match) {
			/*
			 * Mark this cell's key as active
			 */
			if (key != null) {
				p.setActive(key);
			}
			/*
			 * Use the pressed image while pressed if there is one,
			 * otherwise the hover image
			 */
			toDraw = p.isMouseDown() && pressedImage != null? pressedImage : hoverImage;
		}
		// A cell not under the mouse still shows its hover image when its active label is set in
		// the context.
		if (activeLabel != null && hoverImage != null) {
			if (toDraw == normalImage) {
				if (p.isActive(activeLabel)) {
					match = true;
					toDraw = hoverImage;
				}
			}
		}
		
		/*
		 * Draw the normal image underneath when requested
		 */
		if (match && showBase) {
			drawImage(p, normalImage);
		}
		
		/*
		 * Finally, draw the image for the current state
		 */
		drawImage(p, toDraw);
	}
	
	protected boolean drawImage(PaintContext p, CachedImage toDraw) {
		boolean drawn = false;
		Graphics toMain = p.getGraphics();
		int iw = toDraw.getWidth(null);
		int ih = toDraw.getHeight(null);
		ImageObserver o = p.getObserver(toDraw);
		if (!clipCircle && !scaled) {
			drawn = toMain.drawImage(toDraw.getImage(), 0, 0, o);
		} else if (iw > 0 && ih > 0) {
			// Square crop on the shorter side; for a 100x300 image, square is 100 and cx is 0.
			int square = iw < ih? iw : ih;
			int cx = (iw - square) / 2;
			int cy = (ih - square) / 2;
			/*
			 * Limit the vertical crop offset for tall images
			 */
			int maxClip = ih / 20;
			if (cy > maxClip) {
				cy = maxClip;
			}
			/*
			 * Optionally clip to a circle, then draw a square crop
			 * of the image at the given size.
			 */
			Shape clip = toMain.getClip();
			try {
				if (clipCircle) {
					Ellipse2D circle = new Ellipse2D.Float(0, 0, size, size);
					p.clip(circle);
				}
				drawn = toMain.drawImage(toDraw.getImage(), 0, 0,
						size, size, cx, cy, cx + square, cy + square, o);
			} finally {
				if (clipCircle) {
					toMain.setClip(clip);
				}
			}
		}
		// Recorded even when nothing was drawn, so hit tests use the image for the current state.
		lastImage = toDraw;
		/*
		 * An image that was not drawn still counts when it has the flag set
		 */
		if (!drawn && !toDraw.getBoolean(StringTable.get(567))) {
			return false;
		}
		return true;
	}
	
	protected boolean hitTest(Point2D m) {
		/*
		 * When enabled, only the last drawn image's visible pixels hit; else the bounds do
		 */
		if (hitTestable && HitTester.hits(lastImage, m)) {
			return true;
		}
		return !hitTestable && super.hitTest(m);
	}
	
	public int getHeight() {
		// Without clipping or scaling the size comes from the normal image and is cached once it
		// is positive; otherwise the configured size is used.
		if (!clipCircle && !scaled) {
			if (cachedHeight > 0) {
				return cachedHeight;
			}
			cachedHeight = normalImage.getHeight(null);
			return cachedHeight;
		}
		return size;
	}
	public int getWidth() {
		if (!clipCircle && !scaled) {
			if (cachedWidth > 0) {
				return cachedWidth;
			}
			cachedWidth = normalImage.getWidth(null);
			return cachedWidth;
		}
		return size;
	}
	
	public final Object getUserData() {
		return label;
	}
	
	public void gatherChildren(Set cache) {
		if (!isMissing(normalImage)) {
			cache.add(normalImage.getImage());
		}
		if (!isMissing(hoverImage)) {
			cache.add(hoverImage.getImage());
		}
		if (!isMissing(pressedImage)) {
			cache.add(pressedImage.getImage());
		}
	}
	private final boolean isMissing(CachedImage image) {
		if (image == null || image.getImage() == null) {
			return true;
		}
		return false;
	}
	
	public void setNormalImage(CachedImage normalImage) {
		if (normalImage == null) {
			return;
		}
		this.normalImage = normalImage;
	}
	/**
	 * Unlike setNormalImage, this also refreshes the cached size, and a null argument throws.
	 */
	public void setBaseImage(CachedImage replace) {
		this.normalImage = replace;
		this.cachedWidth = normalImage.getWidth(null);
		this.cachedHeight = normalImage.getHeight(null);
	}
	public void setHoverImage(CachedImage hoverImage) {
		this.hoverImage = hoverImage;
	}
}
