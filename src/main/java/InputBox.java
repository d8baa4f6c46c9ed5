import javax.microedition.lcdui.TextBox;

/**
 * Text entry screen for one form control; the canvas's command listener writes the text back.
 */
public final class InputBox extends TextBox {
	public BrowserItem control;

	public InputBox(String title, String text, int maxSize, int constraints, BrowserItem control) {
		super(title, text, maxSize, constraints);
		this.control = control;
	}
}
