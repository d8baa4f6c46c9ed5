import javax.microedition.lcdui.Font;

public final class FontSpec {
	public Font font = null;
	public int ascent = 0;
	public int descent = 0;

	/**
	 * Leaves font null.
	 */
	public FontSpec() {
	}
	
	/**
	 * Ascent and descent are stored as given, not taken from the font.
	 */
	public FontSpec(int face, int style, int size, int ascent, int descent) {
		font = Font.getFont(face, style, size);
		this.ascent = ascent;
		this.descent = descent;
	}
}
