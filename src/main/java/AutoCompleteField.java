import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 Editable textfield with automatic drop-down suggestions
 */
public class AutoCompleteField extends ComponentWrapper implements ActionListener {
    private final CaretTextField textField;
    private int fieldWidth, fieldHeight;
    private boolean searchEnabled;
    private String[] items;
    private Color background;
    private Color selectedColor,errorColor,borderColor,clearButtonColor,hintColor;
    private int fontSize=12;
    private SearchableList popup;
    private int padding=4;
    private String hint = null;
    private Color hintTextColor;
    private boolean invalid=false;
    private String text;
    private String skin, url;

    public AutoCompleteField(int width, String id,SceneView sceneView) {
        super(width, sceneView, id, width, width, new CaretTextField("",sceneView));

        textField=(CaretTextField) this.getComponent();
        textField.setFont(FontFactory2.getFont(false, false,fontSize));
        textField.addKeyListener(new KeyHandler());
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        setTextColor(Color.black);
        textField.setBackground(Color.black);
        background= Color.white;
        selectedColor =background;
        errorColor=Color.red;
        borderColor=new Color(133,150,174);
        clearButtonColor=new Color(0,0,255);
        hintColor=new Color(174,174,174);
        hintTextColor=hintColor;
    }

    /**
     Auto complete field has a dropdown list that can be programmatically manipulated using this calls
     */
    public SearchableList getSuggestionList(){
        ensurePopup();
        return popup;
    }
    /**
     TextField color is maintained in the foreground color of the textfield component
     */
    public void setTextColor(Color textColor) {
        textField.setForeground(textColor);
    }

    public void useFocusColor(){
        //background color when the field has keyboard focus.
        setSelectedColor(new Color(253,255,215));
    }

    public void setSelectedColor(Color selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    protected void render(PaintContext pContext) {
        Graphics2D g=pContext.getGraphics();

        if (invalid){
            g.setColor(errorColor);
        }
        else if (getSceneView()!=null && getSceneView().canFocus(this)){
            g.setColor(selectedColor);
        }
        else{
            g.setColor(background);
        }
        g.fillRect(0,0,getWidth(),getHeight());

        g.setColor(borderColor);
        g.drawRect(0,0,getWidth(),getHeight());

        g.setColor(clearButtonColor);
        // The clear cross sits 9 pixels in from the right edge and spans 3 pixels each way;
        // handleMouse repeats these numbers for hit testing, so the two must change together.
        int x=getWidth()-9;
        int y=getHeight()/2;
        int w=3;
        int h=w;
        g.drawLine(x+w,y+h,x-w,y-h);
        g.drawLine(x+w,y-h,x-w,y+h);
        // The second pair of lines, shifted one pixel right, makes the cross two pixels thick.
        g.drawLine(x+w+1,y+h,x-w+1,y-h);
        g.drawLine(x+w+1,y-h,x-w+1,y+h);
        //starting padding
        g.translate(5,0);
        FontMetrics fm=g.getFontMetrics();
        if (popup!=null && popup.getSelectedItem()!=null){
            // Once a popup item is selected, the rest of that item past the typed prefix is drawn
            // in the hint color after the typed text, so the field reads as an inline completion.
            g.setColor(hintColor);
            String typedString=textField.getText();
            g.setFont(textField.getFont());

            String fullString="";
            if (popup.getSelectedItem()==null){
                fullString=popup.getItems()[0];
            }
            else {
                fullString=popup.getSelectedItem();
            }
            // The ghost text needs an item that, shortened to the field width, is still longer
            // than the typed text; else nothing is drawn here.
            fullString=FontFactory2.ellipsize(fullString, this.getWidth()-25, g.getFont(),"");
            if (fullString.length()>typedString.length()){
                // The suffix starts at the typed length and is placed at the pixel width of the
                // typed text, so it lines up after the caret text.
                g.drawString(fullString.substring(typedString.length()), fm.stringWidth(typedString), fm.getAscent()+2);
            }
        }

        if (textField.getText().length()>0){
            g.setColor(textField.getForeground());
            super.render(pContext);
        }
        else if (getHint()!=null && (popup==null || popup.getSelectedItem()==null)){
            g.setColor(hintTextColor);
            g.drawString(getHint(),0,fm.getAscent()+2);
        }
    }

    public int getHeight(){
        return fieldHeight;
    }
    public int getWidth(){
        return fieldWidth;
    }

    public void setText(String string) {
        this.text=string;
        textField.setText(string);
    }

    public void setItems(String[] items) {
        this.items=items;
    }

    /** Kept for the element record; nothing reads it. */
    public void setSkin(String skin) {
        this.skin = skin;
    }

    /** Kept for the element record; nothing reads it. */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }
    public void setWidth(int width) {
        this.fieldWidth=width;
        // The inner text field is 20 pixels narrower than the field, which leaves room for the
        // clear cross.
        textField.setSize(width-20, textField.getHeight());
    }
    public void setHeight(int height) {
        this.fieldHeight=height;
        this.textField.setSize(this.textField.getWidth(), height);
    }


    public boolean isEnabled() {
        return true;
    }

    public void handleMouse(MouseEvent e) {
        int x=getWidth()-9;
        int y=getHeight()/2;
        int w=3;
        int h=w;
        //mouse position in this field's coordinates.
        Point2D point = this.toLocal(e.getX(), e.getY());
        int lx=(int)point.getX();
        int ly=(int)point.getY();
        // The hit box reaches x+w+1 to cover the extra column drawn for the thick cross. With
        // width 100 and height 20 it spans x 88..95 and y 7..13.
        if (((x-w) <=lx && lx <=(x+w+1)) &&
                ((y-h)<=ly && ly<=(y+h))){
            // Only a press clears the text; moves over the cross merely change the cursor.
            if (e.getID()==MouseEvent.MOUSE_PRESSED){
                textField.setText("");
                invalid=false;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else {
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
        super.handleMouse(e);
    }

    public void ensurePopup(){
        if (popup==null){
            // The popup is built once from the items set at that moment. Later setItems calls
            // reach it only through updateSuggestions.
            popup=new SearchableList(this,null,items,this);
            popup.setFontSize(textField.getFont().getSize());
        }
    }

    private final void updateSuggestions(){
        ensurePopup();
        // With no items the popup is closed and emptied rather than shown with every entry.
        if (items==null || items.length==0){
            this.popup.close();
            popup.setItems(null,null);
            return;
        }
        String filter=textField.getText().toLowerCase();
        // One trailing character matching the looked-up string is dropped before matching, so it
        // never blocks a prefix match.
        if (filter.endsWith(StringTable.get(23692))){
            filter=filter.substring(0,filter.length()-1);
        }
        Vector<String> suggestions=new Vector<String>();
        for (int i = 0; i < items.length; i++) {
            // Matching is a case-insensitive prefix test, and the order of items is kept.
            if (items[i].toLowerCase().startsWith(filter)) {
                suggestions.add(items[i]);
            }
        }
        invalid=false;

        String[] filtered=new String[suggestions.size()];
        for (int i = 0; i < suggestions.size(); i++) {
            filtered[i]=suggestions.get(i).toString();
        }
        popup.setItems(null,filtered);
        // The popup receives the raw typed text, not the lowercased filter.
        popup.filter=textField.getText();
        popup.openAtCenter();
    }

    /**
     Hook for subclasses; does nothing by default.
     */
    public void onDismiss(){

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //Safe handling of null action codes.
        String text=e.getActionCommand();
        // A null action command leaves the current text unchanged.
        if (text==null) return;
        textField.setText(text);
    }

    public void setHint(String text) {
        this.hint = text;
    }

    public boolean isPopupVisible() {
        ensurePopup();
        // ensurePopup creates the popup first, so this never reads a null popup.
        return getSuggestionList().open;
    }

    public String getHint(){
        return this.hint;
    }

    public void setFontSize(int size){
        textField.setFont(textField.getFont().deriveFont((float) size));
        if (popup!=null){
            popup.setFontSize(size);
        }

    }

    private class KeyHandler implements KeyListener {
        final AutoCompleteField owner=AutoCompleteField.this;
        @Override
        public void keyPressed(KeyEvent e) {
            // Presses and typed keys both refresh the suggestions, so a single keystroke may
            // rebuild the list more than once.
            keyTyped(e);
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Tab and Enter refresh only while the popup is closed, so they never rebuild a list
            // the user is choosing from.
            if (e.getKeyCode()==KeyEvent.VK_TAB || e.getKeyCode()==KeyEvent.VK_ENTER){
                if (AutoCompleteField.getPopupOf(owner)!=null && AutoCompleteField.getPopupOf(owner).open){
                    //nothing to do while the popup is open
                }
                else{
                    //do regular completion as user types
                    keyTyped(e);
                }
            }
            else {
                keyTyped(e);
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            AutoCompleteField.refreshSuggestions(owner);
        }
    }



    static SearchableList getPopupOf(AutoCompleteField owner) {
        return owner.popup;
    }


    static void refreshSuggestions(AutoCompleteField owner) {
        owner.updateSuggestions();
    }
}
