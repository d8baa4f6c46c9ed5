import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser canvas: hosts the page window, the status line and the soft-key bar.
 */
public class BrowserScreen extends Canvas implements CommandListener, Runnable {
	public static Image[] stateImages;
	public static Font boldFont;
	public static Font smallFont;
	public static MenuCommand cmdEmpty, cmdCancel, cmdNew, cmdNext;

	/**
	 * String ids of the menu entries: go to address, back, forward, reload, stop, home,
	 * bookmarks, file manager, exit, search. The options menu (key 0) shows entries 1 to 5.
	 */
	private static final int[] menuStrings = {334, 335, 336, 337, 338, 339, 340, 341, 342, 348};

	public Browser host;
	public Display display;
	public PageWindow pagePanel;
	public PageWindow menuPanel;
	public PanelView view = new PanelView();
	public String clipboard = "";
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

	private MenuCommand rightCommand;
	private String statusText = "";
	private Vector pageCache = new Vector();
	private List menuList;
	private int menuFirst;
	private long keyTime, slideStart;

	/** Holder of the file-manager panel state shown over the browser. */
	public static class PanelView {
		public void setPanelVisible(boolean visible) {
		}
	}

	public BrowserScreen(Browser host) {
		this.host = host;
		display = Display.getDisplay(host);
		setFullScreenMode(PageWindow.fullScreenEnabled);
		display.setCurrent(this);
	}

	/**
	 * The canvas draws its own soft-key bar, so it takes the whole screen; the soft-key codes are
	 * the platform's.
	 */
	public static void detectPlatform(Browser host) {
		PageWindow.fullScreenEnabled = true;
		PlatformDetector.detectPlatform();
	}

	/**
	 * String id i is stringTable[i]; an unknown id gives "", never null.
	 */
	public static String lookupString(int id) {
		if (PageWindow.stringTable == null || id < 0 || id >= PageWindow.stringTable.length)
			return "";
		return PageWindow.stringTable[id];
	}

	public static String commandKey(int code) {
		return "o:" + (char) code;
	}

	public static int measureText(Font f, String s, boolean sys) {
		return PageWindow.bitmapFontEnabled && !sys ? fontFor(f).measureText(s) : f.stringWidth(s);
	}

	public static int measureChars(Font f, char[] c, int off, int len, boolean sys) {
		return PageWindow.bitmapFontEnabled && !sys ? fontFor(f).measureChars(c, off, len)
				: f.charsWidth(c, off, len);
	}

	public static short lineHeight(Font f, boolean sys) {
		return PageWindow.bitmapFontEnabled && !sys ? PageWindow.getLineHeight() : (short) f.getHeight();
	}

	/**
	 * Cuts the end off until the rest and "..." fit the width.
	 */
	public static String truncateText(Font f, String s, int width, boolean sys) {
		if (measureText(f, s, sys) <= width)
			return s;
		int n = s.length();
		while (n > 0 && measureText(f, s.substring(0, n) + "...", sys) > width)
			n--;
		return s.substring(0, n) + "...";
	}

	/**
	 * Draws in the current colour; bg is the colour the bitmap font blends onto.
	 */
	public static void drawText(Graphics g, Font f, String s, int x, int y, int anchor, int bg,
			boolean sys) {
		if (PageWindow.bitmapFontEnabled && !sys) {
			fontFor(f).drawText(g, s, x, y, anchor, bg);
			return;
		}
		g.setFont(f);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * The box of a form field: filled, with a grey border and the icon at its left.
	 */
	public static void drawButton(Graphics g, int color, int x, int y, int w, int h, Image icon) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0x808080);
		g.drawRect(x, y, w, h);
		if (icon != null)
			g.drawImage(icon, x + 1, y + (h - icon.getHeight() >> 1) + 1,
					Graphics.TOP | Graphics.LEFT);
	}

	public static PageWindow fontFor(Font f) {
		return f.isBold() ? PageWindow.boldGlyphFont : PageWindow.plainGlyphFont;
	}

	/**
	 * Set-up after the first paint, then the start page.
	 */
	public void run() {
		timer = new Timer();
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, PageWindow.fontSize);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, PageWindow.fontSize);
		PageWindow.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				PageWindow.fontSize);
		PageWindow.loadStrings();
		// Skin colours. 0-4 are the bars of this canvas, the rest are read by the page window:
		// 7-8 overlay selection, 10-12 link highlight, 16-24 scrollbar, 25 image frame, 35-36
		// tooltip.
		PageWindow.palette = new int[] {0x962828, 0xffffff, 0x962828, 0xffffff, 0xffcc00, 0, 0,
				0xc8d8f0, 0x7090c0, 0, 0x2050a0, 0x606060, 0xffffff, 0, 0, 0, 0x606060, 0xf0f0f0,
				0x808080, 0xc0c0c0, 0xe0e0e0, 0xd0d0d0, 0xe0e0e0, 0xe8e8e8, 0xf0f0f0, 0x808080,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0xffffe0, 0};
		// Frames of a selected link (13-15) and of a selected image link (32-34).
		PageWindow.iconPalette = new int[35];
		PageWindow.iconPalette[13] = PageWindow.iconPalette[14] = 0x2050a0;
		PageWindow.iconPalette[15] = 0x80a0d0;
		PageWindow.iconPalette[32] = PageWindow.iconPalette[33] = 0xc03030;
		PageWindow.iconPalette[34] = 0xe09090;
		// Cancel is the same command in the input box, the lists and the menu.
		PageWindow.cmdOk = new MenuCommand(this, lookupString(349), Command.OK, 0);
		PageWindow.cmdCancel = cmdCancel = new MenuCommand(this, lookupString(350), Command.CANCEL, 2);
		PageWindow.cmdCopy = new MenuCommand(this, lookupString(351), 0);
		PageWindow.cmdPaste = new MenuCommand(this, lookupString(352), 0);
		PageWindow.cmdTemplates = new MenuCommand(this, lookupString(353), 0);
		PageWindow.cmdSaveText = new MenuCommand(this, lookupString(18), 0);
		PageWindow.cmdDelete = new MenuCommand(this, lookupString(345), 0);
		cmdNext = new MenuCommand(this, lookupString(354), 0);
		cmdNew = new MenuCommand(this, lookupString(355), 0);
		// The soft-key bar: the menu on the left; Stop, Back or nothing on the right.
		PageWindow.cmdShowMenu = new MenuCommand(this, lookupString(29), 0);
		PageWindow.cmdGoBack = new MenuCommand(this, lookupString(335), Command.BACK, 2);
		PageWindow.cmdStop = new MenuCommand(this, lookupString(338), Command.STOP, 2);
		cmdEmpty = new MenuCommand(this, "", 2);
		// No state images: check boxes and radio buttons are drawn.
		stateImages = new Image[4];
		PageWindow.checkPngSupport();
		PageWindow.createInstances();
		PageWindow.loadBookmarks();
		PageWindow.openStore("b1");
		PageWindow.openStore("se");
		// The server address can be pointed elsewhere at start, e.g. at a stand-in on this machine.
		String server = PageWindow.getSystemProperty("browser.server");
		if (server != null)
			PageWindow.primaryServerUrl = PageWindow.fallbackServerUrl = server;
		contentTop = lineHeight(PageWindow.menuFont, true) + 2;
		bottomBarHeight = lineHeight(boldFont, true) + 2;
		pagePanel = new PageWindow(this, getWidth(), getHeight() - contentTop - bottomBarHeight, 0,
				contentTop, 2, 2);
		menuPanel = new PageWindow(this, getWidth(), pagePanel.viewHeight, 0, contentTop, 2, 2);
		pagePanel.pageHistory = PageWindow.loadHistory();
		updateCommands();
		repaint();
		openUrl(PageWindow.startupUrl != null ? PageWindow.startupUrl : PageWindow.homeUrl);
	}

	protected void paint(Graphics g) {
		ready = true;
		int w = getWidth(), h = getHeight();
		if (pagePanel == null || pagePanel.currentPage == null) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
		} else if (sliding) {
			// The slide follows the clock, the old picture moving out as the page comes in. Its
			// last frame puts the window back at x 0.
			int step = (int) Math.min(w, (System.currentTimeMillis() - slideStart) * w / 300);
			slideX = reverseSlide ? w - step : step;
			g.drawImage(PageWindow.screenImage, reverseSlide ? slideX - w : slideX, 0,
					Graphics.TOP | Graphics.LEFT);
			pagePanel.paint(g);
			if (step == w)
				sliding = reverseSlide = false;
			else
				repaint();
		} else
			pagePanel.paint(g);
		if (pagePanel == null)
			return;
		int[] palette = PageWindow.palette;
		g.setClip(0, 0, w, h);
		g.setColor(palette[0]);
		g.fillRect(0, 0, w, contentTop);
		g.setColor(palette[1]);
		drawText(g, PageWindow.menuFont, truncateText(PageWindow.menuFont, statusText, w - 4, true),
				2, 1, Graphics.TOP | Graphics.LEFT, palette[0], true);
		if (pagePanel.isLoading()) {
			// A block running along the bottom of the status line while the page loads.
			g.setColor(palette[4]);
			g.fillRect((int) ((System.currentTimeMillis() - pagePanel.loadStartTime) / 20 % w),
					contentTop - 2, 12, 2);
		}
		int y = h - bottomBarHeight;
		g.setColor(palette[2]);
		g.fillRect(0, y, w, bottomBarHeight);
		g.setColor(palette[3]);
		drawText(g, boldFont, PageWindow.cmdShowMenu.getLabel(), PageWindow.cmdShowMenu.padding,
				y + 1, Graphics.TOP | Graphics.LEFT, palette[2], true);
		drawText(g, boldFont, rightCommand.getLabel(), w - rightCommand.padding, y + 1,
				Graphics.TOP | Graphics.RIGHT, palette[2], true);
	}

	/**
	 * Whatever lay on the screen is gone once the canvas comes back, so the page is painted whole.
	 */
	protected void showNotify() {
		if (pagePanel != null)
			pagePanel.forceRepaint();
	}

	protected void keyPressed(int keyCode) {
		keyTime = System.currentTimeMillis();
		onKey(keyCode, 0);
	}

	protected void keyRepeated(int keyCode) {
		onKey(keyCode, (int) Math.max(1, System.currentTimeMillis() - keyTime));
	}

	/**
	 * Soft keys run the bar's commands. Other keys go to the page window: digits, '*' and '#' as
	 * they are, the rest as game actions. '#' makes the next key a shortcut.
	 */
	private void onKey(int keyCode, int heldMillis) {
		if (pagePanel == null)
			return;
		if (keyCode == PlatformDetector.keyLeft || keyCode == PlatformDetector.keyRight) {
			if (heldMillis == 0)
				commandAction(keyCode == PlatformDetector.keyLeft ? PageWindow.cmdShowMenu
						: rightCommand, this);
			return;
		}
		// The page window needs a page; without one only the menu is offered.
		if (pagePanel.currentPage == null) {
			if (keyCode == KEY_STAR)
				showMenu();
			return;
		}
		int key = keyCode;
		if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR
				&& keyCode != KEY_POUND)
			key = getGameAction(keyCode);
		if (key == KEY_POUND && !shortcutMode && heldMillis == 0) {
			shortcutMode = true;
			return;
		}
		pagePanel.handleKey(key, heldMillis);
	}

	protected void pointerPressed(int x, int y) {
		if (pagePanel == null)
			return;
		if (PageWindow.cmdShowMenu.hitTest(x, y))
			commandAction(PageWindow.cmdShowMenu, this);
		else if (rightCommand.hitTest(x, y))
			commandAction(rightCommand, this);
		else if (pagePanel.containsPoint(x, y))
			pagePanel.onPointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		if (pagePanel != null && pagePanel.containsPoint(x, y))
			pagePanel.onPointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		if (pagePanel != null && pagePanel.containsPoint(x, y))
			pagePanel.onPointerDragged(x, y);
	}

	public void commandAction(Command c, Displayable d) {
		// On slow devices the FIRE that opened a screen reaches it too; it is dropped once.
		if (firedByKey && d != this) {
			firedByKey = false;
			return;
		}
		if (d instanceof InputBox) {
			InputBox box = (InputBox) d;
			// A box without a control is the address box; one with a select list adds an entry.
			if (c == PageWindow.cmdOk && box.control == null) {
				if (pendingControl != null) {
					pendingControl.value = box.getString();
					pendingControl.label = null;
					pendingControl = null;
				}
				showCanvas();
				// A typed address without "://" is a web address; it may start with digits
				// ("127.0.0.1:8080/"), so no link prefix is cut from it.
				String address = box.getString();
				openUrl(address.indexOf("://") == -1 ? "http://" + address : address);
			} else if (c == PageWindow.cmdOk && box.control.kind == 's') {
				box.control.appendKey(box.getString());
				listScreen.refreshItems();
				display.setCurrent(listScreen);
			} else if (c == PageWindow.cmdOk) {
				box.control.value = box.getString();
				box.control.label = null;
				showCanvas();
				pagePanel.activateItem(box.control);
			} else if (c == PageWindow.cmdCopy)
				copyText(box);
			else if (c == PageWindow.cmdPaste)
				box.insert(clipboard, box.getCaretPosition());
			else if (c == PageWindow.cmdTemplates) {
				// Templates come from the file manager, which then returns to this box.
				PageWindow.templateMode = true;
				pagePanel.getMenuManager().openFileManager();
				pagePanel.getMenuManager().showTemplates(box, box.getCaretPosition());
			} else if (c == PageWindow.cmdSaveText) {
				// The text is saved into the file manager's folder, which is chosen there first; the
				// file manager asks the name.
				if (BrowserController.prefix == null)
					pagePanel.getMenuManager().openFileManager();
				else
					pagePanel.getMenuManager().saveText(box.control.key + ".txt", box.getString().toCharArray());
			} else if (box.control != null && box.control.kind == 's')
				display.setCurrent(listScreen);
			else
				showCanvas();
		} else if (d instanceof ItemList) {
			if (ignoreCommand) {
				ignoreCommand = false;
				return;
			}
			ItemList list = (ItemList) d;
			BrowserItem source = list.source;
			// The last entry of a long single-choice list turns to the next 50 options.
			if (c == cmdNext || c == List.SELECT_COMMAND && !source.multi && source.count > 50
					&& list.getSelectedIndex() == list.size() - 1) {
				source.page = (source.page + 1) % source.checked.length;
				list.refreshItems();
			} else if (c == PageWindow.cmdOk || c == List.SELECT_COMMAND) {
				if (source.multi) {
					boolean[] flags = new boolean[list.size()];
					list.getSelectedFlags(flags);
					source.setChecked(flags);
				} else
					source.selectIndex(list.getSelectedIndex());
				source.label = null;
				showCanvas();
				pagePanel.activateItem(source);
			} else if (c == cmdNew) {
				InputBox box = new InputBox(lookupString(355), "", 400, 0, source);
				box.addCommand(PageWindow.cmdOk);
				box.addCommand(cmdCancel);
				box.setCommandListener(this);
				display.setCurrent(box);
			} else if (c == PageWindow.cmdDelete) {
				source.removeAt(list.getSelectedIndex());
				list.refreshItems();
			} else
				showCanvas();
		} else if (d == bookmarkList || d == bookmarkForm)
			bookmarkAction(c, d);
		else if (d == menuList) {
			if (c == List.SELECT_COMMAND)
				runMenuItem(menuFirst + menuList.getSelectedIndex());
			else
				showCanvas();
		} else if (c == PageWindow.cmdShowMenu)
			showMenu();
		else if (c == PageWindow.cmdGoBack)
			runMenuItem(1);
		else if (c == PageWindow.cmdStop)
			runMenuItem(4);
	}

	private void runMenuItem(int item) {
		if (item != 0 && item != 7)
			showCanvas();
		switch (item) {
		case 0:
			pendingControl = null;
			promptUrl("http://");
			break;
		case 1:
			if (pagePanel.canGoBack())
				pagePanel.goBack(true);
			break;
		case 2:
			pagePanel.goForward();
			break;
		case 3:
			pagePanel.reloadCurrent();
			break;
		case 4:
			pagePanel.finishLoading(true);
			break;
		case 5:
			openUrl(PageWindow.homeUrl);
			break;
		case 6:
			showBookmarks();
			break;
		case 7:
			pagePanel.getMenuManager().openFileManager();
			break;
		case 8:
			host.destroyApp(true);
			host.notifyDestroyed();
			break;
		case 9:
			openUrl("se:");
			break;
		}
	}

	private void showCanvas() {
		setFullScreenMode(PageWindow.fullScreenEnabled);
		display.setCurrent(this);
	}

	private List bookmarkList;
	private Form bookmarkForm;
	public Command[] bookmarkCommands;
	private int bookmarkIndex;

	public void showBookmarks() {
		showBookmarks(0);
	}

	/**
	 * The bookmarks: open, add the current page, edit, delete, move up and down (commands 343 to
	 * 347). PageWindow saves every change to the store "b1".
	 */
	private void showBookmarks(int selected) {
		if (bookmarkList == null) {
			bookmarkList = new List(lookupString(340), List.IMPLICIT);
			bookmarkCommands = new Command[5];
			for (int i = 0; i < 5; i++) {
				bookmarkCommands[i] = new Command(lookupString(343 + i), Command.SCREEN, i + 1);
				bookmarkList.addCommand(bookmarkCommands[i]);
			}
			bookmarkList.addCommand(cmdCancel);
			bookmarkList.setCommandListener(this);
		}
		bookmarkList.deleteAll();
		for (int i = 0; i < PageWindow.bookmarks.size(); i++)
			bookmarkList.append((String) PageWindow.getBookmark(i)[1], null);
		if (selected >= 0 && selected < bookmarkList.size())
			bookmarkList.setSelectedIndex(selected, true);
		display.setCurrent(bookmarkList);
	}

	private void bookmarkAction(Command c, Displayable d) {
		int i = bookmarkList.getSelectedIndex(), last = bookmarkList.size() - 1;
		if (d == bookmarkForm) {
			if (c == PageWindow.cmdOk) {
				Object[] bookmark = bookmarkIndex < 0
						? new Object[] {null, null, null, new Byte((byte) 0), ""}
						: PageWindow.getBookmark(bookmarkIndex);
				bookmark[1] = ((TextField) bookmarkForm.get(0)).getString();
				bookmark[0] = ((TextField) bookmarkForm.get(1)).getString();
				if (bookmarkIndex < 0)
					PageWindow.addBookmark(bookmark, true);
				else
					PageWindow.setBookmark(bookmark, bookmarkIndex, true);
				i = bookmarkIndex < 0 ? last + 1 : bookmarkIndex;
			}
			showBookmarks(i);
		} else if (c == bookmarkCommands[0]) {
			Page page = pagePanel.currentPage;
			String url = page == null ? "" : page.url();
			Object title = page == null ? null : page.historyRecord[1];
			editBookmark(-1, title == null ? url : (String) title, url);
		} else if (c == cmdCancel)
			showCanvas();
		else if (i < 0)
			return;
		else if (c == List.SELECT_COMMAND) {
			showCanvas();
			openUrl(PageWindow.normalizeUrl((String) PageWindow.getBookmark(i)[0]));
		} else if (c == bookmarkCommands[1])
			editBookmark(i, (String) PageWindow.getBookmark(i)[1],
					(String) PageWindow.getBookmark(i)[0]);
		else if (c == bookmarkCommands[2]) {
			PageWindow.removeBookmark(i);
			showBookmarks(Math.min(i, last - 1));
		} else if (c == bookmarkCommands[3] && i > 0) {
			PageWindow.swapBookmarks(i, i - 1);
			showBookmarks(i - 1);
		} else if (c == bookmarkCommands[4] && i < last) {
			PageWindow.swapBookmarks(i, i + 1);
			showBookmarks(i + 1);
		}
	}

	/**
	 * The title and address of a bookmark; index -1 adds one.
	 */
	private void editBookmark(int index, String title, String url) {
		bookmarkIndex = index;
		bookmarkForm = new Form(lookupString(index < 0 ? 343 : 344));
		bookmarkForm.append(new TextField("Название", title, Math.max(400, title.length()),
				TextField.ANY));
		bookmarkForm.append(new TextField("Адрес", url, Math.max(400, url.length()), TextField.URL));
		bookmarkForm.addCommand(PageWindow.cmdOk);
		bookmarkForm.addCommand(cmdCancel);
		bookmarkForm.setCommandListener(this);
		display.setCurrent(bookmarkForm);
	}

	/**
	 * Registers a page that is being left. Finished web pages are kept for Back and Forward, the
	 * four most recent ones.
	 */
	public void addPage(Page page) {
		if (page == null || page.state != 8 || PageWindow.getOpCode(page.url()) != -1
				|| page.isLocal() || pageCache.contains(page))
			return;
		if (pageCache.size() >= 4)
			pageCache.removeElementAt(0);
		pageCache.addElement(page);
	}

	public Page findPage(String url, String alt) {
		for (int i = pageCache.size() - 1; i >= 0; i--) {
			Page page = (Page) pageCache.elementAt(i);
			if (url.equals(page.getAddress(true)) || alt.equals(page.url()))
				return page;
		}
		return null;
	}

	/**
	 * Keeps a picture of the screen as it is before the page changes, for the slide.
	 */
	public void paintOffscreen() {
		sliding = false;
		pagePanel.needsRepaint = true;
		if (PageWindow.screenImage == null)
			PageWindow.screenImage = Image.createImage(getWidth(), getHeight());
		paint(PageWindow.screenImage.getGraphics());
	}

	/**
	 * Shows the page that has just become current: it slides in over the picture of the old one.
	 */
	public void scrollScreen() {
		slideStart = System.currentTimeMillis();
		sliding = PageWindow.screenImage != null;
		pagePanel.needsRepaint = true;
		refreshStatus();
		repaint();
	}

	public void repaintContent() {
		repaint(0, contentTop, getWidth(), pagePanel.viewHeight);
	}

	public void repaintArea(int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public void repaintStatus() {
		repaint(0, 0, getWidth(), contentTop);
	}

	public void startLoader() {
		timer.schedule(new CanvasTask(this, 15), 0, 100);
	}

	public void updateCommands() {
		rightCommand = pagePanel.isLoading() ? PageWindow.cmdStop
				: pagePanel.canGoBack() ? PageWindow.cmdGoBack : cmdEmpty;
		repaint(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);
	}

	public void showAlert(String text) {
		alert(PageWindow.appName, text, AlertType.ERROR);
	}

	public void showMessage(String text, boolean failed) {
		alert(PageWindow.appName, text, failed ? AlertType.ERROR : AlertType.INFO);
	}

	/**
	 * Called from a sending thread, which waits until the popup is closed, so that a second popup
	 * follows the first.
	 */
	public void showPopup(String title, String text, String kind) {
		Alert popup = alert(title, text, AlertType.INFO);
		while (display.getCurrent() == popup)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
	}

	private Alert alert(String title, String text, AlertType type) {
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);
		return alert;
	}

	public void showStatus(String text) {
		statusText = text;
		repaintStatus();
	}

	/**
	 * The main menu ('*' or the left soft key).
	 */
	public void showMenu() {
		openMenu(0, menuStrings.length);
	}

	/**
	 * The options (key 0): the page commands back, forward, reload, stop and home.
	 */
	public void showOptions() {
		openMenu(1, 5);
	}

	private void openMenu(int first, int count) {
		menuList = new List(lookupString(29), List.IMPLICIT);
		menuFirst = first;
		for (int i = first; i < first + count; i++)
			menuList.append(lookupString(menuStrings[i]), null);
		menuList.addCommand(cmdCancel);
		menuList.setCommandListener(this);
		display.setCurrent(menuList);
	}

	/**
	 * Opens an address, a web one or an "o:" command, with the current page as referer.
	 */
	public void openUrl(String url) {
		Page page = pagePanel.currentPage;
		navigate(url, page == null ? null : page.referer, null);
	}

	/**
	 * Follows a link or submits a form (postData is the query); a "N/" prefix of the target is
	 * dropped.
	 */
	public void openLink(String url, String referer, String postData) {
		navigate(PageWindow.normalizeUrl(url), referer, postData);
	}

	public void navigate(String url, String referer, String postData) {
		pagePanel.navigate(url, false, true, referer, postData);
	}

	/**
	 * The address box. OK opens the address, and a "goto:///" field that asked for it keeps it.
	 */
	public void promptUrl(String initial) {
		InputBox box = new InputBox(lookupString(334), initial, Math.max(400, initial.length()),
				TextField.URL, null);
		box.addCommand(PageWindow.cmdOk);
		box.addCommand(cmdCancel);
		box.setCommandListener(this);
		display.setCurrent(box);
	}

	/**
	 * After a key: the status line names the link under the cursor, or else the page ("o:"
	 * pages by the program's name).
	 */
	public void refreshStatus() {
		Page page = pagePanel.currentPage;
		if (page == null)
			return;
		String text = pagePanel.cellWidth < 0 ? null : page.linkTarget(pagePanel.cellWidth);
		if (text == null || page.linkType(pagePanel.cellWidth) == 'm')
			text = PageWindow.getOpCode(page.url()) == -1 ? page.url() : PageWindow.appName;
		// An image link's target is its caption, '\0', then the address.
		showStatus(text.substring(text.indexOf(0) + 1));
	}

	/**
	 * A navigation failed (attempt 0 to 3): each attempt frees a little more memory.
	 */
	public void onMemoryEvent(int attempt) {
		if (attempt == 0)
			pageCache.removeAllElements();
		else if (attempt == 1 && PageWindow.imageCache != null)
			PageWindow.imageCache.clear();
		System.gc();
	}

	public boolean hasInput() {
		return false;
	}

	/**
	 * Makes the canvas ready to be shown again.
	 */
	public void initialize() {
		setFullScreenMode(PageWindow.fullScreenEnabled);
		updateCommands();
	}

	public void copyText(TextBox box) {
		clipboard = box.getString();
	}
}
