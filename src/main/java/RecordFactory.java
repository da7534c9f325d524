/**
 * Makes the records a session sends.
 */
public class RecordFactory {

    /** A new, empty record of that type. */
    public DataRecord create(String type) {
        return new DataRecord(type);
    }
}
