import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Check box painted by its scene: a box with a check mark, or an image per state when images are
 * given (see {@link ToggleItem}). A click on the wrapping widget toggles it and fires its actions.
 */
public class CheckBox extends JCheckBox implements Checkable {

    /** Draw the focus mark. */
    public boolean showFocus = true;

    private final DefaultImages images;
    private final Hashtable stateImages = new Hashtable();
    private final Color boxColor, borderColor, checkColor;
    private Color normalBackground, hoverBackground;
    private boolean toggle = true;
    private SceneView scene;

    /**
     * @param images where state images are loaded from
     * @param boxColor inside of the box
     * @param textColor the label
     * @param borderColor outline of the box and of the component
     * @param checkColor the check mark
     */
    public CheckBox(DefaultImages images, String label, Color boxColor, Color textColor,
            Color borderColor, Color checkColor) {
        super(label);
        this.images = images;
        this.boxColor = boxColor;
        this.borderColor = borderColor;
        this.checkColor = checkColor;
        setForeground(textColor);
        setIcon(new BoxIcon());
        setDoubleBuffered(false);
        setModel(new JToggleButton.ToggleButtonModel() {
            public void setSelected(boolean b) {
                // a click changes the state only while toggling is on
                if (toggle || !isPressed())
                    super.setSelected(b);
            }
        });
        getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (scene != null)
                    scene.repaint();
            }
        });
    }

    /** Background behind the box, normally and while the mouse is over it; null paints none. */
    public void setBackgroundColors(Color normal, Color hover) {
        this.normalBackground = normal;
        this.hoverBackground = hover;
    }

    public void setBorderVisible(boolean b) {
        setBorderPainted(b);
    }

    /** Applies the colours and flags set so far. */
    public void init() {
        setFocusPainted(showFocus);
        setOpaque(normalBackground != null);
        if (normalBackground != null)
            setBackground(normalBackground);
        setRolloverEnabled(hoverBackground != null);
        setBorder(BorderFactory.createLineBorder(borderColor));
    }

    /** Loads the image shown for a state key. */
    public void putImage(String stateKey, String imageName) {
        stateImages.put(stateKey, images.loadImage(imageName));
    }

    /** The icon for a state key: its image, or the plain box when it has none. */
    Icon iconFor(String stateKey) {
        CachedImage image = (CachedImage)stateImages.get(stateKey);
        return image == null || image.getImage() == null ? null : new ImageIcon(image.getImage());
    }

    /** False makes a click fire the actions without changing the state. */
    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    /** The scene that paints this box, asked for a frame when the state changes. */
    public void setScene(SceneView scene) {
        this.scene = scene;
    }

    /** The model: its actions carry no command, unlike the box's own. */
    public ButtonModel getActionSource() {
        return getModel();
    }

    public boolean isChecked() {
        return isSelected();
    }

    protected void paintComponent(Graphics g) {
        if (hoverBackground != null && getModel().isRollover()) {
            g.setColor(hoverBackground);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    /** The default box: filled, outlined and, when selected, checked. */
    private class BoxIcon implements Icon {
        public int getIconWidth() {
            return 13;
        }

        public int getIconHeight() {
            return 13;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(boxColor);
            g.fillRect(x, y, 12, 12);
            g.setColor(borderColor);
            g.drawRect(x, y, 12, 12);
            if (isSelected()) {
                g.setColor(checkColor);
                g.drawLine(x + 3, y + 6, x + 5, y + 9);
                g.drawLine(x + 5, y + 9, x + 9, y + 3);
                g.drawLine(x + 3, y + 5, x + 5, y + 8);
                g.drawLine(x + 5, y + 8, x + 9, y + 2);
            }
        }
    }
}
