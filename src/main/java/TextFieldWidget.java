/**
 * The scene's text field: a {@link CaretTextField} that edits through the scene's own text area
 * (its alternate) while it has the focus.
 */
public class TextFieldWidget extends CaretTextField {

    private static final long serialVersionUID = 1;

    public TextFieldWidget(String displayText, SceneView scene) {
        super(displayText, scene);
    }

    /** Takes the text, caret and selection back from the scene's text area. */
    public void syncFromAlternate() {
        detachField();
    }

    /** Hands the text, caret and selection to the scene's text area, which then edits them. */
    public void switchToAlternate() {
        attachField();
    }
}
