import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

/**
 * Lightweight text field that paints its own text, caret and selection
 * and delegates editing to an attached text component.
 */
public class CaretTextField extends Component implements TextComponent2, Alignable {
	
    private static final long serialVersionUID = 1;
    private final SceneView repainter;
    private Component target;
    private Pattern allowedPattern;
    private String lastValid = "";
    
    private JTextComponent activeField;
	private JTextComponent fallbackField;
	private float alignmentX = 0.0f;
	private String storedText;
	private int caretPos;
	private int selStart;
	private int selEnd;
	private boolean editable = true;
    private char maskChar = '\u0000';
	
    private static final Color highlightColor = new Color(128,128,255);
	private float scrollOffset = 0;
    
	public CaretTextField(final String displayText, final SceneView repainter) {
		super();
        
		this.storedText = displayText;
        this.repainter  = repainter;
        this.fallbackField = repainter;
		this.enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK |
				AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        
		this.enableInputMethods(true);
	}
    
    public void setPattern(final String regex) {
        this.allowedPattern = Pattern.compile(regex);
    }
	
	public void setForwardTarget(final Component forwardTarget) {
		this.target = forwardTarget;
	}


	public void processEvent(final AWTEvent e) {
        super.processEvent(e);
        
		if( this.target != null ) {
			this.target.dispatchEvent(e);
		}
	    if( e instanceof KeyEvent ) {
	        KeyEvent ke = (KeyEvent)e;
	        if( ke.getKeyCode() == KeyEvent.VK_DEAD_CIRCUMFLEX &&
	            ke.getID() == KeyEvent.KEY_PRESSED &&!ke.isShiftDown() && !ke.isAltDown() && !ke.isControlDown() ) {
	            this.insertText(StringTable.get(576));
	        }
	    }
		if( activeField != null ) {
		    this.repaint();
		}
	}
	
	public void insertText( String text ) {
		deleteSelection();
		String s = this.getText();
		int cp = this.getCaretPosition();
		this.setText(s.substring(0, cp) + text + s.substring(cp));
		this.setCaretPosition(cp+text.length());
	}
	
	private final void deleteSelection() {
		String s = this.getText();
		int cp = this.getCaretPosition();
		int selectionStart = this.getSelectionStart(); 
		int selectionEnd = this.getSelectionEnd();
		if( cp < 0 ) cp = 0;
		if( selectionStart < 0 ) selectionStart = cp;
		if( selectionEnd < 0 ) selectionEnd = cp;
		if( selectionStart != selectionEnd) {
			this.setText(s.substring(0, selectionStart) + s.substring(selectionEnd));
			this.setCaretPosition(selectionStart);
		}
	}
	
	
	public void paint(Graphics g) {
		g.setFont(this.getFont());
		String s = this.getValidText();
		int cp  = this.getCaretPosition(); 
		int selectionStart = this.getSelectionStart();
		int selectionEnd = this.getSelectionEnd();
        
        if( this.maskChar != '\u0000' ) {
            char[] masked = new char[s.length()];
            Arrays.fill(masked, this.maskChar);
            s = new String(masked);
        }

		if( cp < 0 ) cp = 0;
		if( selectionStart < 0 ) selectionStart = cp;
		if( selectionEnd < 0 ) selectionEnd = cp;
		
		boolean cursorAtStart = cp == selectionStart;
		
		String s1 = s.substring(0, selectionStart);
		String s2 = s.substring(selectionStart, selectionEnd);
		String s3 = s.substring(selectionEnd, s.length());
		
		// part before the selection
		final Graphics2D g2d = (Graphics2D)g;
		final FontMetrics fm = g.getFontMetrics();
		RectangularShape r1 = fm.getStringBounds(s1, g2d);
		// selected part
		RectangularShape r2 = fm.getStringBounds(s2, g2d);
		// part after selection
		RectangularShape r3 = fm.getStringBounds(s3, g2d);
		
		float sx = (float)(r1.getWidth() + (cursorAtStart?0:r2.getWidth())) ;
		
        final Dimension size = this.getSize();
        
		float totalWidth = (float)(r1.getWidth()+r2.getWidth()+r3.getWidth());
        
        scrollOffset = computeScrollOffset(scrollOffset, sx, totalWidth, size.width);
		
        int y = fm.getMaxAscent()+2;
        
		float xpad = -scrollOffset;
		if( totalWidth + 2 < size.width && this.getAlignmentX() > .99f ) {
			// align right
			xpad += size.width - totalWidth-2;
		}
        
        if( activeField != null ) {
            // caret is only drawn while a text component is attached
			if( CaretBlink.isVisible() ) {
				g2d.setColor(this.getForeground());
				g2d.drawLine((int)(sx+xpad), 3, (int)(sx+xpad), y+2);
			}
			
			DefaultImages.RepaintQueue.instance.schedule(this.repainter);
		}
		
		g2d.setColor(this.getForeground());
		g2d.drawString(s1, xpad, y);
		
		float xPixel = (float)(xpad+r1.getWidth());
		
		g2d.setColor(highlightColor);
		g2d.fill(new Rectangle2D.Double(xPixel + r2.getX(), y + r2.getY(), 
		    r2.getWidth(), r2.getHeight()));
		g2d.setColor(Color.white);
		
		g2d.drawString(s2, xPixel, y);

		float xNext = (float)(xPixel+r2.getWidth());
		g2d.setColor(this.getForeground());
		g2d.drawString(s3, xNext, y);
	}
    public int getSelectionEnd() {
        if( this.activeField != null ) {
            return this.activeField.getSelectionEnd();
        }
        return selEnd;
    }
    
    public int getSelectionStart() {
        if( this.activeField != null ) {
            return this.activeField.getSelectionStart();
        }
        return selStart;
    }


	public void setText(String t) {
	    this.lastValid = t;
		storedText = t;
		if( activeField != null ) {
			activeField.setText(t);
		} else {
			setCaretPosition(Math.min(caretPos, t.length()));
		}
	}


	public String getText() {
		if( activeField != null ) {
			return activeField.getText();
		}
		return storedText;
	}
	
	private final String getValidText() {
	    String s = this.getText();
	    if( this.allowedPattern != null &&
	        !this.allowedPattern.matcher(s).matches() ) {
	        // correct value
	        this.setText(this.lastValid);
	        return this.lastValid;
	    }
	    this.lastValid = s;
	    return s;
	}

    
    private final float computeScrollOffset( float scrollOffset, float textOffset, float totalWidth, int clientWidth ) {
        if( scrollOffset > textOffset-2 ) {
        	// to left
        	scrollOffset = textOffset-2;
        } else if( textOffset > scrollOffset+(float)clientWidth - 2 ) {
        	// to right
        	scrollOffset = textOffset+2 - (float)clientWidth;
        }
        
        if( scrollOffset + (float)clientWidth > totalWidth + 2 ) {
        	scrollOffset = totalWidth + 2 - (float)clientWidth;
        }
        
        if( scrollOffset < 0 ) scrollOffset = 0;
        
        return scrollOffset;
    }

	public void setCaretPosition(int caretPos) {
		// as on a text component, placing the caret drops the selection
		this.caretPos = this.selStart = this.selEnd = caretPos;
		if( activeField != null ) {
			activeField.setCaretPosition(caretPos);
		}
	}
    
    public void moveCaret( final int pos ) {
		this.caretPos = pos;
        if( activeField != null ) {
            activeField.moveCaretPosition(pos);
        }
    }

	public int getCaretPosition() {
		if( activeField != null ) {
			return activeField.getCaretPosition();
		}
		return caretPos;
	}
	
    public void repaint(final long tm, final int x, final int y, final int width, final int height) {
        if( repainter == null ) {
            super.repaint(tm, x, y, width, height);
        } else {
            repainter.repaint();
        }
        
    }

	public Component asComponent() {
		return this;
	}


	public boolean isEditable() {
		return editable;
	}


	public void selectAll() {
		if( activeField != null ) {
			activeField.selectAll();
		} else {
			this.selStart = 0;
			this.selEnd = storedText.length();
			this.caretPos = this.selEnd;
		}
	}


	public float getAlignmentX() {
		return this.alignmentX;
	}
	
	public void setAlignmentX( final float alignmentX ) {
		this.alignmentX = alignmentX;
	}


	public void setEditable(boolean b) {
		this.editable = b;
		if( this.activeField != null ) {
			this.activeField.setEditable(b);
		}
	}


	public void detachField() {
		if( this.activeField != null ) {
			this.storedText = this.activeField.getText();
			this.caretPos = this.activeField.getCaretPosition();
			this.selStart = this.activeField.getSelectionStart();
			this.selEnd = this.activeField.getSelectionEnd();
			this.activeField = null;
		}
	}


	public void attachField() {
		this.activeField = fallbackField;
		activeField.setFont(this.getFont());
		activeField.setText(this.storedText);
		activeField.setCaretPosition(this.caretPos);
		activeField.setSelectionStart(this.selStart);
		activeField.setSelectionEnd(this.selEnd);
		activeField.setEditable(this.editable);
	}


    public void setMaskChar(final char echoChar) {
        this.maskChar = echoChar;
    }
    
}
