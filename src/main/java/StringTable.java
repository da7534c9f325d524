/**
 * STAND-IN for the program's hidden string table. The real strings are not part of this project
 * and are not to be recovered: every id gives the distinct token "&lt;id&gt;", which is safe as a
 * map key, record field or type name, separator and regular expression. Data and the server
 * stand-in use the same tokens, so both sides agree.
 */
public final class StringTable {

    private StringTable() {
    }

    /**
     * Returns the stand-in string for an id.
     */
    public static String get(int id) {
        return "<" + id + ">";
    }
}
