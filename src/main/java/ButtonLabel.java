/*
 * Draws a text button as a three-slice image frame (left cap, stretched middle, right cap) with
 * its label on top. The frame and text color depend on whether the button is selected and whether
 * the mouse hovers over it. The button counts as selected when it or any added child is selected.
 * Its width is fixed at construction from the label's measured width plus padding, while its
 * height is the value the caller passed. The static loadImages must run before the short
 * constructor, or before the long one given null border images, since both copy the shared default
 * frames.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.RectangularShape;
import java.util.Set;
import java.util.Vector;

public class ButtonLabel extends Widget {

    private boolean expanded = true;
    private boolean selected = false;
    private boolean italic = false;
    private Cursor hoverCursor = null;
    private boolean linked = true;

    /**
     * Default frame shared by every instance built without its own border images; null until
     * loadImages runs.
     */
    private static CachedImage[] normalImages;
    private static CachedImage[] selectedImages;
    /**
     * Frame drawn when no other state applies; index 0 is the left cap, 1 the stretched middle and
     * 2 the right cap.
     */
    private CachedImage[] frameImages;
    private CachedImage[] activeFrameImages;
    /**
     * Null for the default frames, so hovering then keeps the normal frame.
     */
    private CachedImage[] hoverFrameImages;

    /**
     * Guards loadImages so the shared arrays are filled once per class; later calls, even with
     * another loader, keep the first images.
     */
    private static boolean imagesLoaded = false;
    /**
     * Serves both as the widget width and as the total width the three frame slices must span.
     */
    private int textWidth;
    private String label;
    private int height;
    /**
     * Holds ButtonLabel instances only, since the child scans cast each element.
     */
    private Vector children;
    private int fontSize;
    private int padding;
    private Color textColor;
    private Color hoverTextColor;
    private Object userData;
    private double shadowRatio = .45d;
    private Color outlineColor;

    public static void loadImages(ResourceLoader resourceLoader) {
        if (!imagesLoaded) {
            normalImages = new CachedImage[3];
            selectedImages = new CachedImage[3];
            normalImages[0] = resourceLoader.loadImage(StringTable.get(2147));
            normalImages[1] = resourceLoader.loadImage(StringTable.get(2177));
            normalImages[2] = resourceLoader.loadImage(StringTable.get(2207));
            selectedImages[0] = resourceLoader.loadImage(StringTable.get(2237));
            selectedImages[1] = resourceLoader.loadImage(StringTable.get(2265));
            selectedImages[2] = resourceLoader.loadImage(StringTable.get(2293));
            imagesLoaded = true;
        }
    }

    /**
     * Uses the shared default frames, no outline and no hover frame.
     */
    public ButtonLabel(int id, String name, String label, int height, int fontSize, boolean selected,
            int padding, Color textColor, Object userData) {
        this(id, name, label, height, fontSize, selected, padding, textColor, null, null, null, null, userData);
    }

    public ButtonLabel(int id, String name, String label, int height, int fontSize, boolean selected,
            int padding, Color textColor, Color outlineColor, CachedImage[] borderImages,
            CachedImage[] selectBorderImages, CachedImage[] hoverBorderImages, Object userData) {
        super(id, name);
        this.label = label;
        this.height = height;
        this.fontSize = fontSize;
        this.selected = selected;
        this.padding = padding;
        this.textColor = textColor;
        this.children = new Vector();
        // Derived from the text color here; setHoverTextColor can replace it later.
        this.hoverTextColor = FontFactory2.getHighlightColor(textColor);
        if (borderImages != null) {
            frameImages = borderImages;
            activeFrameImages = selectBorderImages;
            hoverFrameImages = hoverBorderImages;
        } else {
            // Copies the static array references as they are now, so loadImages must already have
            // run for render to find images.
            frameImages = normalImages;
            activeFrameImages = selectedImages;
            hoverFrameImages = null;
        }
        Font font = FontFactory2.getFont( true, false, fontSize);
        RectangularShape bounds = font.getStringBounds(label, new FontRenderContext(null, true, false));
        // A label measuring 60.7 pixels with padding 10 gives 70, since the cast drops the
        // fraction before the padding is added.
        textWidth = (int) bounds.getWidth() + padding;
        this.userData = userData;
        this.outlineColor = outlineColor;
    }

    protected void render(PaintContext paintContext) {
        boolean hover = false;
        boolean sel = selected || hasSelectedChild();
        if (paintContext.hasMouse()) {
            hover = this.contains(paintContext.getMouseX(), paintContext.getMouseY());
        }

        // The hover cursor is only requested while the button is not selected.
        if (hover && !sel && getHoverCursor() != null)
            paintContext.setCursor(getHoverCursor());

        Graphics2D graphics = paintContext.getGraphics();
        DefaultImages.setAntialiased(graphics, true);
        // Selection takes precedence over hover; hover frames apply only when unselected and
        // present.
        CachedImage[] actImages = frameImages;
        if (!sel) {
            if (hover && hoverFrameImages != null)
                actImages = hoverFrameImages;
        } else if (sel && activeFrameImages != null)
            actImages = activeFrameImages;

        graphics.drawImage(actImages[0].getImage(), 0, 0, actImages[0].getWidth(null),
                actImages[0].getHeight(null), null);
        // With textWidth 100 and caps 8 pixels wide, the middle is stretched to 84 pixels starting
        // at x 8, and the right cap is drawn at x 92; all three use the left cap's height.
        graphics.drawImage(actImages[1].getImage(), actImages[0].getWidth(null), 0,
                textWidth - (actImages[0].getWidth(null) + actImages[2].getWidth(null)),
                actImages[0].getHeight(null), null);
        graphics.drawImage(actImages[2].getImage(), textWidth - actImages[2].getWidth(null), 0,
                actImages[2].getWidth(null), actImages[0].getHeight(null), null);

        // The font's first flag is set while this button or any direct child is expanded.
        graphics.setFont(
                FontFactory2.getFont((expanded || hasExpandedChild()), this.italic, fontSize));
        FontMetrics metrics = graphics.getFontMetrics();
        RectangularShape bounds = metrics.getStringBounds(label, graphics);
        double textHeight = bounds.getHeight();

        // Half the padding sits before the text, which centers it within the padded width; padding
        // 10 starts the text at x 5.
        int x = padding / 2;
        // Baseline sits half the text height down plus a share of the height; with text height 14,
        // height 20 and the default 0.45 this gives 7 + 9 = 16.
        int y = (int) (textHeight / 2d + height * shadowRatio);

        // shadow outline
        if (outlineColor != null && !hover) {
            // Draws the label at each of the 24 offsets in a 5 by 5 grid around the text, with
            // alpha cubed divided by 1.5 plus the product of the offset sizes. At alpha 1, offset
            // (1, 0) gets about 0.67 and offset (2, 2) about 0.18, so the corners fade most.
            float alpha = paintContext.getAlpha();
            graphics.setColor(outlineColor);
            for (int ix = -2; ix <= 2; ix++)
                for (int iy = -2; iy <= 2; iy++) {
                    if ((ix | iy) == 0) continue;
                    paintContext.setAlpha(alpha * alpha * alpha / (1.5f + Math.abs(ix) * Math.abs(iy)));
                    graphics.drawString(label, x + ix, y + iy);
                }
            // Restores the caller's alpha so the foreground text and later drawing are not dimmed.
            paintContext.setAlpha(alpha);
        }

        // foreground text
        graphics.setColor(textColor);
        if (hover && !sel)
            graphics.setColor(hoverTextColor);
        graphics.drawString(label, x, y);
    }

    /**
     * Checks direct children only, not deeper descendants.
     */
    private final boolean hasExpandedChild() {
        for (int i = 0; i < children.size(); i++) {
            if (((ButtonLabel) children.get(i)).expanded)
                return true;
        }
        return false;
    }

    private final boolean hasSelectedChild() {
        for (int i = 0; i < children.size(); i++) {
            if (((ButtonLabel) children.get(i)).isSelected())
                return true;
        }
        return false;
    }

    public int getWidth() {
        return textWidth;
    }

    /**
     * Height is the value passed to the constructor, not a measured size.
     */
    public int getHeight() {
        return height;
    }

    public void addChild(ButtonLabel child) {
        children.add(child);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Unlinked buttons report no value; linked ones report their widget name.
     */
    public Object getValue() {
        return linked ? this.getName() : null;
    }

    public Object getUserData() {
        return userData;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setShadowRatio(double ratio) {
        this.shadowRatio = ratio;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHoverTextColor(Color hoverTextColor) {
        this.hoverTextColor = hoverTextColor;
    }

    /**
     * Adds only the shared default frames, not custom frame arrays passed to the constructor.
     */
    public void gatherChildren(Set resources) {
        addImages(resources, normalImages);
        addImages(resources, selectedImages);
    }

    public void setHoverCursor(Cursor hoverCursor) {
        this.hoverCursor = hoverCursor;
    }

    public Cursor getHoverCursor() {
        return hoverCursor;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

}
