import java.util.Hashtable;
import java.util.Vector;

/**
 * STAND-IN for the program's server, which is not part of this project. It runs in-process: the
 * session hands it every record it sends, and it answers through the session's dispatcher with
 * records computed from what it received and from its own data: the form (one element of every
 * type the ComponentBuilder knows, with labels, flags and handler bindings), the words of its word
 * list that match a search, the tokens of each token widget (added, removed and reordered; adds
 * and orders are confirmed back) and the typed texts; it prints each of these changes. Keys
 * shared with the program are written as StringTable.get(id).
 */
public class StandInServer implements MessageHandler {

    /**
     * Record type of the form request and of its answer; the answer holds the element records in a
     * list under the same name. The program's own name for it is not known: this one belongs to
     * the start and this stand-in.
     */
    public static final String FORM = StandInServer.class.getName();

    /** Form id the auto-complete field sends with its searches. */
    static final int FORM_ID = 7;

    /** The word list searches are answered from. */
    static final String[] WORDS = {
        "Amsterdam", "Athens", "Barcelona", "Berlin", "Bern", "Bratislava", "Brussels",
        "Bucharest", "Budapest", "Copenhagen", "Dublin", "Edinburgh", "Helsinki", "Lisbon",
        "Ljubljana", "London", "Luxembourg", "Madrid", "Milan", "Munich", "Oslo", "Paris",
        "Prague", "Riga", "Rome", "Sofia", "Stockholm", "Tallinn", "Valletta", "Vienna",
        "Vilnius", "Warsaw", "Zagreb", "Zurich"
    };

    private final ResourceLoader session;
    /** Token widget name -> Vector of its token values, in order. */
    final Hashtable tokens = new Hashtable();
    /** Widget name -> the last text typed into it. */
    final Hashtable typed = new Hashtable();

    public StandInServer(ResourceLoader session) {
        this.session = session;
    }

    /**
     * Takes one record the session sent; false for a type it does not serve.
     */
    public boolean handleMessage(Message msg) {
        DataRecord rec = (DataRecord)msg;
        Object type = rec.getType();
        if (FORM.equals(type)) {
            DataRecord form = create(FORM);
            Vector elements = form();
            for (int i = 0; i < elements.size(); i++)
                form.add(FORM, elements.elementAt(i));
            answer(form);
        } else if (StringTable.get(23677).equals(type)) {
            answer(search(rec));
        } else if (StringTable.get(23641).equals(type)) {
            DataRecord item = rec.getRecord(StringTable.get(23621));
            String name = item.getString(StringTable.get(2018));
            String value = item.getString(StringTable.get(1697));
            Vector list = (Vector)tokens.get(name);
            if (list == null) {
                store(rec, name, value);
                return true;
            }
            int mode = rec.getInt(StringTable.get(23610));
            print(rec, name, value);
            if (mode == 2 && !list.contains(value))
                list.add(value);
            else if (mode == 3) {
                // the client removed it itself: nothing to confirm
                list.remove(value);
                return true;
            }
            DataRecord reply = create(StringTable.get(23641));
            reply.setString(StringTable.get(21259), rec.getString(StringTable.get(21259)));
            reply.setInt(StringTable.get(23610), mode);
            reply.add(StringTable.get(23621), item(name, value));
            answer(reply);
        } else if (StringTable.get(23595).equals(type)) {
            Vector items = rec.getVector(StringTable.get(23621));
            if (items == null || items.isEmpty())
                return true;
            String name = ((DataRecord)items.elementAt(0)).getString(StringTable.get(2018));
            Vector list = (Vector)tokens.get(name);
            if (list == null) {
                for (int i = 0; i < items.size(); i++) {
                    DataRecord item = (DataRecord)items.elementAt(i);
                    store(rec, item.getString(StringTable.get(2018)), item.getString(StringTable.get(1697)));
                }
                return true;
            }
            // the new order replaces the kept one and is confirmed back as a full list
            list.clear();
            DataRecord reply = create(StringTable.get(23595));
            reply.setString(StringTable.get(21259), rec.getString(StringTable.get(21259)));
            reply.setInt(StringTable.get(23610), 4);
            for (int i = 0; i < items.size(); i++) {
                String value = ((DataRecord)items.elementAt(i)).getString(StringTable.get(1697));
                list.add(value);
                reply.add(StringTable.get(23621), item(name, value));
            }
            print(rec, name, list);
            answer(reply);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The words that start with the typed text, case ignored; blank text matches none. The
     * request's id comes back unchanged, so the asking widget knows the answer is its own.
     */
    DataRecord search(DataRecord rec) {
        String text = rec.getString(StringTable.get(23652));
        DataRecord reply = create(StringTable.get(23634));
        reply.setLong(StringTable.get(23668), rec.getLong(StringTable.get(23668)));
        for (int i = 0; text != null && text.length() > 0 && i < WORDS.length; i++) {
            if (WORDS[i].regionMatches(true, 0, text, 0, text.length()))
                reply.add(StringTable.get(23652), WORDS[i]);
        }
        return reply;
    }

    private void store(DataRecord rec, String name, String value) {
        typed.put(name, value);
        print(rec, name, value);
    }

    /** Prints one line for a record received: its type, mode, the widget's name and the value. */
    private static void print(DataRecord rec, String name, Object value) {
        System.out.println(rec.getType() + " " + rec.getInt(StringTable.get(23610)) + " " + name + " " + value);
    }

    private void answer(DataRecord reply) {
        session.getDispatcher().dispatch(reply);
    }

    private DataRecord create(String type) {
        return session.getRecordFactory().create(type);
    }

    private DataRecord item(String name, String value) {
        DataRecord item = create(StringTable.get(23621));
        item.setString(StringTable.get(2018), name);
        item.setString(StringTable.get(1697), value);
        return item;
    }

    /**
     * The form: one element of every type, in the order the focus visits them. Positions and
     * sizes fit a scene of 800 x 600.
     */
    Vector form() {
        String sep = StringTable.get(533);
        Vector form = new Vector();
        // text field, emptied by its clear handler; its typed text reaches the server with the text area's
        form.add(element("name", type(22973), 160, 30, 220, 24, new String[] { "Ada" },
            new int[] { 24011, 23036 }, new String[] { StringTable.get(23788), "",
                StringTable.get(24033), "202080" }, "Name"));
        // text field, masked and right-aligned, label on the right
        form.add(element("code", type(22973), 160, 70, 120, 24, new String[] { "1234" },
            new int[] { 22987, 23021, 24059, 22819 }, new String[] { StringTable.get(24192), "8" },
            "Code"));
        // container, label on top
        form.add(element("note", type(23057), 160, 130, 220, 24, new String[] { "Note" },
            new int[] { 22857, 24042 }, new String[0], "Note"));
        // text area: typing in it sends its text and the texts of name and note after a pause
        form.add(element("comments", type(23067), 160, 170, 300, 70, new String[] { "Comments" },
            new int[] { 24021 }, new String[] { StringTable.get(23732), StringTable.get(23985) + "=400&"
                + StringTable.get(23974) + "=1&" + StringTable.get(24004) + "=name" + StringTable.get(4902) + "note" },
            "Text"));
        // image (missing: the placeholder), label below
        form.add(element("logo", type(23076), 560, 30, 64, 64, new String[] { "logo.png" },
            new int[] { 24078 }, new String[0], "Image"));
        // two check boxes in one toggle group; checking the first selects item 2 of the combo box
        form.add(element("agree", type(23082), 160, 260, 20, 20, new String[] { StringTable.get(8639) },
            new int[] { 24213 }, new String[] { StringTable.get(23187), "choice", StringTable.get(24229), "-140",
                StringTable.get(23863), StringTable.get(21928) + "=colour&" + StringTable.get(23916) + "=2" },
            "Yes"));
        // checking the second activates the name field
        form.add(element("decline", type(23082), 260, 260, 20, 20, new String[] { StringTable.get(6129) },
            new int[] { 24059 }, new String[] { StringTable.get(23187), "choice",
                StringTable.get(23813), StringTable.get(21928) + "=name" }, "No"));
        // combo box, items key and value
        form.add(element("colour", type(23195), 160, 300, 160, 22, new String[] { "0",
            "red" + sep + "1", "green" + sep + "2", "blue" + sep + "3" },
            new int[] { 22933 }, new String[] { StringTable.get(22898), "FFFFFF" }, "Colour"));
        // auto-complete: searches go to the server
        form.add(element("city", type(23210), 160, 340, 220, 24, new String[] { "", "0", "Bonn", "Graz" },
            new int[0], new String[] { StringTable.get(23840), StringTable.get(2548) + "=" + FORM_ID }, "City"));
        // token field with two tokens, kept here too; it grows about its centre, into the free
        // right column, with its label on the right
        form.add(element("tags", type(23224), 480, 315, 250, 110, new String[] { "Tags", "Rome", "Rome", "Oslo", "Oslo" },
            new int[] { 22875, 24059 }, new String[] { StringTable.get(23242), "cities" }, "Tags"));
        Vector list = new Vector();
        list.add("Rome");
        list.add("Oslo");
        tokens.put("tags", list);
        // framed label (title, value a click reports): a click adds a stack with the combo box's
        // selected key and value
        form.add(element("apply", type(23259), 160, 520, 120, 30, new String[] { "Apply", "apply" },
            new int[0], new String[] { StringTable.get(23759), StringTable.get(21928) + "=colour&"
                + StringTable.get(23963) + "=0&" + StringTable.get(23943) + "=pair&" + StringTable.get(23956) + "=apply" },
            null));
        // editable text: key, value, opacity 80 hex
        form.add(element("pair", type(23298), 300, 523, 160, 24, new String[] { "colour", "none", "80" },
            new int[0], new String[] { StringTable.get(23305), "134" }, null));
        // plain label, label on top
        form.add(element("plain", type(23253), 660, 50, 100, 20, new String[0],
            new int[] { 24042 }, new String[0], "Plain"));
        // an element of a type the program does not know: a colour box, label on the right
        form.add(element("box", (byte)100, 660, 80, 60, 60, new String[0],
            new int[] { 24059 }, new String[0], "Other"));
        return form;
    }

    /** The byte of an element type, from the record schema. */
    private byte type(int id) {
        return create(FORM).enumConstant(StringTable.get(22956), StringTable.get(id)).byteValue();
    }

    /**
     * One element record: name, position, size, type, elements, flags (ids of enum 22802),
     * attributes (key, value, ...) and label text (null for none).
     */
    private DataRecord element(String name, byte type, int x, int y, int width, int height,
            String[] elements, int[] flags, String[] attributes, String label) {
        DataRecord rec = create(FORM);
        rec.setString(StringTable.get(2018), name);
        // ComponentBuilder requires this field to be present
        rec.setString(StringTable.get(24111), name);
        DataRecord pos = rec.createChild(StringTable.get(24144));
        pos.setInt(StringTable.get(22777), x);
        pos.setInt(StringTable.get(22782), y);
        rec.add(StringTable.get(24144), pos);
        DataRecord size = rec.createChild(StringTable.get(24153));
        size.setInt(StringTable.get(22787), width);
        size.setInt(StringTable.get(22714), height);
        rec.add(StringTable.get(24153), size);
        rec.setInt(StringTable.get(22956), type);
        for (int i = 0; i < elements.length; i++)
            rec.add(StringTable.get(24163), elements[i]);
        for (int i = 0; i < flags.length; i++)
            rec.add(StringTable.get(22802), rec.enumConstant(StringTable.get(22802), StringTable.get(flags[i])));
        DataRecord map = rec.createChild(StringTable.get(14785));
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            DataRecord entry = rec.createChild(StringTable.get(14796));
            entry.setString(StringTable.get(14813), attributes[i]);
            entry.setString(StringTable.get(1697), attributes[i + 1]);
            map.add(StringTable.get(14796), entry);
        }
        DataRecord params = rec.createChild(StringTable.get(22770));
        params.add(StringTable.get(14785), map);
        rec.add(StringTable.get(22770), params);
        if (label != null)
            rec.setString(StringTable.get(24171), label);
        DataRecord labelRec = rec.createChild(StringTable.get(24177));
        labelRec.setInt(StringTable.get(1868), 12);
        rec.add(StringTable.get(24177), labelRec);
        return rec;
    }
}
