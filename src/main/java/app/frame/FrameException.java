/*
 * A checked exception that carries only a message, with no cause.
 */
package app.frame;

public class FrameException extends Exception {
    public FrameException(String message) {
        super(message);
    }
}
