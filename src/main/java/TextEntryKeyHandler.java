/*
 * Drives a text-entry widget from key releases and server messages. Most keys reselect the
 * suggestion list by text and, when the trimmed text changed, schedule a lookup record carrying
 * the element name's hash, the form id and the text. Matching replies fill the suggestion list
 * through displayResults. For token fields, Enter submits the text as a mode-2 record and adds it
 * as a token. Two further record types, accepted only for token fields, replace or update the
 * field's items. init or onNameChange must set element and session before keys or messages arrive.
 */
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TextEntryKeyHandler
extends KeyAdapter
implements MessageHandler, NameChangeListener {

  /**
   * Last text queued or submitted; a release whose text equals it, ignoring case, schedules
   * nothing.
   */
  private String lastSentText = null;
  private Widget element;
  private SearchableList controller;
  private ResourceLoader session;
  private int formId;
  private boolean isCollection;
  /**
   * Last text submitted with Enter, which stops the same text being submitted twice in a row.
   */
  private String lastSubmittedText = null;

  public TextEntryKeyHandler() {
  }

  public TextEntryKeyHandler(final SearchableList elementPanel, final ResourceLoader session, final Widget element, final int formId) {
    this();
    init(elementPanel, session, element, formId);
  }

  public void init(final SearchableList elementPanel, final ResourceLoader session, final Widget element, final int formId) {
    this.controller = elementPanel;
    this.session = session;
    this.element = element;
    this.formId = formId;
    // Token fields get the Enter submission path and subscribe to all three message types.
    isCollection = (element instanceof TokenField);
  }

  private final String getElementText() {
    if(element instanceof ComponentWrapper) {
      final Component c2 = ((ComponentWrapper)element).getComponent();
      if(c2 instanceof TextComponent2)
        return ((TextComponent2)c2).getText();
    }
    return "";
  }

  private final void setElementText(final String text) {
    if(element instanceof ComponentWrapper) {
      final Component c2 = ((ComponentWrapper)element).getComponent();
      if(c2 instanceof TextComponent2)
        ((TextComponent2)c2).setText(text);
    }
  }

  public void keyReleased(final KeyEvent e) {
    // For widgets without a TextComponent2, getElementText returns an empty string.
    final String s = getElementText() != null ? getElementText().trim() : null;
    switch(e.getKeyCode()) {
    case KeyEvent.VK_ENTER:
    case KeyEvent.VK_TAB:
    case KeyEvent.VK_LEFT:
    case KeyEvent.VK_RIGHT:
    case KeyEvent.VK_UP:
    case KeyEvent.VK_DOWN:
      // Enter, Tab and arrow keys skip reselecting the suggestion by text.
      break;
    default:
      if(getController() != null) {
        getController().selectItem(s);
      }
    }

    if(isCollection && KeyEvent.VK_ENTER == e.getKeyCode()) {
      // Submission is skipped for text under 3 characters, while the suggestion list is open, or
      // for a repeat of the last submission.
      if (s == null || s.trim().length() < 3 || (getController() != null && getController().open) || lastSubmittedText != null && lastSubmittedText.equalsIgnoreCase(s)) {
        // dont repeat
        return;
      }
      // The element name becomes the active key; records echoed back must carry it for
      // handleMessage to accept them.
      session.setActiveKey(element.getName());
      final DataRecord rec = session.getRecordFactory().create(StringTable.get(23641));
      rec.setString(StringTable.get(21259), session.getActiveKey());
      rec.setInt(StringTable.get(23610), 2);
      final DataRecord cmd = rec.createChild(StringTable.get(23621));
      cmd.setString(StringTable.get(2018), element.getName());
      cmd.setString(StringTable.get(1697), s);
      rec.add(StringTable.get(23621), cmd);
      session.send(rec);
      lastSubmittedText = s;
      if (element instanceof TokenField)
        ((TokenField)element).addItem(s, s);
      lastSentText = s;
      setElementText("");
      return;
    }
    // Case is ignored, so changing only letter case sends no new lookup.
    if (lastSentText != null && s.equalsIgnoreCase(lastSentText))
      return;
    session.setActiveKey(element.getName());
    // The task's key is the element name; its hash goes into the record and handleMessage matches
    // replies against element.getName().hashCode().
    session.schedule(new TimedTask(DefaultImages.now() + TokenField.HIDE_DELAY_NANOS, element.getName()) {
      private final String text = s;
      public void execute() {
        final DataRecord rec = session.getRecordFactory().create(StringTable.get(23677));
        rec.setLong(StringTable.get(23668), getKey().hashCode());
        rec.setLong(StringTable.get(23684), formId);
        rec.setString(StringTable.get(23652), text);
        session.send(rec);
      }
    });
    lastSentText = s;
  }

  public boolean handleMessage(final Message msg) {
    if(!(msg instanceof DataRecord))
      return false;
    // If the element is gone from its scene or replaced by another with the same name, the handler
    // unsubscribes itself and declines the message.
    if(element.getSceneView() == null || element.getSceneView().getElement(element.getName()) != element) {
      if(element.getSceneView() != null)
        unsubscribe(element.getSceneView().getStage(), this);
      return false;
    }
    final DataRecord rec = (DataRecord)msg;
    if(StringTable.get(23595).equals(msg.getType())) {
      // Accepts only records carrying the current active key and mode 4, the mode DelayedKeyBinder
      // uses by default.
      if(rec.getString(StringTable.get(21259)).equals(session.getActiveKey()) && rec.getInt(StringTable.get(23610)) == 4) {
        final Vector v = rec.getVector(StringTable.get(23621));
        final Iterator it = v.iterator();
        // only the first entry is checked
        if(it.hasNext() && ((DataRecord)it.next()).getString(StringTable.get(2018)).equals(element.getName())) {
          if(element instanceof TokenField) {
            ((TokenField)element).setItems(v);
          }
          return true;
        }
      }
    } else if(StringTable.get(23641).equals(msg.getType())) {
      // The nested record's name must equal this element's name, as well as the active key
      // matching.
      if(rec.getString(StringTable.get(21259)).equals(session.getActiveKey()) && rec.getRecord(StringTable.get(23621)).getString(StringTable.get(2018)).equals(element.getName())) {
        if(element instanceof TokenField) {
          ((TokenField)element).handleUpdate(rec);
        }
        return true;
      }
    } else if(StringTable.get(23634).equals(msg.getType())) {
      if(rec.getLong(StringTable.get(23668)) == element.getName().hashCode()) {
        displayResults(rec);
        return true;
      }
    }
    return false;
  }

  private final void displayResults(final DataRecord rec) {
    final AbstractList v = rec.getVector(StringTable.get(23652));
    final Vector r = new Vector();
    if(v != null) {
      int i = 0;
      for(Iterator it = v.iterator(); it.hasNext(); ) {
        i++;
        final String s = (String)it.next();
        // Prints each result, numbered from 1, to standard output.
        System.out.println(StringTable.get(23661)+i+StringTable.get(509)+s);
        r.add(s);
      }
    }
    if(!r.isEmpty()) {
      final String[] values = new String[r.size()];
      for(int i=0; i<r.size(); i++) {
        values[i] = r.get(i).toString();
      }
      // For autocomplete fields both the field and its suggestion list get the values and the list
      // opens centered; other widgets only update an existing controller and reselect the current
      // text.
      if(element instanceof AutoCompleteField) {
        ((AutoCompleteField)element).setItems(values);
        getController().setItems(null, values);
        getController().openAtCenter();
      } else {
        if(getController() != null) {
          getController().setItems(null, values);
          getController().selectItem(getElementText());
          getController().openAtCenter();
        }
      }
    } else if(getController() != null)
      getController().close();
  }

  public void subscribe(final ResourceLoader session, final MessageHandler handler) {
    if(isCollection) {
      // Token fields listen for lookup replies and both token record types; others only for lookup
      // replies. unsubscribe mirrors this choice by isCollection.
      session.getDispatcher().register(new Object[] {StringTable.get(23634), StringTable.get(23641), StringTable.get(23595)}, handler);
    } else {
      session.getDispatcher().register(new Object[] {StringTable.get(23634)}, handler);
    }
  }

  public void unsubscribe(final ResourceLoader session, final MessageHandler handler) {
    if(isCollection) {
      session.getDispatcher().unregister(new Object[] {StringTable.get(23634), StringTable.get(23641), StringTable.get(23595)}, handler);
    } else {
      session.getDispatcher().unregister(new Object[] {StringTable.get(23634)}, handler);
    }
  }

  public void onNameChange(final Widget element, final String paramStr) {
    final Map params = FilterParserBase.parseParams(paramStr);
    this.element = element;
    if(this.element instanceof AutoCompleteField) {
      // The form id parameter is trimmed and parsed; a missing or non-numeric value throws.
      init(null, element.getSceneView().getStage(), element, Integer.parseInt(params.get(StringTable.get(2548)).toString().trim()));
      final Component c2 = ((ComponentWrapper)this.element).getComponent();
      if(c2 instanceof CaretTextField)
        ((CaretTextField)c2).addKeyListener(this);
    }
    // subscribe uses the session set by init, so only autocomplete fields gain one here.
    subscribe(session, this);
  }

  public SearchableList getController() {
    // The controller is taken once from an autocomplete field's suggestion list and cached; for
    // other widgets it stays as init set it, possibly null.
    if(controller == null) {
      if (element instanceof AutoCompleteField)
        controller = ((AutoCompleteField)element).getSuggestionList();
    }
    return controller;
  }
}
