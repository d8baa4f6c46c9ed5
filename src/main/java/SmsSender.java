import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a text message to the given number on port 5000.
public final class SmsSender implements Runnable {
	private String address = null;
	private String text = null;
	private BrowserScreen browser = null;
	private boolean isUrl = false;

	public SmsSender(BrowserScreen browser, String recipient, String text, boolean isUrl) {
		this.browser = browser;
		this.isUrl = isUrl;
		StringBuffer sb = new StringBuffer();
		if (recipient != null) {
			// Keep only digits and a leading '+'
			for (int i = 0; i < recipient.length(); ++i) {
				if (Character.isDigit(recipient.charAt(i)) || (recipient.charAt(i) == '+' && i == 0)) {
					sb.append(recipient.charAt(i));
				}
			}
		}
		String number = sb.toString();
		this.address = new StringBuffer().append("sms://").append(number).append(":").append("5000").toString();
		this.text = text;
	}

	public final void start() {
		(new Thread(this)).start();
	}

	public final void run() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection)Connector.open(address);
			// text message
			TextMessage msg = (TextMessage)connection.newMessage("text");
			msg.setPayloadText(text);
			connection.send(msg);
			// The first popup text uses string id 115, or 76 when isUrl is set. A second popup
			// with id 77 follows.
			byte subtitle=115;
			if(isUrl) subtitle=76;
			String message = BrowserScreen.lookupString(subtitle);
			browser.showPopup("SMS", message, "SMS");
			message = BrowserScreen.lookupString(77);
			browser.showPopup("SMS", message, "SMS");
			// Closed only after both popups. If open or send throws, the catch closes it instead.
			connection.close();
			return;
		} catch (Exception ex) {
			// Any failure, in open or send, is shown in a popup.
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {}
			browser.showPopup("SMS", ex.toString(), "SMS");
			return;
		}
	}
}
