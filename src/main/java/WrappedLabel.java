/*
 * Lays out and draws a text label. layout splits the text at newlines and '#', optionally wraps
 * each piece to a width, and for more than one line builds a child label per line whose sizes
 * combine into this label's size. In scroll modes 1 and 2, render works out how many characters
 * are visible from the time since the timer was reset, and renderText centers the single text or
 * each child line, drawing a shadow or a faded outline under the text. Style setters copy changes
 * into the child lines through refreshLines, and the static drawLabel methods draw outlined,
 * justified, possibly multi-line text directly.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A text widget that can wrap, outline or shadow its text and reveal it character by character.
 */
public class WrappedLabel extends Widget {
	/**
	 * In scroll modes each line takes its length plus this many extra time steps, a pause before
	 * the next line starts.
	 */
	protected int gap = 5;
	/**
	 * Milliseconds per revealed character: after 600 ms, 10 characters show.
	 */
	protected int charDelay = 60;
    
	/**
	 * Raised by 7 for each label built and mixed into the default widget name.
	 */
	private static volatile int idSeed = 0;
	
	private Color textColor;
	private Color outlineColor;
	private Color shadowColor;
	private int textWidth;
	private int textHeight;
	private Font font;
	private String text;
	/**
	 * One child label per line when layout finds more than one line, else null and the label draws
	 * text itself; guarded by this object's lock.
	 */
	private WrappedLabel[] lines;
	private boolean shadow;
	/**
	 * Offset radius of the outline: 2 gives a 5 by 5 grid of draws less the center, 24 in all.
	 */
	private int outlineWidth = 2;
	private boolean wrap = false;
	/**
	 * With wrap on, the width lines are broken at; otherwise the width createFont shrinks the font
	 * to fit, where 0 or less means no limit.
	 */
	private int wrapWidth;
	private final int fontSize;
	private final int styleFlags;
	private String fontName;
	private FontFactory fontFactory;
	protected int ascent;
	private boolean antialias = false;
	protected long startTime = System.currentTimeMillis();
	private int lineOffset = 0;
	/**
	 * 0 shows the whole text at once; 1 and 2 reveal it over time from startTime, and 2 also
	 * shifts a partly shown single line right by half the width it leaves free.
	 */
	private int scrollMode = 0;
	/**
	 * Set by render once every character is shown; read by isDisplayable.
	 */
	private boolean finished = false;
	protected int padding = 0;
	/**
	 * The text exactly as passed to layout, kept so style and wrap changes can lay it out again.
	 */
	private String rawText;

    public WrappedLabel(int z, String text, int fontSize, int style) {
        this(z, text, fontSize, style, Color.black, null);
    }
    
    public WrappedLabel(int z, String text, int fontSize, int style, Color textColor) {
        this(z, text, fontSize, style, textColor, null);
    }
    
    public WrappedLabel(int z, String text, int fontSize, int style, Color textColor, Color outlineColor) {
        this(z, text, fontSize, style, textColor, outlineColor, -1);
    }
    
    /**
     * The default name is a string-table prefix followed by idSeed plus the thread's hash code
     * modulo 7.
     */
    public WrappedLabel(int z, String text, int fontSize, int style, Color textColor, Color outlineColor, int wrapWidth) {
        this(StringTable.get(517)+((idSeed+(Thread.currentThread().hashCode() & 0xfffff)%7)), z, text, fontSize, style, textColor, outlineColor, wrapWidth);
    }
    
    public WrappedLabel(int z, String text, String fontName, int fontSize, int style, Color textColor, Color outlineColor, int wrapWidth) {
        this(StringTable.get(517)+((idSeed+(Thread.currentThread().hashCode() & 0xfffff)%7)), z, text, fontName, fontSize, style, textColor, outlineColor, wrapWidth);
    }
	
    public WrappedLabel(String widgetName, int z, String text, int fontSize, int style, Color textColor, Color outlineColor, int wrapWidth) {
    	this(widgetName, z, text, null, fontSize, style, textColor, outlineColor, wrapWidth);
    }
    
    public WrappedLabel(String widgetName, int z, String text, String fontName, int fontSize, int style, Color textColor, Color outlineColor, int wrapWidth) {
    	this(widgetName, z, text, fontName, fontSize, style, textColor, outlineColor, wrapWidth, 0);
    }
    
    /**
     * Does calculate the size...
     * @param wrapWidth maximum text width; 0 or less means no limit
     * @param padding - padding to add around all the edges.
     */
    public WrappedLabel(String widgetName, int z, String text, String fontName, int fontSize, int style, Color textColor, Color outlineColor, int wrapWidth, int padding) {
        super(z, widgetName);
        // The delegating constructors build the name before this runs, so the increment only
        // affects labels created later.
        idSeed += 7;
        this.fontSize = fontSize;
        this.styleFlags = style;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.wrapWidth = wrapWidth;
        this.padding = padding;

        setFontName(fontName);
        layout(text);
	}
	
    /**
     * The shadow color is the outline color at alpha 166 of 255; with no outline color it keeps
     * its earlier value, null at first, and then renderText draws neither shadow nor outline.
     */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        if (outlineColor != null) {
            this.shadowColor = new Color(outlineColor.getRed(), outlineColor.getGreen(), outlineColor.getBlue(), 166);
        }   
        // Each setter hands the change to the child lines so a multi-line label stays uniform.
        refreshLines();         
    }
    
    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        refreshLines();         
    }
    
    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
        refreshLines();         
    }
    
    public void changeFontName(String fontName) {
        setFontName(fontName);  // has to be first, layout uses the font factory
        layout(rawText);           
    }
    
    /**
     * Lays out again from rawText; setting wrap to false leaves wrapWidth as the font-shrinking
     * limit.
     */
    public void setWrap(boolean wrap, int wrapWidth) {
    	this.wrap = wrap;
    	this.wrapWidth = wrapWidth;
    	layout(rawText);
    }
    
    public void setLineOffset(int offset) {
    	this.lineOffset = offset;
    }
    
    public void setScrollMode(int m) {
    	this.scrollMode = m;
    }

    /**
     * True in mode 0, or after a scroll render has revealed every character.
     */
    public boolean isDisplayable() {
    	return scrollMode == 0 || finished;
    }

    public void resetTimer() {
    	this.startTime = System.currentTimeMillis();
    }
    
    public void expireTimer() {
    	// Puts the start a billion milliseconds back, so the next scroll render shows everything
    	// at once.
    	this.startTime = System.currentTimeMillis() - 1000000000;
    }
 
    private final void setFontName(String fontName) {
        this.fontName = fontName;
        this.fontFactory = fontName == null ? null : DefaultImages.getFontFactory(fontName);
    }
    
    public void setAntialias(boolean t) {
        this.antialias = t;
        refreshLines();         
    }
    
	public void layout(String rawText) {
    	this.resetTimer();
    	this.finished = false;
		this.rawText = rawText;
        // Newlines are turned into '#', so both split the text; the field keeps the original
        // newlines.
        rawText = rawText.replace('\n', '#');
		String[] splitStr = DefaultImages.split(rawText, '#');
		
		// With wrapping, the font keeps fontSize because createFont gets no width limit, and
		// wrapText then breaks each piece to wrapWidth.
		if (this.wrap && this.wrapWidth > 0) {
			this.font = createFont(rawText, this.fontSize, this.styleFlags, 0, this.fontFactory);
			List list = new ArrayList();
			for (int q = 0; q < splitStr.length; q++) {
				String[] strs = FontFactory2.wrapText(splitStr[q], this.wrapWidth, this.font, Toolkit.getDefaultToolkit().getFontMetrics(this.font), 1000, StringTable.get(513));
				for (int r = 0; r < strs.length; r++) list.add(strs[r]);
			}
			splitStr = new String[list.size()];
			for (int q = 0; q < splitStr.length; q++) splitStr[q] = (String)list.get(q);
		} else {
			// Without wrapping, createFont shrinks the font until the whole text fits wrapWidth;
			// the default -1 keeps fontSize.
			this.font = createFont(rawText, this.fontSize, this.styleFlags, this.wrapWidth, this.fontFactory);
		}
		
		// Several lines become child labels; a single line is measured directly.
		if (splitStr.length > 1) {
			// The lines array is swapped under the lock, because render, renderText and refreshLines
			// read it under the same lock.
			synchronized(this) {
			this.lines = new WrappedLabel[splitStr.length];
			textHeight = 0;
			textWidth = 0;
			// Each child gets the parent's depth, font, colors and wrapWidth and a fresh default
			// name; its text holds no '#' or newline, so it takes the single-line path and has no
			// padding.
			for (int q = 0; q < splitStr.length; q++) {
				// create sub-drawers
				WrappedLabel line = new WrappedLabel(this.getDepth(), splitStr[q], this.fontName, this.fontSize, this.styleFlags, this.textColor, this.outlineColor, this.wrapWidth);
				this.lines[q] = line;
				textHeight += line.getHeight();
				textWidth = Math.max(textWidth, line.getWidth());
			}
			}
			// Copies shadow and antialias, which the child constructor does not take.
			refreshLines();
		} else {
			this.text = rawText;
			final FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(this.font);
			textWidth = fm.stringWidth(rawText);
			textHeight = fm.getHeight();
			// ascent is only set here, since only single-line labels draw text directly.
			this.ascent = fm.getAscent();

			synchronized(this) {
			this.lines = null;
			}
		}
		// Padding counts on both sides: padding 3 adds 6 to each dimension.
		textHeight += (this.padding << 1);
		textWidth += (this.padding << 1);
		if (getSceneView() != null) getSceneView().repaint();
	}
	
	/**
	 * Starting at fontSize, takes a font from the given factory, or FontFactory2 when null, and
	 * measures the text; while maxWidth is positive and the text is wider, it tries one point
	 * smaller. Text 130 wide at size 20 with maxWidth 100 steps down through 19, 18 and so on
	 * until it fits.
	 */
	public static Font createFont(String text, int fontSize, int styleFlags, int maxWidth, FontFactory fontFactory) {
		boolean bold = ((styleFlags & Font.BOLD) > 0);
		boolean italic = ((styleFlags & Font.ITALIC) > 0);
		Font font;
		for (;;) {	
			if (fontFactory != null) {
				font = fontFactory.getFont(bold, italic, fontSize);
			} else {				
				font = FontFactory2.getFont(bold, italic, fontSize);
			}
			FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
			int fontWidth = metrics.stringWidth(text);
			fontSize--;
			if (maxWidth > 0 && fontWidth > maxWidth) {
				// it's too wide, so use a smaller font.
			} else {
				break;
			}
		}
		return font;
	}
    
    protected void render(PaintContext ctx) {
    	long timeMillis = System.currentTimeMillis();
    	int charsToRender = 0;
    	// In scroll modes the visible count is elapsed time over charDelay; in mode 0
    	// charsToRender stays 0, which renderText ignores.
    	if (this.scrollMode == 1 || this.scrollMode == 2) {
    		long elapsed = Math.max(0, timeMillis - this.startTime);
    		synchronized (this) {
    		// A multi-line total is each line's length plus gap, and the children are put in the
    		// same mode so they cut their own text.
    		if (this.lines != null) {
    			for (int q = 0; q < this.lines.length; q++) {
    				WrappedLabel lbl = this.lines[q];
    				lbl.setScrollMode(this.scrollMode);
    				
    				charsToRender += lbl.getText().length() + this.gap;
    			}  
    		} else if (text != null) {
    			charsToRender = text.length();
    		}
    		}
    		
    		int chars = (int)(elapsed/this.charDelay);
    		// When the count reaches the total, finished is set and the full total is kept, so a
    		// finished label draws everything.
    		this.finished = chars >= charsToRender;
    		if (!this.finished) {
    			charsToRender = chars;
    		}
    	}
    			
    	// The previous antialias state is saved and put back after drawing, so the setting affects
    	// only this label.
    	Boolean aa = null;
    	if (this.antialias) {
            aa = new Boolean(DefaultImages.isAntialiased(ctx.getGraphics()));
            DefaultImages.setAntialiased(ctx.getGraphics(), this.antialias);
    	}
    	this.renderText(ctx, charsToRender);
    	if (aa != null) {
            DefaultImages.setAntialiased(ctx.getGraphics(), aa.booleanValue());
    	}
    }

    /**
     * Children copy the parent's style; layout calls this again after it rebuilds them.
     */
    private final void refreshLines() {
        // The null test is repeated under the lock because layout can set lines to null in
        // between.
        if (lines != null) {
        	synchronized (this) {
        	if (lines != null) {
        		for (int q = 0; q < lines.length; q++) {
        			WrappedLabel w = lines[q];
        			// propagate updates
                    w.setTextColor(textColor);
                    // Outline color is set before the shadow flag, because setShadow derives the
                    // shadow color from the outline color.
                    w.setOutlineColor(outlineColor);
                    w.setShadow(shadow);
                    w.setAntialias(antialias);
                }   
        	}
        	}
        }
    }
    
    /**
     * Draws the text, showing at most the given number of characters while scrolling.
     */
    protected void renderText(PaintContext ctx, int charsToRender) {
		Graphics2D g2D = ctx.getGraphics();
		float opacity = ctx.getAlpha();
		synchronized (this) {
		if (lines != null) {
			// Top of the first line: padding plus half of any height beyond textHeight, which is
			// zero here since getHeight returns textHeight.
			double y = (double)this.padding + (getHeight()-textHeight)/2;
			// This pass only moves y so the revealed text stays vertically centered. Every line
			// after the first pushes y down by half its height times one minus the fraction of the
			// previous line's gap already shown. With gap 5, a 10-character first line, 12
			// characters shown and a 20-high second line, the fraction is 0.4 and y moves down 6;
			// with nothing shown it moves 10, and with the first line's gap done it moves 0.
			if (this.scrollMode == 1 || this.scrollMode == 2) {					
				// compute y beforehand, so the lines are aligned.
				double lastPercent = -1;
				int charsRendered = 0;
				for (int q = 0; q < this.lines.length; q++) {
		            WrappedLabel line = this.lines[q];
		            if (line == null || line.getText() == null) continue;
		            
					if (lastPercent >= 0) y += (line.getHeight()/2.0 - (line.getHeight()*lastPercent)/2.0);
					String lineTxt = line.getText();
					int renderThisLine = Math.min(charsToRender-charsRendered, lineTxt.length() + this.gap);
			        
					charsRendered += renderThisLine;
					lastPercent = 0.0;
					if (renderThisLine > lineTxt.length()) lastPercent = (double)(renderThisLine-lineTxt.length())/this.gap;
				}
			}
			
			// Each line gets its share of the count, at most its length plus gap, and is drawn
			// horizontally centered at y; in scroll modes the loop stops once the shares use up
			// the count.
			int charsRendered = 0;
            for (int q = 0; q < this.lines.length; q++) {
                WrappedLabel line = this.lines[q];
	            if (line == null || line.getText() == null) continue;
	            
        		int renderThisLine = line.getText().length();
        		if (this.scrollMode == 1 || this.scrollMode == 2) {
        			renderThisLine = Math.min(charsToRender-charsRendered, renderThisLine + this.gap);
            		charsRendered += renderThisLine;
        		}
	        	
        		// Integer division: a 120-wide label and an 81-wide line give an offset of 19.
        		double tmpX = (getWidth()-line.getWidth())/2;
	            
	            g2D.translate(tmpX, y);
	            // In scroll modes render has put the child in the same mode, so it cuts its text
	            // to the share given.
	            line.renderText(ctx, renderThisLine);
	            g2D.translate(-tmpX, -y);
	            
	            y += line.getHeight();
	            
	            // stop rendering if we're done.
	        	if ((this.scrollMode == 1 || this.scrollMode == 2) && charsRendered >= charsToRender) break;
	        }
		} else if (this.text != null) {
			String text = this.text;
			if (this.scrollMode == 1 || this.scrollMode == 2) {
				// Only the first charsToRender characters are drawn; the count may exceed the
				// length when gap steps are included.
				if (charsToRender > -1) {
					// only render the number of characters we're allowed.
					text = text.substring(0, Math.min(text.length(), charsToRender));
				}
			}
			
            double x = (double)this.padding + (getWidth()-textWidth)/2;
            double y = (double)this.padding + (getHeight()-textHeight)/2;
            
            g2D.translate(x, y);
            g2D.setFont(this.font);
            
            // With shadow on, a single copy in the shadow color one pixel lower is drawn beneath
            // and the outline is skipped.
            if (this.shadow) {
                if (this.shadowColor != null) {
                    g2D.setColor(this.shadowColor);
                    g2D.drawString(text, 0.0F, this.ascent+1.0F);
                }
            } else if (this.outlineColor != null) {
                g2D.setColor(this.outlineColor);
                
                // Outline alpha is opacity cubed over 1.5 plus |q|·|r|: at full opacity straight
                // neighbours get 0.67 and the (1,1) diagonals 0.4; alpha is reset afterwards.
                for (int q = -outlineWidth; q <= outlineWidth; q++) {
                	for (int r = -outlineWidth; r <= outlineWidth; r++) {
                		if ((q|r) == 0) continue;
                		ctx.setAlpha(opacity * opacity * opacity / (1.5f + Math.abs(q)*Math.abs(r)));
                		
                		g2D.drawString(text, q, (float)this.ascent+r);
                	}
                }
                ctx.setAlpha(opacity);
            }
            
            int xAdjust = 0;
            // Mode 2 shifts the partial text right by half the width it leaves free, so it grows
            // from the center out: 100 wide in total with 40 shown gives 30.
            if (this.scrollMode == 2) {
            	FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(this.font);
            	xAdjust = (getWidth()-fm.stringWidth(text))/2;
            }

            g2D.setColor(this.textColor);
            g2D.drawString(text, xAdjust, this.ascent);
            
            g2D.translate(-x, -y);
        }
 		}
	}
    
    
    public int getHeight() {
        return textHeight;
    }
    public int getWidth() {
        return textWidth;
    }
    
    /**
     * Sets the outline radius in pixels.
     */
    public void setRadius(int radius) {
        // Only this label's own single-line drawing uses it; child lines keep their own radius.
        this.outlineWidth = radius; 
    }
    
    public boolean hasLines() {
    	if (this.lines != null) return true;
    	return false;
    }
    
    /**
     * Set only by single-line layouts; a multi-line label draws from its child lines instead.
     */
    public String getText() {
        return text;
    }

    /**
     * Draws an outlined label.  It can handle multi-line strings.  All text is drawn at integer coordinates.
     * @param x       the position the text is justified against
     * @return the location and size of the text (in integer-mode)
     */
    public static Rectangle drawLabel(PaintContext ctx, String text, int x, int y, int outlineWidth, 
    		   int fontSize, boolean bold, Color textColor, Color outlineColor) { 
    	// The same as drawLabelStyled without underline.
    	return drawLabelStyled(ctx, text, x, y, outlineWidth, fontSize, bold, false, textColor, outlineColor);
    }
    
    public static Rectangle drawLabelStyled(PaintContext ctx, String text, int x, int y, int outlineWidth, 
 		   int fontSize, boolean bold, boolean underline, Color textColor, Color outlineColor) {
    	// first draw outline, then draw fill
    	drawLabelPass(ctx, text, x, y, outlineWidth, fontSize, bold, underline, textColor, outlineColor, true);
    	// The rectangle of the fill pass is returned; both passes measure the same text.
    	return drawLabelPass(ctx, text, x, y, outlineWidth, fontSize, bold, underline, textColor, outlineColor, false);
    } 
    
    private static Rectangle drawLabelPass(PaintContext ctx, String text, int x, int y, int outlineWidth, 
  		   int fontSize, boolean bold, boolean underline, Color textColor, Color outlineColor, boolean doOutline) {
    	// Saved so the outline pass can vary alpha and still leave it unchanged.
    	float opacity = ctx.getAlpha();
    	Graphics2D g2D = ctx.getGraphics();
    	
    	// Only boldness is taken from the caller; the font is never italic, and the graphics keeps
    	// this font afterwards.
    	Font f = FontFactory2.getFont(bold, false, fontSize);
     	g2D.setFont(f);

     	// The -1 limit keeps empty pieces, so a trailing separator still adds an empty line.
     	String[] splitStrings = text.split(StringTable.get(500), -1);
    	if (splitStrings.length > 1) {
    		Rectangle r = new Rectangle();
    		// Three lines of height 16 move y up by 16, so the middle line sits on the given y.
    		int height = g2D.getFontMetrics().getHeight();
    		// center the block around this y
    		y = y - height*(splitStrings.length-1)/2;
    		r.x = x;
    		r.y = y;
    		r.height = splitStrings.length * height;
    		
    		for (int q = 0; q < splitStrings.length; q++) {
    			Rectangle r2 = drawLabelPass(ctx, splitStrings[q], x, y, outlineWidth, fontSize, bold, underline, textColor, outlineColor, doOutline);
    			// The block is as wide as its widest line and starts at the leftmost line's x.
    			r.width = Math.max(r.width, r2.width);
    			r.x = Math.min(r.x, r2.x);
    			y += height;
    		}
    		return r;
    	}

        // By default the text is centered; text that matches the string-table pattern names its
        // own justification before the first separator, and only the rest is drawn.
        String justification = StringTable.get(502);
        if (text.matches(StringTable.get(504))) {
            justification = text.split(StringTable.get(509),2)[0].toUpperCase();
            text = text.split(StringTable.get(509),2)[1];
        }
    	
    	FontMetrics fm = g2D.getFontMetrics();
        int width = fm.stringWidth(text);
        
        int textPosX = 0;
        // Text 60 wide at x 100 starts at 100 for one justification, at 70 when centered, and at
        // 40 otherwise, ending at x.
        if (StringTable.get(511).equals(justification)) {
        	textPosX = x;
        } else if(StringTable.get(502).equals(justification)) {
        	textPosX = x - width / 2;
        } else {
        	textPosX = x - width;
        }
    	
    	// The underline sits one pixel below the baseline and stops 2 pixels short of the text
    	// width; the outline pass draws it wider in the outline color so the fill pass's thin line
    	// lies on top.
    	if (underline) {
    					
			int lineSpacing = 1;
			
			float baseThickness = bold ? 1:1;
			if (doOutline) {
				g2D.setStroke(new BasicStroke(baseThickness + outlineWidth + outlineWidth));
	            g2D.setColor(outlineColor);
		        g2D.drawLine(textPosX, y+lineSpacing, textPosX+width-2, y+lineSpacing);
			} else {
				g2D.setStroke(new BasicStroke(baseThickness));
		        g2D.setColor(textColor);
		        g2D.drawLine(textPosX, y+lineSpacing, textPosX+width-2, y+lineSpacing);
			}
    	}
    	
    	
    	// Each pass draws only its own layer; the fill pass restores the opacity before drawing.
    	if (doOutline) {
            g2D.setColor(outlineColor);
            for (int q = -outlineWidth; q <= outlineWidth; q++) {
            	for (int r = -outlineWidth; r <= outlineWidth; r++) {
            		if ((q|r) == 0) continue;
            		// distance is either 1 or sqrt(2), so just calculate the product.
            		ctx.setAlpha(opacity * opacity * opacity / (1.5f + Math.abs(q)*Math.abs(r)));
            		g2D.drawString(text, textPosX+q, y+r);
            	}
            }
            ctx.setAlpha(opacity);
		} else {
            ctx.setAlpha(opacity);
            g2D.setColor(textColor);
	        g2D.drawString(text, textPosX, y);
		}
    	
        fm = g2D.getFontMetrics();
		// The box starts at the baseline y passed in, not at the text's top.
		return new Rectangle(textPosX, y, width, fm.getHeight());        
    	}
	
    /**
     * The per-line child labels are not added; this label draws them itself in renderText.
     */
    public void gatherChildren(Set children) {
        // nothing
    }
}
