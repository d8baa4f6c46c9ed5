package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (WMA) message type, which no Maven Central artifact serves.
 */
public interface Message {
}
