import javax.microedition.lcdui.Font;

public final class FontSpec {
	public Font font = null;
	public int color = 0;
	public int align = 0;

	/**
	 * Leaves font null.
	 */
	public FontSpec() {
	}
	
	/**
	 * Colour and alignment are stored as given.
	 */
	public FontSpec(int face, int style, int size, int color, int align) {
		font = Font.getFont(face, style, size);
		this.color = color;
		this.align = align;
	}
}
