/**
 * Receives messages; returns true when the message was for it and has been handled.
 */
public interface MessageHandler {
    public boolean handleMessage(Message msg);
}
