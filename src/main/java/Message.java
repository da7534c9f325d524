/**
 * Something received from the server, told apart by its type.
 */
public interface Message {
    public String getType();
}
