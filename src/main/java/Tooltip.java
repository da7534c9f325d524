/*
 * Draws a label on an image background, with an arrow image on one of four sides, and fades it in
 * by stretching its height before its text appears. The shared arrow images must be loaded with
 * loadArrowImages before construction, because each tooltip copies the static reference and draws
 * no arrow when it is null. attachTo places a RingIndicator leader beside the anchor using
 * placeBeside and groups the tooltip with it. animate then adds timed effects to that leader and
 * throws unless the tooltip is attached.
 */
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Set;

public class Tooltip extends WrappedLabel
{
	/**
	 * Holds one image per side, indexed by side 0 to 3, loaded once and shared by all instances.
	 */
	protected static CachedImage[] arrowImages;
	protected CachedImage[] arrows;
	protected byte side;
	protected String value;
	protected final java.awt.Rectangle anchor;
	protected int offsetX = 0, offsetY = 0;
	private RingIndicator leader;
	protected ImagePiece content;
	private long fadeStart = System.currentTimeMillis();
	private int fadeMillis = 0;
	private java.awt.Color background = new java.awt.Color(0xFF, 0xF6, 0xA9);
	private int shiftX, shiftY;
	protected boolean hidden = false;

	public static void loadArrowImages(ResourceLoader rb)
	{
		if (arrowImages == null)
		{
			arrowImages = new CachedImage[4];
			arrowImages[0] = rb.loadImage(StringTable.get(-32522));
			arrowImages[1] = rb.loadImage(StringTable.get(-32489));
			arrowImages[2] = rb.loadImage(StringTable.get(-32456));
			arrowImages[3] = rb.loadImage(StringTable.get(-32423));
		}
	}

	public Tooltip(int x, String n, String tt, byte s, int w, int h, java.awt.Rectangle anchor)
	{
		this(x, n, tt, s, null, w, h, 16, anchor);
	}

	public Tooltip(int x, String n, String tt, byte s, String t, int w, int h, int pref, java.awt.Rectangle anchor)
	{
		this(x, n, tt, s, t, w, h, pref, anchor, ImagePiece.load(StringTable.get(-32532)));
	}

	public Tooltip(int x, String n, String tt, byte s, String t, int w, int h, int pref, java.awt.Rectangle anchor, ImagePiece bg)
	{
		super(n, x, tt, t, w, h, java.awt.Color.BLACK, null, -1, pref);
		side = s;
		this.anchor = anchor;
		content = bg;
		arrows = arrowImages;
	}

	public void refreshLines()
	{
		layout(StringTable.get(3619));
		setScrollMode(1);
		setAntialias(true);
		setFadeTime(200);
	}

	protected void render(PaintContext pc)
	{
		if (getSceneView().isDebug())
		{
			Graphics2D e = pc.getGraphics();
			e.setColor(java.awt.Color.YELLOW);
			e.setStroke(new BasicStroke(2.0F));
			e.drawRect(0, 0, getWidth(), getHeight());
			e.drawLine(0, 0, getWidth(), getHeight());
			e.drawLine(0, getHeight(), getWidth(), 0);
		}
		long now = System.currentTimeMillis(), elapsed = 0;
		float progress = 0.0F;
		if (fadeMillis > 0)
		{
			elapsed = now - fadeStart;
			if (elapsed >= fadeMillis)
				progress = 1.0F;
			else
				progress = (float) elapsed / (float) fadeMillis;
		} else
		{
			progress = 1.0F;
		}
		Graphics2D g2 = pc.getGraphics();
		int width = getWidth();
		int height = getHeight();
		// While fading in, the height grows past its final value and then settles back
		if (progress < 1.0F)
		{
			// Example: a final height of 100 gives curve 100/110, about 0.91. At progress 0.45 the
			// height is 20 + 90 x 0.5 = 65, at 0.91 it peaks at 110, and at 1.0 it is back to 100.
			int base = 20;
			int fh = 10;
			float curve = (float) height / (float) (height + fh);
			if (progress < curve)
				height = Math.round((float) base + (float) (height - base + fh) *
							(progress / curve));
			else
				height = Math.round((float) (height + fh) - (float) fh *
							((progress - curve) / (1.0F - curve)));
			// Centers the shortened or stretched body vertically within the widget's real height;
			// the reverse translation follows once the arrow is drawn.
			g2.translate(0, getHeight() / 2 - height / 2);
		}
		content.draw(g2, 0, 0, width, height, null, getSceneView());
		g2.translate( -offsetX, -offsetY);
		paintArrow(pc, width, height);
		g2.translate(offsetX, offsetY);
		if (progress < 1.0F)
			g2.translate(0, height / 2 - getHeight() / 2);
		// The text is painted only after the fade ends, moved by the shift set with setShift.
		if (progress >= 1.0F)
		{
			g2.translate(shiftX, shiftY);
			paintContent(pc);
			g2.translate( -shiftX, -shiftY);
		}
		// Shows the hand cursor when hovered and visible, either when hidden differs from
		// isDisplayable or, when not hidden, when this tooltip or its leader is clickable.
		if (isHovered(pc) && pc.getAlpha() >= 0.01)
			if (hidden != isDisplayable())
			{
				pc.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else
			{
				if (!hidden)
					if (isClickable() || getLeader() != null && getLeader().isClickable())
						pc.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		if (!isDisplayable())
			pc.requestRepaint();
	}

	protected void paintArrow(PaintContext pc, int width, int height)
	{
		if (arrows != null)
		{
			Graphics g = pc.getGraphics();
			java.awt.image.ImageObserver obs = pc.getObserver(arrows[side]);
			java.awt.Image ar = arrows[side].getImage();
			int h = arrows[side].getHeight(obs);
			int w = arrows[side].getWidth(obs);
			// side must be 0 to 3, since arrows[side] is read before the switch. Side 0 draws the
			// arrow below the body, 1 to its left, 2 above and 3 to its right, each overlapping
			// the body edge by 5 or 6 pixels.
			switch (side)
			{
				case 0:
					g.drawImage(ar, width / 2 - w / 2, height - 6, obs);
					break;
				case 1:
					g.drawImage(ar, -w + 6, height / 2 - h / 2, obs);
					break;
				case 2:
					g.drawImage(ar, width / 2 - w / 2, -h + 6, obs);
					break;
				case 3:
					g.drawImage(ar, width - 5, height / 2 - h / 2, obs);
					break;
			}
		}
	}

	protected void paintContent(PaintContext pc)
	{
		super.render(pc);
	}

	public void placeBeside(java.awt.Point position)
	{
		if (anchor != null)
			switch (side)
			{
				case 0:
					position.y += anchor.height + getHeight() / 2 + 15;
					break;
				case 1:
					position.x -= anchor.width + getWidth() / 2 + 15;
					break;
				case 2:
					position.y -= anchor.height + getHeight() / 2 + 15;
					break;
				case 3:
					position.x += anchor.width + getWidth() / 2 + 15;
					break;
			}
	}

	public void setHidden(boolean h)
	{
		hidden = h;
	}

	public Object getValue()
	{
		if (hidden && isDisplayable())
			return null;
		else
			return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public void setShift(int x, int y)
	{
		shiftX = x;
		shiftY = y;
	}

	public void setBackground(java.awt.Color c)
	{
		background = c;
	}

	public void attachTo(SceneView panel)
	{
		if (panel != null)
		{
			leader = new RingIndicator(getName() + StringTable.get(-32538));
			leader.setGroup(getGroup());
			// The leader goes at the negation of the offset point moved by placeBeside, so it lies
			// opposite the side the tooltip was pushed toward.
			java.awt.Point p = new java.awt.Point( -offsetX, -offsetY);
			placeBeside(p);
			leader.setLocation(new Location( -p.x, -p.y));
			if (fadeMillis > 0)
			{
				leader.addEffect(new PaddedShape(0, 0, false));
				leader.addEffect(new PaddedShape(fadeMillis / 2, 255, false));
			}
			panel.addTop(leader);
			setGroup(getName() + StringTable.get(-32538));
		} else
		{
			// Detaching removes the leader both by reference and by its derived name, before the
			// superclass call.
			getSceneView().removeElement(leader);
			getSceneView().removeByName(getName() + StringTable.get(-32538));
		}
		super.attachTo(panel);
	}

	public void animate(int displayMillis)
	{
		checkAttached();
		if (displayMillis >= 0)
		{
			// A non-negative time adds two leader effects, the second lasting the final 500
			// milliseconds; a negative time only marks the tooltip hidden.
			leader.addEffect(new PaddedShape(displayMillis - 500, 255, false));
			leader.addEffect(new PaddedShape(500, 0, true));
		} else
		{
			hidden = true;
		}
	}

	protected void checkAttached()
	{
		if (getSceneView() == null)
			throw new IllegalStateException(StringTable.get( -32629));
	}

	public RingIndicator getLeader()
	{
		return leader;
	}

	public void setFadeTime(int millis)
	{
		fadeMillis = millis;
		setLineOffset(millis);
	}

	public void gatherChildren(Set container)
	{
		Widget.addImage(container, content);
		Widget.addImages(container, arrows);
	}
}
