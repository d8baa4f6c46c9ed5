import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The browser canvas: hosts the page window, the status line and the soft-key bar.
 */
public class BrowserScreen extends Canvas implements CommandListener, Runnable {
	public static Image[] arrowImages;
	public static Font boldFont;
	public static Font smallFont;
	public static MenuCommand cmdEmpty, cmdMain, cmdNew, cmdNext;

	public Browser host;
	public Display display;
	public PageWindow pagePanel;
	public PageWindow menuPanel;
	public PanelView view = new PanelView();
	public String clipboard = "";
	public String inputText = "";
	public String pendingAction;
	public String pendingValue;
	public String targetAddress, targetName, targetExtra;
	public BrowserItem pendingControl;
	public CanvasTask loadTask;
	public Timer timer;
	public ItemList listScreen;
	public boolean ready, ignoreCommand, keyDown, menuOpen, sliding, reverseSlide,
			shortcutMode, hideScrollbar, firedByKey;
	public int slideX, contentTop, bottomBarHeight;

	/** Holder of the file-manager panel state shown over the browser. */
	public static class PanelView {
		public void setPanelVisible(boolean visible) {
		}
	}

	public BrowserScreen(Browser host) {
		this.host = host;
	}

	public static void detectPlatform(Browser host) {
	}

	public static String lookupString(int id) {
		if (PageWindow.stringTable == null || id < 0 || id >= PageWindow.stringTable.length)
			return "";
		return PageWindow.stringTable[id];
	}

	public static String commandKey(int code) {
		return "o:" + (char) code;
	}

	public static int measureText(Font f, String s, boolean sys) {
		return f.stringWidth(s);
	}

	public static int measureChars(Font f, char[] c, int off, int len, boolean sys) {
		return f.charsWidth(c, off, len);
	}

	public static short lineHeight(Font f, boolean sys) {
		return (short) f.getHeight();
	}

	public static String truncateText(Font f, String s, int width, boolean sys) {
		return s;
	}

	public static void drawText(Graphics g, Font f, String s, int x, int y, int anchor, int bg,
			boolean sys) {
		g.setFont(f);
		g.drawString(s, x, y, anchor);
	}

	public static void drawButton(Graphics g, int color, int x, int y, int w, int h, Image icon) {
	}

	public static PageWindow fontFor(Font f) {
		return f.isBold() ? PageWindow.instanceB : PageWindow.instanceA;
	}

	public void run() {
	}

	protected void paint(Graphics g) {
	}

	public void commandAction(Command c, Displayable d) {
	}

	public void addPage(Page page) {
	}

	public Page findPage(String url, String alt) {
		return null;
	}

	public void paintOffscreen() {
	}

	public void scrollScreen() {
	}

	public void repaintContent() {
	}

	public void repaintArea(int x, int y, int w, int h) {
	}

	public void repaintStatus() {
	}

	public void startLoader() {
	}

	public void updateCommands() {
	}

	public void showAlert(String text) {
	}

	public void showMessage(String text, boolean failed) {
	}

	public void showPopup(String title, String text, String kind) {
	}

	public void showStatus(String text) {
	}

	public void showMenu() {
	}

	public void showOptions() {
	}

	public void openUrl(String url) {
	}

	public void openLink(String url, String referer, String postData) {
	}

	public void navigate(String url, String referer, String postData) {
	}

	public void promptUrl(String initial) {
	}

	public void refreshStatus() {
	}

	public void onMemoryEvent(int attempt) {
	}

	public boolean hasInput() {
		return false;
	}

	public void initialize() {
	}

	public void copyText(TextBox box) {
	}
}
