import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.RectangularShape;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Label drawn inside a nine-part image frame, with an optional outline
 * around the text.
 */
public class FramedLabel extends Widget {
	
    private static ResourceLoader resourceLoader;
    
    /**
     * Sets the loader used to load the frame images.
     */
    public static void setResourceLoader(final ResourceLoader rl) {
        resourceLoader = rl;
    }
    
    
    private static final String[] suffixes = new String[] {
        StringTable.get(3697), StringTable.get(3705), StringTable.get(3713), StringTable.get(3721), StringTable.get(3729), StringTable.get(3737), StringTable.get(3745), 
        StringTable.get(3753), StringTable.get(3761)
    };
    
    private CachedImage[] edgeImages;

    private CachedImage[] altEdgeImages;
    
    private String label;
    private int fontSize;
    private int width;
    private int height;
    private Color textColor;
    private Color outlineColor = null;
    private Font font;

    private int padding;
    
    private int outlineWidth = 2;
    private int styleIndex;
    private String tag;
    private boolean pressedOffset = true;
    private boolean centeredText = false;
    private boolean imagesEnabled = true;
    private boolean outlined;
    
    /**
     * Layout: [0][1][2]
     *         [3][4][5]
     *         [6][7][8]
     */
    public FramedLabel(final int id, final String name, final String imagePrefix, 
                       final String altImagePrefix,
                       final int height, final int padding, 
                       final String label, final int fontSize,
                       final Color textColor, final Color outlineColor,
                       final String tag, final boolean centeredText) {
    	super(id, name);
        this.label = label.trim();
        this.tag = tag;
        this.fontSize = fontSize;
        this.height = height;
        this.setTextColor(textColor);
        this.outlineColor = outlineColor;
        this.padding = padding;
        
        if( imagePrefix != null ) {
            this.loadImages(imagePrefix, altImagePrefix);
        }

        this.font = FontFactory2.getFont( true, false, this.fontSize );
        
        RectangularShape bounds = font.getStringBounds( label, new FontRenderContext(null, true, false) );
        
        this.centeredText = centeredText;
        
        this.width = (int)(this.centeredText?0:bounds.getWidth()) + ((imagePrefix!=null?this.edgeImages[0].getWidth(this.getSceneView()):0)<<1) + 
						(this.padding<<1);
    }    

    public FramedLabel(final int id, final String name, final String imagePrefix, 
            final String altImagePrefix,
            final int height, final int padding, 
            final String label, final int fontSize,
            final Color textColor, final Color outlineColor,
            final String tag) {
    	this(id, name, imagePrefix, altImagePrefix, height, padding, label, fontSize, textColor, outlineColor, 
    			tag, false);    	
    }
    
    private final void loadImages(final String prefix, final String altPrefix) {
        this.edgeImages = new CachedImage[9];
        for(int j = 0; j < 9; j++) {
            this.edgeImages[j] = resourceLoader.loadImage(StringTable.get(3684)+prefix+suffixes[j]);
        }
        if( altPrefix != null ) {
            this.altEdgeImages = new CachedImage[9];
            for(int j = 0; j < 9; j++) {
                this.altEdgeImages[j] = resourceLoader.loadImage(StringTable.get(3684)+altPrefix+suffixes[j]);
            }
        }
    }

    protected synchronized void render(final PaintContext paintContext) {
    	boolean hover = false;
    	int os = 0;
    	Graphics2D g2d = paintContext.getGraphics();
        if( paintContext.hasMouse() && this.imagesEnabled) {
        	hover = this.contains(paintContext.getMouseX(), paintContext.getMouseY());
        	os = (hover && 	paintContext.isMouseDown() && this.pressedOffset)?1:0;        	
        }
        
	    CachedImage[] actEdgeImages = this.edgeImages;
	    if( hover && this.altEdgeImages != null && this.imagesEnabled ) {
	        actEdgeImages = this.altEdgeImages;
	    }
        if( actEdgeImages != null ) {
    	    ImageObserver io = paintContext.getObserver(actEdgeImages[0]);
    	    g2d.drawImage(actEdgeImages[0].getImage(), 0, 
    	                  os!=0?2:0, io);
    	    
    	    final int corner = actEdgeImages[0].getWidth( null );
    	    io = paintContext.getObserver(actEdgeImages[1]);
    	    g2d.drawImage(actEdgeImages[1].getImage(), corner, 
    	                  os!=0?2:0, width - (corner<<1),
    	                  actEdgeImages[1].getHeight( io ), io);
    	    
    	    io = paintContext.getObserver(actEdgeImages[2]);
    	    g2d.drawImage(actEdgeImages[2].getImage(), width - corner, 
    	                  os!=0?2:0, io);
    	    
    	    final int cornerHeight = actEdgeImages[0].getHeight(null);
    	    io = paintContext.getObserver(actEdgeImages[3]);
    	    g2d.drawImage(actEdgeImages[3].getImage(), 0, 
    	                  (os!=0?2:0)+cornerHeight, 
    	                  corner, this.height - (cornerHeight<<1), io);

    	    io = paintContext.getObserver(actEdgeImages[4]);
    	    g2d.drawImage(actEdgeImages[4].getImage(), corner, 
    	                  (os!=0?2:0)+cornerHeight, width - (corner<<1),
    	                  this.height - (cornerHeight<<1), io);

    	    io = paintContext.getObserver(actEdgeImages[5]);
    	    g2d.drawImage(actEdgeImages[5].getImage(), width - corner, 
    	                  (os!=0?2:0)+cornerHeight, 
                          corner, this.height - (cornerHeight<<1), io);
    	    
    	    final int bottomRowY = this.height - cornerHeight;
    	    io = paintContext.getObserver(actEdgeImages[6]);
    	    g2d.drawImage(actEdgeImages[6].getImage(), 0, 
    	                  (os!=0?2:0)+bottomRowY, io);

    	    io = paintContext.getObserver(actEdgeImages[7]);
    	    g2d.drawImage(actEdgeImages[7].getImage(), corner, 
    	                  (os!=0?2:0)+bottomRowY, width - (corner<<1), 
    	                  actEdgeImages[7].getHeight(io), io);

    	    io = paintContext.getObserver(actEdgeImages[8]);
    	    g2d.drawImage(actEdgeImages[8].getImage(), width - corner, 
    	                  (os!=0?2:0)+bottomRowY, io);

        }
        
        g2d.setFont(this.font);
        final RectangularShape rs = g2d.getFontMetrics().getStringBounds( this.label, g2d);
        double fontHeight = rs.getHeight();
        double fontWidth  = rs.getWidth();

        // center label
        int x = (int)(this.width - fontWidth + 1.0)/2;
        // adjust vertical position WITHIN frame        
        int y = (os!=0?2:0) + (int) (fontHeight/2.0+this.height*.45)-1;
        
        if( this.endsWithControlChar(this.label) ) {
            // shift by one pixel when the label ends with a control character
            x += 1;                
        }
        
        // shadow outline
        if( this.outlineColor != null ) {
            float alpha = paintContext.getAlpha();
            g2d.setColor(this.outlineColor);
            for( int ix = -this.outlineWidth; ix <= this.outlineWidth; ix++ ) {
                for( int iy = -this.outlineWidth; iy <= this.outlineWidth; iy++ ) {
                    if( (ix | iy) == 0 ) continue;
                    paintContext.setAlpha(alpha*alpha*alpha/(1.5f+Math.abs(ix)*Math.abs(iy)));
        		    g2d.drawString(this.label, x + ix, y + iy);
        		    
        		    if( this.outlined )
        		        g2d.drawLine(x + ix, y+2+iy, (int)(x + ix + rs.getWidth()), y+2+iy);		    
                }
            }
            paintContext.setAlpha(alpha);
        }
        
        // foreground text
        g2d.setColor( this.getTextColor() );
        g2d.drawString(this.label, x, y);	
        
        if( this.outlined )
            g2d.drawLine(x, y+2, (int)(x + rs.getWidth()), y+2);
        
    }

	
    public void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}
    
    public int getWidth() {
        return this.width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }

    public void setTag( Object tag ) {
        this.tag = tag == null?null:tag.toString();        
    }
    
    public Object getValue() {
        return this.tag;
    }
    
    public void setOutlineWidth(int outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    /** Kept for the element record; nothing reads it. */
    public void setStyleIndex(int styleIndex) {
        this.styleIndex = styleIndex;
    }
    
    public void setPressedOffset(boolean pressedOffset) {
        this.pressedOffset = pressedOffset;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public synchronized void setImagePrefix(String imagePrefix) {
        this.loadImages(imagePrefix, null);
    }
    
    public void setImagesEnabled(boolean imagesEnabled) {
        this.imagesEnabled = imagesEnabled;
    }
    
    public boolean endsWithControlChar(final String testStr) {
        if( testStr.equals("") ) return false;
        
        return label.charAt(label.length()-1) >= '\u0000' && label.charAt(label.length()-1) <= '\u0009';
    }

	public void gatherChildren(Set resources) {
		addImages(resources, altEdgeImages );
		addImages(resources, edgeImages );
	}

    
    public void setTextColor(final Color textColor) {
        this.textColor = textColor;
    }
    
    public Color getTextColor() {
        return textColor;
    }
}
