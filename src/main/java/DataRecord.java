import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A record exchanged with the server: a type and named fields. A field holds a String, a number,
 * an enum byte, or a Vector of child records, Strings or numbers (add appends to it).
 * Enum fields are read through the schema shipped with the code (record-enums.properties): for each
 * enum field the list of its constants; a constant's byte is its position in the list.
 */
public class DataRecord implements Message {

    private static Hashtable enums;

    private final String type;
    private final Hashtable fields = new Hashtable();

    public DataRecord(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public boolean has(String key) {
        return fields.containsKey(key);
    }

    /** The String under key, or null. */
    public String getString(String key) {
        Object v = fields.get(key);
        return v == null ? null : v.toString();
    }

    public short getShort(String key) {
        return number(key).shortValue();
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    /** An absent field reads as 0. */
    private Number number(String key) {
        Object v = fields.get(key);
        return v == null ? Integer.valueOf(0) : (Number)v;
    }

    public void setString(String key, String value) {
        fields.put(key, value);
    }

    public void setInt(String key, int value) {
        fields.put(key, Integer.valueOf(value));
    }

    public void setLong(String key, long value) {
        fields.put(key, Long.valueOf(value));
    }

    /** Appends the value to the Vector under key. */
    public void add(String key, Object value) {
        Object v = fields.get(key);
        if (!(v instanceof Vector))
            fields.put(key, v = new Vector());
        ((Vector)v).addElement(value);
    }

    /** A new record of that type, not attached to this one. */
    public DataRecord createChild(String type) {
        return new DataRecord(type);
    }

    /** The child record under key (the first of a list); an empty record when there is none. */
    public DataRecord getRecord(Object key) {
        Object v = fields.get(key);
        if (v instanceof Vector && !((Vector)v).isEmpty())
            v = ((Vector)v).firstElement();
        return v instanceof DataRecord ? (DataRecord)v : new DataRecord((String)key);
    }

    /** The Vector under key, or null. */
    public Vector getVector(String key) {
        Object v = fields.get(key);
        return v instanceof Vector ? (Vector)v : null;
    }

    /** The byte of the enum field. */
    public byte getEnumValue(String field) {
        return number(field).byteValue();
    }

    /** The byte of a constant of an enum field; an unknown field or constant throws. */
    public Byte enumConstant(String field, String constant) {
        Vector constants = (Vector)getEnums().get(field);
        int i = constants.indexOf(constant);
        if (i < 0)
            throw new IllegalArgumentException(field + constant);
        return Byte.valueOf((byte)i);
    }

    private static synchronized Hashtable getEnums() {
        if (enums == null) {
            Properties p = new Properties();
            try {
                InputStream in = DataRecord.class.getResourceAsStream("/record-enums.properties");
                p.load(in);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            enums = new Hashtable();
            for (java.util.Enumeration e = p.keys(); e.hasMoreElements();) {
                String field = (String)e.nextElement();
                String[] names = p.getProperty(field).split(",");
                Vector v = new Vector();
                for (int i = 0; i < names.length; i++)
                    v.addElement(names[i].trim());
                enums.put(field, v);
            }
        }
        return enums;
    }
}
