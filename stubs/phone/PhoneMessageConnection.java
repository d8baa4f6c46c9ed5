package phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for the phone network's SMS: a "sms://number:port" connection whose send appends one
 * line "number TAB port TAB text" (UTF-8; backslash, CR and LF in the text written as \\, \r, \n)
 * to a log file, and succeeds.
 */
public class PhoneMessageConnection implements MessageConnection {

    private final String number;
    private final String port;
    private final File log;

    public PhoneMessageConnection(String url, File log) {
        String address = url.substring(url.indexOf("//") + 2);
        int colon = address.indexOf(':');
        number = colon < 0 ? address : address.substring(0, colon);
        port = colon < 0 ? "" : address.substring(colon + 1);
        this.log = log;
    }

    public Message newMessage(String type) {
        if (!type.equals("text")) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        StringBuffer line = new StringBuffer(number).append('\t').append(port).append('\t');
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            line.append(c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : String.valueOf(c));
        }
        synchronized (PhoneMessageConnection.class) {
            Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
            try {
                out.write(line.append('\n').toString());
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    /** The text message newMessage("text") gives. */
    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
