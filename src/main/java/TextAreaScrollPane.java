import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A multi-line text area in a scroll pane. While it has the focus the scene's own text area (its
 * alternate) edits the text, markup included; the area shows what the alternate holds.
 */
public class TextAreaScrollPane extends JScrollPane implements Alignable {

    private static final long serialVersionUID = 1;
    private final JTextArea area;
    private final SceneView alternate;
    private boolean attached;

    public TextAreaScrollPane(String text, SceneView scene) {
        this.area = new JTextArea(text);
        this.alternate = scene;
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.getCaret().setBlinkRate(0);
        setViewportView(area);
    }

    public void setText(String text) {
        area.setText(text);
        if (attached)
            alternate.setText(text);
    }

    public String getText() {
        return attached ? alternate.getText() : area.getText();
    }

    public void setFont(Font f) {
        super.setFont(f);
        if (area != null)
            area.setFont(f);
    }

    public void setForeground(Color c) {
        super.setForeground(c);
        if (area != null)
            area.setForeground(c);
    }

    /** Takes the text, caret and selection back from the scene's text area. */
    public void syncFromAlternate() {
        if (attached) {
            copy();
            attached = false;
            area.getCaret().setVisible(false);
        }
    }

    /** Hands the text, caret and selection to the scene's text area, which then edits them. */
    public void switchToAlternate() {
        int start = area.getSelectionStart(), end = area.getSelectionEnd();
        int caret = area.getCaretPosition();
        alternate.setFont(area.getFont());
        alternate.setText(area.getText());
        alternate.setCaretPosition(caret == start ? end : start);
        alternate.moveCaretPosition(caret);
        alternate.setEditable(area.isEditable());
        attached = true;
        area.getCaret().setVisible(true);
        area.getCaret().setSelectionVisible(true);
    }

    /** Copies the alternate's text, caret and selection into the area. */
    private void copy() {
        String text = alternate.getText();
        int dot = alternate.getCaret().getDot(), mark = alternate.getCaret().getMark();
        if (!text.equals(area.getText()))
            area.setText(text);
        area.setCaretPosition(Math.min(mark, text.length()));
        area.moveCaretPosition(Math.min(dot, text.length()));
    }

    /**
     * Lays the pane out (it has no parent that would) and, while attached, shows the
     * alternate's text and caret and asks the scene for the next frame, so edits show at once.
     */
    public void paint(Graphics g) {
        if (attached) {
            copy();
            DefaultImages.RepaintQueue.instance.schedule(alternate);
        }
        doLayout();
        getViewport().doLayout();
        super.paint(g);
    }

    /** Keys the wrapper forwards go to the key listeners of the area; others are handled here. */
    public void processEvent(AWTEvent e) {
        if (!(e instanceof KeyEvent)) {
            super.processEvent(e);
            return;
        }
        KeyEvent ke = (KeyEvent)e;
        KeyListener[] kls = area.getKeyListeners();
        for (int i = 0; i < kls.length; i++) {
            if (ke.getID() == KeyEvent.KEY_PRESSED)
                kls[i].keyPressed(ke);
            else if (ke.getID() == KeyEvent.KEY_RELEASED)
                kls[i].keyReleased(ke);
            else if (ke.getID() == KeyEvent.KEY_TYPED)
                kls[i].keyTyped(ke);
        }
    }
}
