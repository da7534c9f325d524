/*
 * A widget that draws a number or text label. Plain text is one line in a font shrunk to fit a
 * maximum width; text holding '#' or a newline becomes a stack of horizontally centered
 * WrappedLabel lines. Single-line text can be drawn with a drop shadow or a faded outline ring.
 * Each render also drives a counter: at most once per second the value moves one step from its
 * start toward its target and the text is rebuilt. The label therefore counts while it keeps being
 * painted.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.util.Set;

public class OutlinedLabel
extends Widget {

  private final Color textColor;
  private final Color outlineColor;
  private       Color shadowColor;
  private final int maxWidth;
  private final int fontSize;
  private final int fontStyle;
  private       String text;
  private int currentValue;
  private int startValue;
  private int targetValue;
  private Font font;
  private int textWidth;
  private int textHeight;
  private int textAscent;
  private long lastTickTime;
  private WrappedLabel[] lines;
  private boolean useShadow;
  /**
   * Outline radius in pixels; the ring covers offsets from -2 to 2 in each direction around the
   * text.
   */
  private int outlineThickness = 2;
  /**
   * Varies default names; it grows by 7 for each label constructed.
   */
  private static volatile int nameSeed = 0;

  public OutlinedLabel(final int id, final int initialValue, final int aim, final int fontSize, final int fontStyle, final java.awt.Color color) {
    this(id, initialValue, aim, fontSize, fontStyle, color, null);
  }

  public OutlinedLabel(final int id, final int initialValue, final int aim, final int fontSize, final int fontStyle, final java.awt.Color color, final java.awt.Color outline) {
    this(id, initialValue, aim, fontSize, fontStyle, color, outline, -1);
  }

  public OutlinedLabel(final int id, final int initialValue, final int aim, final int fontSize, final int fontStyle, final java.awt.Color color, final java.awt.Color outline, final int width) {
    // The default name is the string-table prefix plus nameSeed plus a thread-dependent value from
    // 0 to 6.
    this(StringTable.get(517) + (nameSeed + ((Thread.currentThread().hashCode()&0xFFFFF)%7)), id, initialValue, aim, fontSize, fontStyle, color, outline, width);
  }

  public OutlinedLabel(final String name, final int id, final int initialValue, final int aim, final int fontSize, final int fontStyle, final java.awt.Color color, final java.awt.Color outline, final int width) {
    super(id, name);
    nameSeed += 7;
    this.fontSize = fontSize;
    this.fontStyle = fontStyle;
    this.textColor = color;
    this.outlineColor = outline;
    this.maxWidth = width;
    // The text is built only after font size, style, colors and width are set, because setText
    // reads them.
    setText(""+initialValue);
    this.lastTickTime = System.currentTimeMillis();
    this.startValue = initialValue;
    this.currentValue = initialValue;
    this.targetValue = aim;
  }

  public void setText(final String text) {
    // Newlines are treated like '#', so both split the text into lines.
    final String newText = text.replace('\n', '#');
    if(newText.indexOf('#') >= 0) {
      final String[] lines = DefaultImages.split(newText, '#');
      this.lines = new WrappedLabel[lines.length];
      // Multi-line size is the sum of line heights by the widest line.
      textHeight = 0;
      textWidth = 0;
      for(int i=0; i<lines.length; i++) {
        final WrappedLabel label = new WrappedLabel(getDepth(), lines[i], fontSize, fontStyle, textColor, outlineColor, maxWidth);
        this.lines[i] = label;
        textHeight += label.getHeight();
        textWidth = Math.max(textWidth, label.getWidth());
      }
    } else {
      // Clearing lines makes render take the single-line branch with the font and metrics computed
      // here.
      this.lines = null;
      this.text = newText;
      font = buildFont(newText, fontSize, fontStyle, maxWidth);
      final FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
      textWidth = metrics.stringWidth(newText);
      textHeight = metrics.getHeight();
      textAscent = metrics.getAscent();
    }
    if(getSceneView() != null)
      getSceneView().repaint();
  }

  // shrinks the font size until the label fits into maxWidth (if one is set)
  private final Font buildFont(final String label, int fontSize, final int fontStyle, final int maxWidth) {
    do {
      final Font font = FontFactory2.getFont((fontStyle & Font.BOLD) > 0, (fontStyle & Font.ITALIC) > 0, fontSize);
      final FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
      final int width = metrics.stringWidth(label);
      if(maxWidth > 0 && width > maxWidth) {
        // Each pass lowers the size by one point; with maxWidth 0 or below, the first font is
        // returned.
        fontSize--;
        continue;
      }
      return font;
    } while(true);
  }

  protected void render(final PaintContext context) {
    final Graphics2D g2 = context.getGraphics();
    final float alpha = context.getAlpha();
    if(lines != null) {
      double x = 0, y = 0;
      for(int i=0; i<lines.length; i++) {
        final WrappedLabel line = lines[i];
        if(line == null)
          continue;
        // center each line horizontally, below the previous one
        x = (getWidth() - line.getWidth()) / 2;
        g2.translate(x, y);
        line.render(context);
        g2.translate(-x, -y);
        y += line.getHeight();
      }
    } else {
      g2.setFont(font);
      // With useShadow on, no outline is drawn even if one is set; the shadow needs shadowColor
      // and sits 1 pixel below the text.
      if(useShadow) {
        if(shadowColor != null) {
          g2.setColor(shadowColor);
          g2.drawString(text, 0f, textAscent + 1f);
        }
      } else if(outlineColor != null) {
        g2.setColor(outlineColor);
        for(int i=-outlineThickness; i<=outlineThickness; i++) {
          for(int j=-outlineThickness; j<=outlineThickness; j++) {
            if((i|j) == 0)
              continue;
            // At alpha 1, offsets on either axis get about 0.67, (1,1) gets 0.4 and (2,2) about
            // 0.18; cubing alpha makes the ring fade faster than the text.
            context.setAlpha(alpha*alpha*alpha/(1.5f+Math.abs(i)*Math.abs(j))); // fade out with distance
            g2.drawString(text, i, (float)textAscent+j);
          }
        }
        // Restores the context alpha so the main text keeps the original alpha.
        context.setAlpha(alpha);
      }
      g2.setColor(textColor);
      g2.drawString(text, 0f, (float)textAscent);
    }
    // The tick depends on repaints; if render is not called, the count pauses.
    if(System.currentTimeMillis() - lastTickTime >= 1000) {
      lastTickTime = System.currentTimeMillis();
      // Direction is fixed by start versus target: start 10, target 7 shows 9, 8, 7 over three
      // ticks, then stays; equal start and target never change.
      if(startValue > targetValue && currentValue > targetValue) {
        currentValue--;
        // setText asks the scene view for a repaint when one is attached, which keeps the count
        // going.
        setText(""+currentValue);
      } else if(startValue < targetValue && currentValue < targetValue) {
        currentValue++;
        setText(""+currentValue);
      }
    }
  }

  public int getHeight() {
    return textHeight;
  }

  public int getWidth() {
    return textWidth;
  }

  public boolean isEnabled() {
    return true;
  }

  /**
   * Has no child widgets, so nothing is added.
   */
  public void gatherChildren(final Set s) {
  }
}
