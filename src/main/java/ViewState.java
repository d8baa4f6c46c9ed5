/*
 * Plain holder for grid view data; the public constructor ignores both arguments.
 */
import javax.microedition.lcdui.Image;

public final class ViewState {
	public int rows;
	public int cols;
	public Object[] values;
	public boolean[] selected;
	public int[] offsets;
	public Image[] icons;

	private ViewState() {
	}

	public ViewState(PageWindow app, int i) {
		this();
	}
}
