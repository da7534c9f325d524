/*
 * On each key release, compares the element's text with the last text sent and, if it differs,
 * schedules a timed task keyed by the binder's toString. When the task runs it builds a record
 * naming one or several elements with their texts. It tags the record with the session's active
 * key and the mode, sends it, and only then stores the text as the binder's last value.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.TimeUnit;

class DelayedKeyListener
extends KeyAdapter {

  final DelayedKeyBinder owner;
  private final Widget element;
  private final short mode;


  DelayedKeyListener(final DelayedKeyBinder owner, final Widget element, final short mode) {
    this.owner = owner;
    this.element = element;
    this.mode = mode;
  }

  public void keyReleased(final KeyEvent e) {
    final String t = ComponentText.getComponentText(element);
    if(t == null) return;
    // lastValue changes only when a task runs, so every release with new text before then
    // schedules another task.
    if(owner.lastValue == null || !owner.lastValue.equals(t)) {
      owner.session.setActiveKey(owner.toString());
      // The delay parameter is read in milliseconds, defaulting to 250, and added as nanoseconds
      // to DefaultImages.now().
      owner.session.schedule(new TimedTask(DefaultImages.now() + TimeUnit.MILLISECONDS.toNanos(owner.params.containsKey(StringTable.get(23985)) ? Integer.valueOf((String)owner.params.get(StringTable.get(23985))).intValue() : 250), owner.toString()) {
        private final Widget element = DelayedKeyListener.this.element;
        private final String text = t;
        private final short mode = DelayedKeyListener.this.mode;
        public void execute() {
          final Widget picks[];
          if(owner.params.containsKey(StringTable.get(24004))) {
            // The parameter holds a list of element names, split with a separator from the string
            // table.
            final List w = element.getSceneView().getElements(((String)owner.params.get(StringTable.get(24004))).split(StringTable.get(4902)));
            if(w != null && !w.isEmpty()) {
              // The typing element is appended to the listed elements so its own text is sent with
              // theirs.
              w.add(element);
              picks = (Widget[])w.toArray(new Widget[w.size()]);
            } else
              picks = null;
          } else
            picks = null;
          final DataRecord rec;
          // With no listed elements found, a different record type carrying only this element and
          // the captured text is sent.
          if(picks != null) {
            rec = owner.session.getRecordFactory().create(StringTable.get(23595));
            for(int i=0; i<picks.length; i++) {
              final String t = ComponentText.getComponentText(picks[i]);
              // Elements without text are left out of the record.
              if(t == null) continue;
              final DataRecord c = owner.session.getRecordFactory().create(StringTable.get(23621));
              c.setString(StringTable.get(2018), picks[i].getName());
              c.setString(StringTable.get(1697), t);
              rec.add(StringTable.get(23621), c);
            }
          } else {
            rec = owner.session.getRecordFactory().create(StringTable.get(23641));
            final DataRecord c = owner.session.getRecordFactory().create(StringTable.get(23621));
            c.setString(StringTable.get(2018), element.getName());
            c.setString(StringTable.get(1697), text);
            rec.add(StringTable.get(23621), c);
          }
          rec.setString(StringTable.get(21259), owner.session.getActiveKey());
          rec.setInt(StringTable.get(23610), mode);
          owner.session.send(rec);
          owner.lastValue = text;
        }
      });
    }
  }
}
