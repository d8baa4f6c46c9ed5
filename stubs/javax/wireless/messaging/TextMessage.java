package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (WMA) text message, which no Maven Central artifact serves.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
