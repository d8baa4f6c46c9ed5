import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PageWindow {
	private byte charGap;

	/**
	 * Width of the glyph image; in a page window the currently selected link.
	 */
	public int cellWidth = -1;

	/**
	 * Height of the glyph image; in a page window the line scroll step.
	 */
	public int cellHeight;

	private byte[] charWidths, glyphX, glyphY;

	private byte[] pixelLevels;

	private int pageStep; // One-fourth of the view height.
	private ViewState[] cacheSlots;
	/**
	 * In a glyph-font instance this is the round-robin pointer into cacheSlots. In a page window
	 * setViewHeight sets it to one-eighth of the view height, and it is the step for long-press
	 * scrolling and after a setsrh address.
	 */
	public int cacheIndex;

	private ViewState currentSlot;

	private static byte[] primaryWidths = null, secondaryWidths = null;
	private static int[] rgbBuffer = null;
	public BrowserScreen browser;
	/**
	 * Time when the current page started fetching.
	 */
	public long loadStartTime = 0;

	/**
	 * Current page.
	 */
	public Page currentPage;

	/**
	 * Page to be loaded.
	 */
	public Page pendingPage;
	public static int DIR_BACK = 0;
	public static int DIR_FORWARD = 1;
	/**
	 * Previously selected link.
	 */
	public int previousCursor = -1;
	/**
	 * Page history stack.
	 */
	public Vector pageHistory;
	/**
	 * Link history stack.
	 */
	public Vector navHistory;

	/**
	 * Current location in the history stack.
	 */
	public int historyIndex = -1;

	public int pendingIndex = -1;
	public boolean suppressReload = false;

	/**
	 * Scroll offset to be restored after loading.
	 */
	public int scrollTarget;

	/**
	 * Link to be selected after loading.
	 */
	public int linkIndex;

	/**
	 * Zero at the top of the page and negative further down. For a page taller than the view it is
	 * kept within viewHeight - page height .. 0; for example, page 1000 and view 300 give -700..0.
	 */
	public int scrollOffset;

	public boolean pointerInside;

	public boolean clipped;

	public boolean needsRepaint;

	/**
	 * Stack of byte offsets of the links open at the current tag during paintLine; openLinkTop
	 * is its top. Nesting deeper than 20 does not fit.
	 */
	public int[] openLinks = new int[20];

	/**
	 * @see #openLinks
	 */
	public int openLinkTop;

	/**
	 * Pointer hit regions.
	 */
	public Vector hitRegions = new Vector();

	/**
	 * Height of the scrollbar indicator.
	 */
	public int thumbSize;
	/**
	 * Position of the scrollbar indicator.
	 */
	public int thumbPosition;

	/**
	 * Last time stamp of repainting event during scrollbar dragging.
	 */
	public long lastDragTime;
	/**
	 * Scrollbar visibility status.
	 */
	public boolean scrollbarVisible;

	public static boolean dialogOpen = false;
	public boolean needsScroll = true;
	/**
	 * Line to scroll to after loading.
	 */
	public int targetLine = -1;

	/**
	 * Currently selected navigation method.
	 */
	public int pageMode = 0;
	public static int MODE_IDLE = 0;
	public static int MODE_SELECT = 1;
	public static int MODE_SCROLL = 2;
	public static int MODE_JUMP = 3;
	/**
	 * Text area width.
	 */
	public int textAreaWidth,
	/**
	 * Text section left padding.
	 */
	paddingLeft,
	/**
	 * Text section right padding.
	 */
	paddingRight;
	/**
	 * Scrollbar section width.
	 */
	public static int scrollbarWidth;
	/**
	 * View section width.
	 */
	public int viewWidth,
	/**
	 * View section height.
	 */
	viewHeight,
	/**
	 * View X location.
	 */
	viewX,
	/**
	 * View Y location.
	 */
	viewY;

	public int activeColor;
	public BrowserItem focusedItem;

	public int activeLinkIndex;

	/**
	 * This value equals <b>true</b> if an image is pointed by the highlighter.
	 */
	public boolean pendingImageFocus;

	/**
	 * Indicates whether scrollbar is pointed or not.
	 */
	public boolean pointerOnScrollbar;
	public static char[] textBuffer;

	public int lastPointerY;

	public Object[] extraData = null;
	public boolean scrollDirty;

	public int savedScroll;

	public int savedAnchor;

	public boolean ignoreNextReload = false;
	public static int[] palette = null;
	public static long cacheStamp = 0;

	public static int LONG_TEXT_THRESHOLD = 400;

	public static int SCROLL_THRESHOLD = 1000;

	public static int invalidIndexA = -1;

	public static int invalidIndexB = -1;

	public static int platformMode = -1;
	public static String startupUrl = null;
	public static int fontSize = 8;
	public static byte downloadMode = 2;
	public static boolean nativePngSupport;
	public static int fetchState = 0;
	public static boolean debugEnabled = false;
	public static boolean softkeysEnabled = false;
	public static boolean pauseEnabled = false;
	public static boolean flagP2 = false;
	public static boolean flagQ2 = false;
	public static boolean flagR2 = false;
	public static boolean flagS2 = false;
	public static boolean flagT2 = false;
	public static boolean defaultOn = true;
	public static boolean flagV2 = false;
	public static boolean slowDevice = false;
	public static boolean fastScrollRepaints = false;
	public static boolean flagY2 = false;
	public static boolean flagZ2 = false;
	public static boolean fullScreenEnabled = false;
	public static boolean flagB2 = false;
	public static boolean hideStateIcons = false;
	public static int NO_PAGE = -2;
	public static boolean needsByteCopy = false;
	public static boolean flagE2, flagF2 = false, alwaysRepaintContent = false, flagH2 = false,
			flagI2 = false,
			flagJ2 = false, useDrawString = false, pngSupported, scaledLayout = false,
			flagN2 = false, flagO2 = false, skipPngCheck = false, externalHome = false;

	public static boolean smoothScrollEnabled, flagS, flagT, flagU = true,
			flagV = false, flagW = false, forcePlatformFonts, flagY = false, flagZ, flagAa = true,
			flagAb = false, flagAc = false, flagAd = false;
	public static PageWindow plainGlyphFont = null, boldGlyphFont = null;
	public static boolean flagAe = false;
	public static byte themeId = 0;
	public static int colorA = -1, colorB = -1;
	public static byte fontId = 0;
	public static int colorC = -1;

	public static String themeName = "classic", skinName, languageCode, sessionKey,
			deviceId = "";
	public static boolean skipPressRepaint = false;
	public static long timeStampA = 0, timeStampB = 0;

	public static int maxCacheSize = 256;

	public static String[] stringTable = null;
	public static boolean lineJumpInSelectMode, flagAh, pageCacheEnabled = true, flagAj = false,
			bitmapFontEnabled;

	public static String emptyString = "";

	public static boolean flagAl = true;
	public static int counterA = 0, counterB = 0;
	public static boolean flagAm, flagAn = false, flagAo = false;
	public static String primaryServerUrl = "http://203.0.113.10:80/",
			fallbackServerUrl = "http://203.0.113.10:80/";
	public static int indexSentinel = -1;
	public static boolean flagAp, flagAq = false;
	/**
	 * Last searched item.
	 */
	public static String lastSearch = null;

	/**
	 * Collection of bookmarks.
	 */
	public static Vector bookmarks = null;
	/**
	 * Collection of session records.
	 */
	public static Vector sessionRecords = null;

	/**
	 * Index taken from a "setsrh:///" address.
	 */
	public static int searchIndex = 0;
	public static Vector historyEntries, serverUrlEntries;
	public static int fontHeight, fontBaseline;
	public static String appName, homeUrl;
	public static boolean flagAr = true;
	public static BrowserScreen appHost;
	// Start-up state of the MIDlet: needsInit is set until the first start and again on destroy.
	public static boolean needsInit = true, isApplet, syncRepaint, destroyed;
	// Download options and state read by the menu manager.
	public static boolean batchMode, useUrlName = true, silentErrors, transferActive;
	// File-manager hand-over state: templates from the browser, the upload field and the panel.
	public static boolean templateFromLink, templateMode, fileFieldPending, panelMode,
			panelPending, refreshTitle;
	public static int[] inflateDistanceBase, inflateLengthBase;
	public static int counterD = 0, counterE = 0;
	public static Graphics screenGraphics, bufferGraphics;
	public static Image screenImage;
	public static boolean flagAs = false;
	public static MenuCommand cmdBack, cmdSoftKeyA, cmdShowMenu, cmdGoBack,
			cmdStop, cmdSoftKeyE;

	public static int counterF;

	public static int fontRows[] =
		new int[] {
			52,
			52,
			52,
			54,
			54,
			54,
			56,
			50
		};
	public static byte commandSeparator[] =
			new byte[] {(byte)'u',(byte)'z',
			(byte)':',(byte)'l',(byte)'a',(byte)'d',(byte)':'};
	public static long noRecord = -1;

	public static boolean flagAt;

	public static MenuCommand cmdAlpha, cmdBeta, cmdGamma, cmdDelta, cmdEpsilon, cmdZeta, cmdEta, cmdDelete;
	public static Font menuFont;
	public static String startPage;
	public static boolean probing = false;
	public static MenuCommand cmdOk, cmdCancel;

	public static String userName;

	public static int iconPalette[];

	public static Image[] iconImages = new Image[1];

	public static char[] charScratch = new char[512];
	public static String extraText = "";
	public static Hashtable imageCache;
	public static String[] menuLabels;
	public static String pageTitle;
	public static String pageVersion;
	public static byte[] iconData = null;
	public static char lastChar;
	public static boolean frameDrawn;
	public BrowserController menuManager;
	private static boolean skipHistory = false;

	public static Vector serverUrlList;
	public static boolean flagAw = false, flagAx = false, flagAy = false;
	public int visibleTextEnd;
	public static MenuCommand cmdCopy, cmdPaste, cmdTemplates, cmdSaveText;
	public static boolean clipboardEnabled = false, flagAA = false;

	/**
	 * Static, so the most recently constructed font instance decides it.
	 */
	private static int rowHeight;

	private int slotCount;

	private int cacheSize;

	private int glyphCount = 224, glyphLeadA = 14, glyphLeadB = 16;

	private byte glyphOffsetA = 0;

	private int glyphOffsetB = 7;

	private int glyphOffsetC = 15;

	private int glyphOffsetD = 16;

	private byte glyphOffsetE = 0;

	private int glyphOffsetF = 7;

	public static boolean flagAB;
	public static short pendingLinkIndex = -1;
	public static boolean flagAC, flagAD = false;
	public static int counterG, counterH;
	public static byte optionByte;
	public static boolean skipFirstEdit = false, flagAF, firstEditSkipped;

	/**
	 * Glyph widths are read once into static tables shared by all font instances. Each byte is a
	 * difference from the previous glyph's width, and the second table adds a further difference
	 * per glyph.
	 */
	private PageWindow(boolean bold)
	{
		if (primaryWidths == null) {
			primaryWidths = new byte[glyphCount];
			secondaryWidths = new byte[glyphCount];
			try {
				DataInputStream in = openResource((byte) 0);
				short sum = 0;
				for (int i = 0; i < glyphCount; i++) {
					sum += in.readByte();
					primaryWidths[i] = (byte) sum;
				}
				for (int i = 0; i < glyphCount; i++) {
					secondaryWidths[i] =
						(byte) (primaryWidths[i] + in.readByte());
				}
				in.close();
			} catch (IOException e) {
				return;
			}
		}
		Image image;
		// The normal font uses sheet 6 with the second width table; the bold font uses sheet 7
		// with the first.
		if (!bold) {
			image = loadImage((byte) 6);
			charWidths = secondaryWidths;
			slotCount = glyphLeadA;
			rowHeight = glyphLeadB;
			charGap = glyphOffsetA;
			cacheSize = glyphOffsetB;
		} else {
			image = loadImage((byte) 7);
			charWidths = primaryWidths;
			slotCount = glyphOffsetC;
			rowHeight = glyphOffsetD;
			charGap = glyphOffsetE;
			cacheSize = glyphOffsetF;
		}

		if (image == null)
			return;
		cellWidth = image.getWidth();
		cellHeight = image.getHeight();
		cacheSlots = new ViewState[cacheSize];
		for (int i = 0; i < cacheSize; i++)
			cacheSlots[i] = new ViewState(null, 0);
		cacheIndex = 0;
		int[] rgb = new int[cellWidth * cellHeight];
		image.getRGB(rgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
		pixelLevels = new byte[cellWidth * cellHeight];
		// Maps each glyph-sheet pixel to a blend level from its low (blue) byte: 0xFF gives 7 - 7
		// = 0 and 0x00 gives 7. Level 0 selects the color passed as fore to selectCacheSlot and
		// level 7 the one passed as back.
		for (int i = 0, n = rgb.length; i < n; i++)
			pixelLevels[i] = (byte) (7 - ((rgb[i] & 0xFF) >> 5));
		glyphX = new byte[glyphCount];
		glyphY = new byte[glyphCount];
		byte x = 0, row = 0;

		// Glyphs are laid out left to right and wrap when they would reach the sheet width. glyphY
		// is the sheet row, which keys the per-row caches.
		for (int i = 0; i < glyphCount; i++) {
			if (x + charWidths[i] >= cellWidth) {
				x = 0;
				row++;
			}
			glyphX[i] = x;
			glyphY[i] = row;
			x += charWidths[i];
		}
		// charWidths refers to a shared static table, so this change is seen by every instance
		// using it.
		charWidths[0] -= charGap;
	}

	/**
	 * Maps a character to its glyph index.
	 */
	private static char toGlyphIndex(char ch) {
		// Returned chars are glyph numbers, not characters: ' ' gives 0 and '~' gives 94.
		if (ch >= ' ' && ch <= '~') // Basic Latin (standard US ASCII).
			return (char) (ch - 32);
		// U+0410 (1040) maps to 160 and U+044F to 223, the last of the 224 glyphs.
		if (ch >= '\u0410' && ch <= '\u044f') // Basic Cyrillic.
			return (char) (ch - 880);
		switch (ch) {
		case '\u0086': return 'g';
		case '\u0087': return 'h';
		case '\u00a0': return '\u0080'; // No-break space
		case '\u00a4': return '\u0084'; // Currency sign
		case '\u00a6': return '\u0086'; // Broken bar
		case '\u00a7': return '\u0087'; // Section sign
		case '\u00a9': return '\u0089'; // Copyright sign
		case '\u00ab': return '\u008b'; // Left-pointing double angle quotation mark
		case '\u00ac': return '\u008c'; // Not sign
		case '\u00ad': return '\u008d'; // Soft hyphen
		case '\u00ae': return '\u008e'; // Registered sign
		case '\u00b0': return '\u0090'; // Degree sign
		case '\u00b1': return '\u0091'; // Plus-minus sign
		case '\u00b5': return '\u0095'; // Micro sign
		case '\u00b6': return '\u0096'; // Pilcrow sign
		case '\u00b7': // Middle dot
		case '\u2192': // Rightwards arrow
			return '\u0097';
		case '\u00bb': return '\u009b'; // Right-pointing double angle quotation mark
		case '\u00c4': return 'x';
		case '\u00d6': return 'x';
		case '\u00dc': return 'x';
		case '\u00df': return 'x';
		case '\u00e4': return 'x';
		case '\u00f6': return 'x';
		case '\u00fc': return 'x';
		case '\u0401': return '\u0088'; // Cyrillic capital letter Io
		case '\u0402': return '`'; // Cyrillic capital letter Dje
		case '\u0403': return 'a'; // Cyrillic capital letter Gje
		case '\u0404': return '\u008a'; // Cyrillic capital letter Ukrainian Ie
		case '\u0405': return '\u009d'; // Cyrillic capital letter Dze
		case '\u0406': return '\u0092'; // Cyrillic capital letter Byelorussian-Ukrainian I
		case '\u0407': return '\u008f'; // Cyrillic capital letter Yi
		case '\u0408': return '\u0083'; // Cyrillic capital letter Je
		case '\u0409': return 'j'; // Cyrillic capital letter Lje
		case '\u040a': return 'l'; // Cyrillic capital letter Nje
		case '\u040b': return 'n'; // Cyrillic capital letter Tshe
		case '\u040c': return 'm'; // Cyrillic capital letter Kje
		case '\u040e': return '\u0081'; // Cyrillic capital letter Short U
		case '\u040f': return 'o'; // Cyrillic capital letter Dzhe
		case '\u0451': return '\u0098'; // Cyrillic small letter Io
		case '\u0452': return 'p'; // Cyrillic small letter Dje
		case '\u0453': return 'c'; // Cyrillic small letter Gje
		case '\u0454': return '\u009a'; // Cyrillic small letter Ukrainian Ie
		case '\u0455': return '\u009e'; // Cyrillic small letter Dze
		case '\u0456': return '\u0093'; // Cyrillic small letter Byelorussian-Ukrainian I
		case '\u0457': return '\u009f'; // Cyrillic small letter Yi
		case '\u0458': return '\u009c'; // Cyrillic small letter Je
		case '\u0459': return 'z'; // Cyrillic small letter Lje
		case '\u045a': return '|'; // Cyrillic small letter Nje
		case '\u045b': return '~'; // Cyrillic small letter Tshe
		case '\u045c': return '}'; // Cyrillic small letter Kje
		case '\u045e': return '\u0082'; // Cyrillic small letter Short U
		case '\u045f': return '\u007f'; // Cyrillic small letter Dzhe
		case '\u0490': return '\u0085'; // Cyrillic capital letter Ghe with upturn
		case '\u0491': return '\u0094'; // Cyrillic small letter Ghe with upturn
		case '\u08a4': return '\r';
		case '\u2013': return 'w'; // En dash
		case '\u2014': return 'x'; // Em dash
		case '\u2018': return 'r'; // Left single quotation mark
		case '\u2019': return 's'; // Right single quotation mark
		case '\u201a': return 'c';
		case '\u201c': return 't';
		case '\u201d': return 'u';
		case '\u201e': return 'e';
		case '\u2020': return 'g';
		case '\u2021': return 'h';
		case '\u2022': return 'u'; // Bullet
		case '\u2026': return 'f'; // Horizontal ellipsis
		case '\u2030': return 'i';
		case '\u2039': return 'l';
		case '\u203a': return '{';
		case '\u20ac': return 'h'; // Euro sign
		case '\u2116': return '\u0099'; // Numero sign
		case '\u2122': return 'x';
		// Every unmapped character shares glyph 120 ('x').
		default: return 'x';
		}
	}


	private int measureRange(String text, int start, int count)
	{
		int width = 0;

		int end = start + count;
		if (end > text.length())
			end = text.length();
		for (int i = start; i < end; i++)
			width += charWidths[toGlyphIndex(text.charAt(i))] + charGap;

		return width;
	}

	public final int measureText(String text)
	{
		return measureRange(text, 0, text.length());
	}

	/**
	 * No clamping; offset + numChars must stay within chars.
	 */
	public final int measureChars(char[] chars, int offset, int numChars)
	{
		int width = 0;
		int end = offset + numChars;
		for (int i = offset; i < end; i++)
			width += charWidths[toGlyphIndex(chars[i])] + charGap;
		return width;
	}

	private int drawGlyph(Graphics g, char c, int sx, int sy)
	{
		char index = toGlyphIndex(c);
		// Glyph 0 is blank and is never drawn, but it still advances the pen.
		if (index != 0)
			if (currentSlot.icons != null)
				g.drawRegion(getCachedImage(glyphY[index]), glyphX[index], 0,
					charWidths[index], rowHeight, 0, sx, sy, 0);
			else
				g.drawRGB(getCachedRgb(glyphY[index]), glyphX[index], cellWidth,
					sx, sy, charWidths[index], rowHeight, false);
		return charWidths[index] + charGap;
	}

	/**
	 * Passes the current Graphics color as back and the row background (activeColor, as set by
	 * fillRow) as fore. Dark sheet pixels therefore take the text color and light ones fade into
	 * the background.
	 */
	private void drawCharRun(Graphics g, char[] chars, int offset, int length,
			int x, int y, int fore)
	{
		int n = offset + length;
		selectCacheSlot(g.getColor(), fore);
		for (int i = offset; i < n; i++)
			x += drawGlyph(g, chars[i], x, y);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anc,
			int fore)
	{
		drawWrappedText(g, text, x, y, anc, fore, Integer.MAX_VALUE, fore);
	}

	/**
	 * fore is the color the glyphs are blended onto, and fore_ the one used once the text crosses
	 * textAreaWidth. The clip is restored before returning.
	 */
	public final void drawWrappedText(Graphics g, String str, int x, int y,
			int anc, int fore, int textAreaWidth, int fore_)
	{
		int n = str.length();
		if (n == 0)
			return;
		if ((anc & Graphics.HCENTER) != 0)
			x -= (measureText(str) / 2);
		else if ((anc & Graphics.RIGHT) != 0)
			x -= (measureText(str));
		if ((anc & Graphics.BOTTOM) != 0)
			y -= (rowHeight);
		int x_ = g.getClipX();
		int y_ = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		selectCacheSlot(g.getColor(), fore);
		for (int i = 0; i < n; i++) {
			int xStep = drawGlyph(g, str.charAt(i), x, y);
			// The glyph that crosses the boundary is drawn twice. The left part is drawn in fore,
			// then the clip is limited to the area right of textAreaWidth and the same glyph is
			// drawn again in fore_.
			if (x + xStep > textAreaWidth) {
				// Redraw the rest of the text in the second color.
				selectCacheSlot(g.getColor(), fore_);
				g.setClip(Math.max(textAreaWidth, x_), y_,
						x_ + w - Math.max(textAreaWidth, x_), h);
				textAreaWidth = Integer.MAX_VALUE;
				// Repeats the current character under the new clip. textAreaWidth has just been
				// set to Integer.MAX_VALUE, so this branch runs at most once per call.
				i--;
			} else
				x += xStep;
		}
		g.setClip(x_, y_, w, h);
	}

	public static final short getLineHeight() {
		return (short) rowHeight;
	}

	/**
	 * Builds an 8-step palette blending the second color into the first one.
	 */
	private static int[] blendPalette(int a, int b) {
		int[] palette_ = new int[8];
		int r1 = (a >> 16) & 0xFF, g1 = (a >> 8) & 0xFF, b1 = a & 0xFF;
		int r2 = (b >> 16) & 0xFF, g2 = (b >> 8) & 0xFF, b2 = b & 0xFF;
		palette_[0] = b;
		for (int i = 1; i < 7; i++)
			palette_[i] = ((r2 * (8 - i) + r1 * i) >> 3) << 16 |
				((g2 * (8 - i) + g1 * i) >> 3) << 8 |
				((b2 * (8 - i) + b1 * i) >> 3);
		// The end colors are set exactly; the blend formula at i = 7 would give only 7/8 of a.
		// White over black gives 0x7F7F7F at index 4.
		palette_[7] = a;
		return palette_;
	}

	/**
	 * Rows are converted once per color pair. Row index starts at index * rowHeight * cellWidth in
	 * pixelLevels.
	 */
	private int[] getCachedRgb(byte index)
	{
		if (!currentSlot.selected[index]) {

			currentSlot.selected[index] = true;

			int n = rowHeight * cellWidth;
			int skip = index * n;
			if (currentSlot.values[index] == null)
				currentSlot.values[index] = new int[cellWidth * rowHeight];
			int[] currentRgb = (int[]) currentSlot.values[index];
			int[] palette_ = currentSlot.offsets;
			for (int i = 0; i < n; i++)
				currentRgb[i] = palette_[pixelLevels[i + skip]];
		}
		return (int[]) currentSlot.values[index];
	}

	private Image getCachedImage(byte index)
	{
		if (currentSlot.icons[index] == null) {
			int n = rowHeight * cellWidth;
			int skip = index * n;
			for (int i = 0; i < n; i++) {
				rgbBuffer[i] = currentSlot.offsets[pixelLevels[i + skip]];
			}

			currentSlot.icons[index] = Image.createRGBImage(rgbBuffer,
				cellWidth, rowHeight, false);
		}
		return currentSlot.icons[index];
	}

	private void selectCacheSlot(int back, int fore)
	{
		if (currentSlot == null || currentSlot.rows != back ||
				currentSlot.cols != fore) {
			for (int i = 0; i < cacheSize; i++)
				if (back == cacheSlots[i].rows && fore == cacheSlots[i].cols) {
					currentSlot = cacheSlots[i];
					return;
				}
			// With no cached pair, the next slot in rotation is reused and its row images are
			// dropped.
			cacheIndex = (cacheIndex + 1) % (cacheSize);
			currentSlot = cacheSlots[cacheIndex];
			int n = rowHeight * cellWidth;
			currentSlot.icons = new Image[slotCount];
			if (rgbBuffer == null || rgbBuffer.length < n)
				rgbBuffer = new int[n];
			currentSlot.rows = back;
			currentSlot.cols = fore;
			currentSlot.offsets = blendPalette(back, fore);
		}
	}

	public PageWindow(BrowserScreen browser, int viewWidth,
			int viewHeight, int viewX, int viewY, int paddingLeft,
			int paddingRight)
	{
		this.browser = browser;
		this.viewWidth = viewWidth;
		// Shared by all windows; a 240-pixel-wide screen gives max(6, 9) = 9.
		scrollbarWidth = scaledLayout ? Math
				.max(6, browser.getWidth() / 26) : 6;
		setViewHeight(viewHeight);
		this.viewX = viewX;
		this.viewY = viewY;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		textAreaWidth = this.viewWidth - scrollbarWidth;
		// Create a global character buffer.
		if (textBuffer == null)
			textBuffer = new char[512];
	}

	public final void setViewHeight(int viewHeight) {
		if (viewHeight != this.viewHeight) {
			this.viewHeight = viewHeight;
			// For a view height of 320: 40 for long-press steps, 80 for paging, and nearly a full
			// page (minus a bold line and 4 pixels) for left and right.
			cacheIndex = this.viewHeight / 8;
			pageStep = this.viewHeight / 4;
			cellHeight = this.viewHeight -
					BrowserScreen.lineHeight(BrowserScreen.boldFont, false) - 4;
		}
	}


	public final void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
		textAreaWidth = this.viewWidth - scrollbarWidth;
	}

	/**
	 * Stops every page not in state 8. The alert appears only when something was actually stopped.
	 */
	public final void finishLoading(boolean showAlert) {
		boolean stopped = false;
		if (pendingPage != null && pendingPage.state != 8) {
			pendingPage.stop();
			pendingPage = null;
			stopped = true;
		}
		if (currentPage != null && currentPage.state != 8) {
			currentPage.stop();
			stopped = true;
		}
		if (browser != null) {
			resetTicks();
			if (showAlert && stopped)
				browser.showAlert((probing ? formatMessage(102, startPage)
					: formatMessage(109,
						BrowserScreen.lookupString(37)
						+ " > " + BrowserScreen.lookupString(36)
						+ " > " +
						BrowserScreen.lookupString(63))) +
					" (Error: t" + 120 + ")");
			browser.updateCommands();
		}
	}

	public final void reloadCurrent()
	{
		if (currentPage == null)
			return;
		// MODE_JUMP makes paint() restore the saved scroll offset after the reload.
		pageMode = MODE_JUMP;
		scrollTarget = scrollOffset;
		linkIndex = activeLinkIndex;
		navigate(currentPage.url(), true, false,
			currentPage.referer, currentPage.getPostData());
	}

	public final void navigate(String url, boolean force, boolean addToHistory,
			String referer, String postdata)
	{
		// Any "o:" address except opcode 65 resets the navigation mode.
		if (getOpCode(url) != -1 && getOpCode(url) != 65)
			pageMode = MODE_IDLE;
		// Session names are appended as name=s& pairs; names a and b give "se:?a=s&b=s&".
		if (url.equals("se:")) {
			url += "?";
			for (int i = 0; i < sessionRecords.size(); i++) {
				String name = (String) ((Object[]) sessionRecords.elementAt(i))[0];
				url += urlEncode(name, true, true) + "=s&";
			}
		} else {
			// Handled locally without loading: stores the index, goes back and scrolls up.
			if (url.startsWith("setsrh:///")) {
				searchIndex = parseSuffixInt(url);
				saveSettings();
				goBack(false);
				scrollByPage(DIR_BACK, cacheIndex);
				return;
			}
			// The SMS form of the "o:i" page (105) submits here: its number "to" and its "text"
			// are sent without loading.
			if (url.equals("sms:")) {
				new SmsSender(browser, urlEncode(getQueryParam(postdata, "to"), false, false),
					urlEncode(getQueryParam(postdata, "text"), false, false), false).start();
				return;
			}
			// The download page's form downloads into the file manager's folder, which is chosen
			// there first; its link "template:" makes a template of the address.
			if (url.equals("save:")) {
				batchMode = getQueryParam(postdata, "batch") != null;
				if (BrowserController.prefix == null)
					getMenuManager().openFileManager();
				else
					getMenuManager().download();
				return;
			}
			if (url.equals("template:")) {
				templateMode = templateFromLink = true;
				getMenuManager().openFileManager();
				getMenuManager().showTemplates(null, 0);
				return;
			}
			if (url.equals("sk:select")) {
				// Pass the current theme name.
				url += "?current=" + urlEncode(themeName, true, true);
			}
		}
		// Records the current page's cursor and scroll offset in its history record before leaving
		// it.
		saveCurrentHistoryEntry();
		boolean s = false;
		// tryNavigate catches only Exception, so an OutOfMemoryError inside it leaves at once.
		// Other failures are retried up to four times, with onMemoryEvent called after each
		// failure with the attempt number. Four failures are reported as OutOfMemoryError.
		for (int i = 0; i <= 3; i++) {
			s = tryNavigate(url, force, addToHistory, referer, postdata);
			if (s || browser == null)
				break;
			browser.onMemoryEvent(i);
		}
		if (!s)
			throw new OutOfMemoryError();
	}

	private boolean tryNavigate(String url, boolean force, boolean addToHistory,
			String referer, String postdata)
	{
		boolean rst = false;
		try {
			finishLoading(false);
			// The page being left is registered first so the cache can find it later.
			if (pageCacheEnabled) // Register this page.
				browser.addPage(currentPage);
			// Perform local cache search.
			Page pageToCheck;
			// The local cache is used only for non-forced requests without post data. A hit swaps
			// the cached page in without loading.
			if (pageCacheEnabled && !force && postdata == null &&
					(pageToCheck = browser.findPage(url, url)) != null) {
				browser.paintOffscreen();
				String currentAddress = currentPage.getAddress(true);
				if (currentAddress == null)
					currentAddress = "";
				pageToCheck.setAddress(url);
				currentPage = pageToCheck;
				needsScroll = true;
				// Skipped when the address is unchanged or when back/forward has already set
				// scrollTarget and linkIndex. Otherwise a non-matching history record resets them
				// to the top and no link, and a matching one stops the loop with its saved values.
				if (navHistory != null &&
						!currentAddress.equals(url) &&
						!ignoreNextReload)
					for (int i = 0; i < navHistory.size(); i++)
						if (getHistoryUrl(i).equals(currentPage.getAddress(true))) {
							scrollTarget = getHistoryField(1, i);
							scrollOffset = scrollTarget;
							linkIndex = getHistoryField(0, i);
							break;
						}
						else {
							scrollTarget = 0;
							linkIndex = -1;
						}
				// A page taken from the cache is not added to the page history again.
				updateHistory(true);
				needsRepaint = true;
				afterLoad();
				browser.scrollScreen();
			} else {
				pendingPage = new Page(browser, this, url, referer, postdata);
				pendingPage.addToHistory = addToHistory;
				pendingPage.load(force);
			}
			rst = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}

	/**
	 * Requests a full repaint of the window.
	 */
	public final void forceRepaint()
	{
		needsRepaint = true;
		browser.repaintContent();
	}

	/**
	 * Updates history lists after the current page has changed.
	 * @param skipPageHistory if set, the page is not added to the page history.
	 */
	public final void updateHistory(boolean skipPageHistory)
	{
		// Only finished, non-redirecting pages with content that asked for it enter the page
		// history.
		if (currentPage != null && currentPage.addToHistory && !currentPage.redirectPending &&
				currentPage.hasContent() && !skipPageHistory && !skipHistory)
			addToPageHistory(currentPage);
		if (currentPage != null && !suppressReload)
			recordNavigation(currentPage.getAddress(true));
		// Both flags apply to one page change only.
		suppressReload = false;
		ignoreNextReload = false;
	}

	private void recordNavigation(String address)
	{
		if (address == null)
			return;
		// Pages of type 2 are never recorded in the link history.
		if (currentPage != null && currentPage.pageType == 2)
			return;
		if (navHistory == null)
			navHistory = new Vector(30);
		// After back or forward, pendingIndex points at another record. The index simply moves
		// there and nothing is pushed.
		if (pendingIndex != -1 && (pendingIndex < historyIndex || pendingIndex > historyIndex)) {
			historyIndex = pendingIndex;
			return;
		}
		// Revisiting the address of the current record only refreshes it; a new address is pushed,
		// dropping any forward records.
		if (pendingIndex == historyIndex) {
			String last;
			if ((last = getHistoryUrl(historyIndex)) != null && address.equals(last)) {
				saveCurrentHistoryEntry();
				return;
			}
			if (!ignoreNextReload && !skipHistory)
				pushHistory(address);
		}
	}

	/**
	 * Adds a record (link, scroll offset, address) to the link history.
	 */
	private void pushHistory(String address)
	{
		if (navHistory == null)
			navHistory = new Vector(30);
		// Holds at most 30 records. Reaching index 30 drops the oldest and moves back to 29.
		historyIndex++;
		if (historyIndex >= 30 && navHistory.size() > 0) {
			navHistory.removeElementAt(0);
			historyIndex--;
		}
		char[] chars = address.toCharArray();
		// Record layout is link index in bytes 0-1, scroll offset in 2-3, address length in chars
		// in 4-5, and the UTF-8 address from 6. For example, "a/é" takes 1 + 1 + 2 bytes, giving a
		// 10-byte record.
		byte[] record = new byte[4 + encodeUtf8(chars, 0, address.length(), null, 6, true) + 2];
		// Both values are stored as 16-bit, so link indexes and scroll offsets beyond the short
		// range do not read back unchanged.
		writeShort((short) activeLinkIndex, record, 0);
		writeShort((short) scrollOffset, record, 2);
		encodeUtf8(chars, 0, address.length(), record, 6, false);
		writeShort((short) address.length(), record, 4);
		// Overwrites the record at the new index when one exists, otherwise appends unless
		// skipHistory is set.
		if (historyIndex > -1 && historyIndex < navHistory.size())
			navHistory.setElementAt(record, historyIndex);
		else if (!skipHistory)
			navHistory.addElement(record);
		// Drops every record after the new one, discarding forward history.
		for (int i = navHistory.size() - 1; i > historyIndex; i--)
			navHistory.removeElementAt(i);
		pendingIndex = historyIndex;
	}

	/**
	 * Stores the current link and scroll offset in the current history record.
	 */
	private void saveCurrentHistoryEntry()
	{
		// Same record layout as pushHistory.
		if (currentPage != null && currentPage.pageType != 2 && !suppressReload &&
				navHistory != null && historyIndex > -1 && historyIndex < navHistory.size()) {
			String address;
			if ((address = currentPage.getAddress(true)) == null)
				return;
			char[] chars = address.toCharArray();
			byte[] record = new byte[6 + encodeUtf8(chars, 0, address.length(), null, 6, true)];
			if (record.length >= 4) {
				writeShort((short) activeLinkIndex, record, 0);
				writeShort((short) scrollOffset, record, 2);
				encodeUtf8(chars, 0, address.length(), record, 6, false);
				writeShort((short) address.length(), record, 4);
				navHistory.setElementAt(record, historyIndex);
			}
		}
	}

	/**
	 * Adds the page in the pageHistory list.
	 */
	private void addToPageHistory(Page p)
	{
		if (p == null || p.historyRecord == null || p.url() == null)
			return;
		if (pageHistory == null)
			pageHistory = new Vector(30);
		// Trims only once the size exceeds 30.
		if (pageHistory.size() > 30)
			pageHistory.removeElement(pageHistory.firstElement());
		int i = findPageIndex(p.getAddress(false));
		if (i == -1)
			i = findPageIndex(p.url());
		if (i == -1) {
			pageHistory.addElement(p.historyRecord);
			return;
		}
		// A known page moves to the end, so the newest entries are last.
		Object[] k = (Object[]) pageHistory.elementAt(i);
		pageHistory.removeElementAt(i);
		pageHistory.addElement(k);
	}
	/**
	 * Searches for a record with the specified address.
	 * @param address page address.
	 * @return index in the page history or -1.
	 */
	private int findPageIndex(String address)
	{
		if (pageHistory == null || address == null || address.length() == 0)
			return -1;
		for (int i = 0; i < pageHistory.size(); i++) {
			Object[] k = (Object[])(pageHistory.elementAt(i));
			String url = (String)(k[0]);
			String path = (String)(k[3]);
			String altAddress = (String)(k[4]);
			if (url != null && path != null) {
				if (!url.endsWith("/") && !path.startsWith("/"))
					url += "/";
				url += path;
			}
			if (address.equals(url) || address.equals(altAddress))
				return i;
		}
		return -1;
	}

	public final boolean canGoBack()
	{
		if (navHistory == null)
			return false;
		if (navHistory.isEmpty() || historyIndex <= 0)
			return false;
		return true;
	}

	public final boolean canGoForward()
	{
		if (navHistory == null)
			return false;
		if (navHistory.isEmpty() || historyIndex + 1 >= navHistory.size())
			return false;
		return true;
	}

	/**
	 * Moves backward in the link history.
	 */
	public final void goBack(boolean reverse)
	{
		String backUrl = null;
		pendingIndex = historyIndex;
		// Opcodes 98 to 102 always return to command 97, whatever the history holds.
		if (currentPage != null && currentPage.url() != null &&
				getOpCode(currentPage.url()) >= 98 &&
				getOpCode(currentPage.url()) <= 102)
		{
			backUrl = BrowserScreen.commandKey(97);
		}
		else if (currentPage != null && currentPage.pageType == 2)
		{
			// Type 2 pages are never pushed, so the record at historyIndex is the page under them.
			// suppressReload keeps this return from touching the history.
			suppressReload = true;
			backUrl = getHistoryUrl(historyIndex);
		}
		else if (navHistory != null && navHistory.size() > 0)
		{
			// Go back to the previous record.
			pendingIndex--;
			// At the first record this becomes -1, getHistoryUrl returns null, and the home page
			// is loaded below.
			backUrl = getHistoryUrl(pendingIndex);
		}
		// Tells tryNavigate that scrollTarget and linkIndex are already set from the history
		// record.
		ignoreNextReload = true;
		browser.reverseSlide = reverse;
		if (navHistory != null) {
			if (backUrl != null) {
				needsScroll = true;
				pageMode = MODE_JUMP;
				// With an empty history there is no record to restore: the top, no link.
				boolean known = pendingIndex > -1 && pendingIndex < navHistory.size();
				scrollTarget = known ? getHistoryField(1, pendingIndex) : 0;
				linkIndex = known ? getHistoryField(0, pendingIndex) : -1;
				navigate(backUrl, false, false, null, null);
				return;
			}
			// Only reached when no history URL was found. With no navHistory at all, nothing is
			// loaded.
			navigate(homeUrl, false, false, null, null);
		}
	}

	/**
	 * Moves forward in the link history.
	 */
	public final void goForward()
	{
		if (!canGoForward())
			return;
		if (navHistory != null) {
			pendingIndex = historyIndex;
			pendingIndex++;
			needsScroll = true;
			pageMode = MODE_JUMP;
			scrollTarget = getHistoryField(1, pendingIndex);
			linkIndex = getHistoryField(0, pendingIndex);
			ignoreNextReload = true;
			navigate(getHistoryUrl(pendingIndex), false, false, null, null);
		}
	}

	public final String getHistoryUrl(int index)
	{
		if (navHistory == null || index <= -1 || index >= navHistory.size())
			return null;
		byte[] record = null;
		if ((record = ((byte[]) navHistory.elementAt(index))) == null)
			return null;
		// Skips the link and scroll fields; the length at offset 4 sizes the decoded string.
		return decodeString(record, 4);
	}

	/**
	 * Reads a field of the history record at specified index.
	 * @param param 0 for the link, 1 for the scroll offset.
	 * @param index specified index of record.
	 * @return requested value.
	 */
	private int getHistoryField(int param, int index)
	{
		// No bounds check; index must be within navHistory.
		byte[] rec = (byte[]) navHistory.elementAt(index);
		if (param == 0)
			return readShort(rec, 0);
		else if (param == 1)
			return readShort(rec, 2);
		return -1;
	}

	public final synchronized void onPageState(Page page)
	{
		if (page == null)
			return;
		switch (page.state) {
		case 1 :
			// Start of a fetch; the time is kept for the loading display.
			loadStartTime = System.currentTimeMillis();
			browser.updateCommands();
			browser.startLoader();
			browser.repaintStatus();
			return;
		case 2 : return;
		case 3 : return;
		case 5 :
			if (!page.isOverlay)
				browser.paintOffscreen();
			resetTicks();
			// skipHistory is only updated when a page is already shown, so the first page keeps
			// the previous value.
			if (currentPage != null)
				skipHistory = pendingPage.skipsHistory || currentPage.skipsHistory;
			currentPage = pendingPage;
			updateHistory(false);
			// A new page starts with no cursor and at the top. Pages that are neither overlays nor
			// deferred scroll now, and deferred ones scroll after state 8.
			cellWidth = -1;
			scrollOffset = 0;
			if (!page.isOverlay && !page.deferredScroll) {
				browser.scrollScreen();
				return;
			}
			break;
		case 6 : return;
		case 8 :
			browser.updateCommands();
			// A page no taller than the view leaves an area below it that must be cleared.
			if (page.height <= viewHeight)
				needsRepaint = true;
			if (getOpCode(page.url()) != -1)
				selectPendingLink();
			// Dynamic sizing and positioning of pop-ups.
			switch (getOpCode(page.url())) {
			case 66:
			case 68:
				// Bottom-anchored pop-up. For example, screen 320, bottom bar 20 and page 500 give
				// viewHeight = min(500, 296) = 296 and viewY = 320 - 296 - 2 - 20 = 2.
				viewHeight = Math.min(page.height, browser.getHeight() -
						4 - browser.bottomBarHeight);
				viewY = browser.getHeight() - viewHeight - 2 -
						browser.bottomBarHeight;
				viewWidth = page.contentWidth + paddingLeft +
					paddingRight;
				// The scrollbar width is added only when the pop-up will scroll.
				if (page.height > viewHeight)
					viewWidth += scrollbarWidth;
				viewWidth = Math.min(viewWidth, browser.getWidth() - 2);
				viewX = 0;
				needsRepaint = false;
				page.adjustLayout();
				break;
			case 67:
			case 443:
				viewHeight = Math.min(page.height, browser.getHeight() -
						4 - browser.bottomBarHeight);
				// Ends 14 pixels above the bottom of the menu panel, stays on screen, and is never
				// above y = 2.
				viewY = Math
					.min(browser.menuPanel.viewY + browser.menuPanel.viewHeight -
						14 - viewHeight, browser.getHeight() - viewHeight - 2 -
						browser.bottomBarHeight);
				viewY = Math.max(viewY, 2);
				viewWidth = page.contentWidth + paddingLeft + paddingRight;
				if (page.height > viewHeight)
					viewWidth += scrollbarWidth;
				viewWidth = Math.min(viewWidth, browser.getWidth() - 4);
				viewX = Math.min(viewX, browser.getWidth() - viewWidth - 10);
				viewX = Math.max(viewX, 2);
				needsRepaint = true;
				break;
			case 70:
				// At least 64 pixels wide. The centering below subtracts before shifting, e.g.
				// (240 - 100) >> 1 = 70.
				viewWidth = Math.max(64, page.contentWidth + paddingLeft +
						paddingRight);
				viewHeight = page.height;
				// Center on the screen.
				viewX = browser.getWidth() - viewWidth >> 1;
				viewY = browser.getHeight() - viewHeight >> 1;
				needsRepaint = true;
				break;
			default : break;
			}
			if (!page.isOverlay && page.deferredScroll)
				browser.scrollScreen();
			browser.repaint();
			return;
		case 9 :
			if (browser != null)
				browser.showAlert(BrowserScreen.lookupString(64));
			break;
		case 10 :
			counterH = 0;
			if (browser != null)
				browser.updateCommands();
			forceRepaint();
			if (browser != null)
				browser.repaint();
			break;
		default :
			return;
		}
	}
	/**
	 * Selects the pending link and repaints after the page has been loaded.
	 */
	public final void afterLoad()
	{
		if (browser != null)
			browser.updateCommands();
		selectPendingLink();
		// With no pending link the cursor is cleared; linkIndex is then reset so it applies to one
		// load only.
		if (linkIndex == -1)
			setCursor(-1);
		linkIndex = -1;
		if (currentPage != null && currentPage.forceScroll)
			needsScroll = true;
		scrollDirty = false;
		if (browser != null)
			browser.repaint();
		// A redirect reloads the page's URL with a forced fetch after the current view has been
		// repainted.
		if (currentPage != null && currentPage.redirectPending)
			navigate(currentPage.url(),
				true, currentPage.addToHistory, currentPage.redirectReferer,
					currentPage.getPostData());
	}

	private void selectPendingLink()
	{
		// linkIndex counts links, so it is converted through linkStart into a byte offset.
		// MODE_SELECT keeps the user's own selection.
		if (currentPage == null || currentPage.linkStart == null ||
				linkIndex <= -1 || linkIndex >= currentPage.linkStart.length ||
				pageMode == MODE_SELECT)
			return;
		setCursor(currentPage.linkStart[linkIndex]);
	}

	/**
	 * Verifies if a page is being loaded.
	 */
	public final boolean isLoading()
	{
		// States 1, 2, 3, 5, 6 and 15 count as loading.
		if (pendingPage != null && (pendingPage.state == 1 ||
				pendingPage.state == 2 ||
				pendingPage.state == 3 ||
				pendingPage.state == 5 ||
				pendingPage.state == 6 ||
				pendingPage.state == 15))
				return true;
		return false;
	}

	/**
	 * Moves the view to the top of the page.
	 */
	public final void scrollToTop()
	{
		needsScroll = false;
		if (browser != null && currentPage != null &&
				currentPage.height > viewHeight) {
			scrollOffset = 0;
			// Refresh current and previous cursors.
			setCursor(findNextLinkOnScreen());
			// Repaint content to reflect the changes.
			browser.repaintContent();
		}
	}

	/**
	 * Moves the view window to the end of the current page.
	 */
	public final void scrollToBottom()
	{
		needsScroll = false;
		if (currentPage != null && browser != null &&
				currentPage.height > viewHeight) {
			// The most negative valid offset.
			scrollOffset = viewHeight - currentPage.height;
			// Refresh current and previous cursors.
			setCursor(findNextLinkOnScreen());
			browser.repaintContent();
		}
	}

	/**
	 * Moves the view window to the specified line.
	 */
	private void scrollToLine(int i)
	{
		needsScroll = false;
		if (currentPage != null && browser != null &&
				currentPage.height > viewHeight && currentPage.lineBottoms != null &&
				i > 0 && i <= currentPage.lineCount) {
			if (!currentPage.isLineVisible(i))
				currentPage.setLineVisible(i, true);
			// lineBottoms[i - 1] is where line i starts; line 0 is reached through scrollToTop.
			scrollOffset = -currentPage.lineBottoms[i - 1];
			// Refresh current and previous cursors.
			setCursor(findNextLinkOnScreen());
			// Repaint content to reflect the changes.
			browser.repaintContent();
		}
	}

	/**
	 * Shifts the view window on some distance up or down.
	 * @param direction of the motion: DIR_BACK or DIR_FORWARD.
	 * @param distance the distance in pixels to shift the view window.
	 * @return TRUE if the scroll offset was changed.
	 */
	private boolean scrollBy(int direction, int distance, boolean repaint)
	{
		int oldScrollOffset = scrollOffset;
		needsScroll = false;
		// -2 stops a pending link selection from overriding the manual scroll.
		linkIndex = -2;
		if (currentPage != null) {
			int h;
			if ((h = currentPage.height) < viewHeight)
				return false;
			// Check for scrolling limits and correct requested distance.
			if (direction == DIR_BACK) {
				if (scrollOffset == 0)
					return false;
				// Scrolling up stops at 0 and scrolling down stops at viewHeight - height. For
				// example, height 1000, view 300, offset -600 and distance 200 give 600 + 300 +
				// 200 >= 1000, so the offset becomes -700.
				scrollOffset = scrollOffset + distance <= 0 ?
						scrollOffset + distance : 0;
			} else {
				if (scrollOffset == viewHeight - h)
					return false;
				scrollOffset = Math.abs(scrollOffset) + viewHeight +
					distance < h ?
						scrollOffset - distance : viewHeight - h;
			}
		}
		pointerInside = false;
		// A cursor that scrolled out of view becomes -2 (deliberately none).
		if (!isLinkVisible(cellWidth))
			setCursor(-2);
		if (repaint)
			browser.repaintContent();
		// Check for scrollOffset position change.
		if (oldScrollOffset != scrollOffset)
			return true;
		return false;
	}

	private boolean isLinkVisible(int i) {
		if (currentPage == null || currentPage.content == null ||
				currentPage.lineHeights == null || currentPage.lineBottoms == null ||
						currentPage.lineOffsets == null || i < 0 ||
				i >= currentPage.content.length)
			return false;
		int index = currentPage.lineOfOffset(i);
		if (!currentPage.isLineVisible(index))
			return false;
		// A link ending right before the next line belongs to that line.
		if (currentPage.content[i] == 76 ||
				currentPage.content[i] == 87 ||
				currentPage.content[i] == 94 ||
				currentPage.content[i] == 80 ||
				currentPage.content[i] == 109 ||
				currentPage.content[i] == 90) {
			// 76, 87, 94, 80, 109 and 90 are the codes of the link tags 'L', 'W', '^', 'P', 'm'
			// and 'Z' in paintLine. The tag is at i and its 2-byte length at i + 1, so i + length
			// + 2 is the last byte it covers.
			int nextLink = i + readShort(currentPage.content, i + 1) + 2;
			if (index < currentPage.lineCount &&
					nextLink == currentPage.lineOffsets[index + 1] - 1)
				index++;
		}
		if (index == -1)
			return false;
		int linkH = getLinkHeight(i);
		int top = currentPage.lineBottoms[index] - currentPage.lineHeights[index];
		int scrollOffsetAbs = Math.abs(scrollOffset);
		// Visible as soon as any part of the link overlaps the view vertically.
		if (top + linkH > scrollOffsetAbs &&
				top < scrollOffsetAbs + viewHeight)
			return true;
		return false;
	}

	/**
	 * The cursor is a byte offset into currentPage.content, not a link number. -1 means not chosen
	 * yet (paintContent then takes the first link on screen), and -2 means deliberately none,
	 * which pointer dragging treats as text scrolling. previousCursor keeps the old value so
	 * paintCursor can repaint both areas.
	 */
	public final void setCursor(int a)
	{
		previousCursor = cellWidth;
		cellWidth = a;
		if (currentPage != null)
			activeLinkIndex = currentPage.linkIndexOf(cellWidth);
	}

	private int findNextLinkOnScreen() {
		if (currentPage == null || currentPage.lineOffsets == null)
			return -1;
		// Get line index of the screen upperline.
		int index = currentPage.lineAtY(scrollOffset);
		if (index >= currentPage.lineOffsets.length || index < 0)
			return -1;
		// A first line partly scrolled above the view is skipped. The search starts one byte
		// before the line so a link opening the line is found.
		if (currentPage.lineBottoms[index] - currentPage.lineHeights[index] < -scrollOffset &&
				++index >= currentPage.lineOffsets.length)
			return -1;
		// Return the index of the next link.
		return currentPage.nextLink(currentPage.lineOffsets[index] -
				1, currentPage.linksOnly, true);
	}

	/**
	 * Identifies the last link before the end of the screen.
	 * @return link index (if exists).
	 */
	private int findPrevLinkOnScreen()
	{
		if (currentPage == null ||
				currentPage.lineOffsets == null)
			return -1;
		// Get line index of the screen lowerline.
		int index = currentPage.lineAtY(Math.abs(scrollOffset)
				+ viewHeight);

		// -1 means the view bottom is past the last line, so the search starts from the end of the
		// page.
		if (index < 0) // Lowerline is out of boundaries.
			index = currentPage.lineCount - 1;
		int offset = index >= 0 && index < currentPage.lineCount ?
				currentPage.lineOffsets[index + 1] :
				currentPage.lineOffsets[currentPage.lineCount];
		int key = currentPage.previousLink(offset,
				currentPage.linksOnly);
		int linkID = currentPage.linkIndexOf(key);
		// Links whose last line ends below the view bottom are stepped over, so the chosen link is
		// fully visible.
		int bottom = viewHeight + Math.abs(scrollOffset);
		// Skip links that end below the screen.
		while (key >= 0 && linkID >= 0 &&
				currentPage.lineBottoms[currentPage.linkLastLine[linkID]] > bottom) {
			key = currentPage.previousLink(key - 1, false);
			linkID = currentPage.linkIndexOf(key);
		}
		if (linkID >= 0)
			return key;
		return -1;
	}

	/**
	 * Repaints the area of the current and previous cursor.
	 */
	private void paintCursor(boolean shouldRepaint)
	{
		if (currentPage == null || currentPage.lineHeights == null ||
				currentPage.lineBottoms == null)
			return;
		if (shouldRepaint) {
			browser.repaintContent();
			return;
		}
		synchronized (this) {
			int link = currentPage.linkIndexOf(cellWidth);
			int previousLink = currentPage.linkIndexOf(previousCursor);
			int minLine = Math.min(currentPage.firstLine(link),
					currentPage.firstLine(previousLink));
			int maxLine = Math.max(currentPage.lastLine(link), currentPage
					.lastLine(previousLink));

			if (minLine >= 0 && maxLine >= 0) {
				// drawFrame paints up to 2 pixels outside a link, so the repainted band is widened
				// by 3 pixels except in source mode.
				byte plus = (byte) (currentPage.sourceMode ? 0 : 3);
				int y1 = currentPage.lineBottoms[minLine]
						- currentPage.lineHeights[minLine] - plus;
				int y2 = currentPage.lineBottoms[maxLine] + plus;
				int width = viewWidth
						- (scrollbarVisible ? scrollbarWidth : 0);
				browser.repaintArea(viewX, viewY + y1 + scrollOffset, width, y2
						- y1);
			} else
				browser.repaintContent();
		}
	}

	private boolean keepCursorVisible()
	{
		if (currentPage == null ||
				currentPage.lineHeights == null ||
				currentPage.lineBottoms == null)
			return false;
		// Get line of the currently selected link.
		int link = currentPage.lineOfOffset(cellWidth);
		if (link < 0 || link >= currentPage.lineHeights.length)
			return false;
		int h = getLinkHeight(cellWidth);
		if (link == -1)
			return false;
		// Setup the coordinates of currently selected link.
		int top = currentPage.lineBottoms[link] -
				currentPage.lineHeights[link];
		int bottom = top + h;
		int scrollOffsetAbs = Math.abs(scrollOffset);
		int currentOffset = scrollOffset;

		// Scrolls only as far as needed to show the whole link, then clamps to the page limits.
		// Returns whether the offset changed.
		if (top < scrollOffsetAbs)
			scrollOffset = -top;
		else if (bottom > scrollOffsetAbs + viewHeight)
			scrollOffset = -(bottom - viewHeight);

		if (currentPage.height > viewHeight) {
			if (scrollOffset > 0)
				scrollOffset = 0;
			else if (scrollOffset < viewHeight - currentPage.height)
				scrollOffset = viewHeight - currentPage.height;
		}
		return (currentOffset != scrollOffset);
	}

	/**
	 * Returns the height of the link at the given offset.
	 * @param index link offset.
	 * @return link height or -1.
	 */
	private int getLinkHeight(int index)
	{
		if (index < 0 || index >= currentPage.content.length)
			return -1;
		// 'P' links are not in this list, so their height is that of a single line.
		if (currentPage.content[index] == 76 ||
				currentPage.content[index] == 87 ||
				currentPage.content[index] == 94 ||
				currentPage.content[index] == 109 ||
				currentPage.content[index] == 90) {
			int link = currentPage.linkIndexOf(index);
			if (link < 0 || link >= currentPage.linkStart.length)
				return -1;
			// Height of a multi-line link is the bottom of its last line minus the top of its
			// first. For example, a first line with bottom 40 and height 20 and a last line with
			// bottom 80 give 60.
			return currentPage.lineBottoms
				[currentPage.linkLastLine[link]] -
				currentPage.lineBottoms
					[currentPage.linkFirstLine[link]] +
					currentPage.lineHeights[currentPage.linkFirstLine[link]];
		} else {
			// Resolve link line number by the link index.
			int lineNumber = currentPage.lineOfOffset(index);
			if (lineNumber < 0 || lineNumber >= currentPage.lineCount)
				return -1;
			return currentPage.lineHeights[lineNumber];
		}
	}

	/**
	 * Paints the scrollbar.
	 */
	private void paintScrollbar(Graphics g)
	{
		if (currentPage == null ||
				currentPage.height <= viewHeight ||
				currentPage.height <= 0) {
			scrollbarVisible = false;
			return;
		}
		scrollbarVisible = true;
		int color = g.getColor();
		int clipX = g.getClipX(),
		    clipY = g.getClipY();
		int viewH = viewHeight;
		// Get the X and Y coordinates of the scrollbar.
		int left = Math.max(clipX, viewWidth + viewX - scrollbarWidth);
		int top = Math.max(clipY, viewY);
		// The indicator size is the view fraction of the track in 10-bit fixed point, plus 3. For
		// example, view 300 and page 1000 give 1024*300/1000 = 307, then 307*298 >> 10 = 89, so
		// the size is 92.
		int heightWithoutArrows = viewH - 2;
		// Calculate size of the indicator.
		int indicatorSize = Math.max((1024 * viewH / currentPage.height * heightWithoutArrows >> 10) + 3,
				scaledLayout ? viewHeight >> 3 : 0);
		// Calculate the indicator position.
		int indicatorPos = Math.abs(scrollOffset) + viewHeight < currentPage.height
				? Math.min(1024 * Math.abs(scrollOffset) / (currentPage.height - viewH) *
					(viewH - indicatorSize) >> 10, heightWithoutArrows - indicatorSize + 1)
				: heightWithoutArrows - indicatorSize + 1;
		// With offset -350 in that example, the position is 1024*350/700 = 512, then 512*208 >> 10
		// = 104. At the end of the page it is pinned to 298 - 92 + 1 = 207. palette must hold at
		// least 25 entries.
		g.setColor(palette[16]);
		g.drawLine(left, top, left, top + viewH - 1);
		g.drawLine(left + scrollbarWidth - 1, top,
			left + scrollbarWidth - 1, top + viewH - 1);
		int[] colors = new int[]
		{
			0,
			0,
			0,
			0
		};
		colors[0] = palette[21];
		colors[1] = palette[22];
		colors[2] = palette[23];
		colors[3] = palette[24];
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.drawLine(left + 1 + i, top,
				left + 1 + i, top + viewH - 1);
		}
		g.fillRect(left + 1 + 4, top, scrollbarWidth - 6, viewH);
		int x1 = left + 1;
		int y1 = indicatorPos + viewY;
		int x2 = x1 + scrollbarWidth - 3;
		int y2 = indicatorPos + viewY + Math.max(indicatorSize, 4);
		g.setColor(palette[16]);
		g.drawLine(x1 - 1, y1, x2 + 1, y1);
		g.drawLine(x1 - 1, y2, x2 + 1, y2);
		g.setColor(palette[17]);
		g.drawLine(x1, y1 + 1, x1, y2 - 1);
		g.drawLine(x1, y1 + 1, x2, y1 + 1);
		g.setColor(palette[18]);
		g.drawLine(x1 + 1, y2 - 1, x2, y2 - 1);
		g.drawLine(x2, y2 - 1, x2, y1 + 2);
		g.setColor(palette[19]);
		g.fillRect(x1 + 1, y1 + 2, x2 - x1 - 1, y2 - y1 - 3);
		g.setColor(palette[20]);
		g.drawLine(x2 - 1, y1 + 3, x2 - 1, y2 - 2);
		g.setColor(color);
		// Kept for pointer hit tests; thumbPosition is relative to the view top.
		thumbSize = indicatorSize;
		thumbPosition = indicatorPos;
	}

	private void paintContent(Graphics g)
	{
		clipped = false;
		if (currentPage == null ||
				currentPage.content == null ||
					currentPage.lineHeights == null ||
						currentPage.lineBottoms == null ||
							g == null ||
								currentPage.lineCount <= 0 ||
									scrollDirty)
			return;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if (currentPage.height > viewHeight) {
			// Keep the content off the scrollbar.
			if (rectsOverlap(clipX, clipY, clipWidth, clipHeight,
					viewWidth - scrollbarWidth, 0, scrollbarWidth, viewHeight))
				clipWidth = viewX + viewWidth - clipX - scrollbarWidth;
			// The offset is clamped on every paint, so a shrunken page cannot leave the view past
			// its end.
			if (scrollOffset > 0)
				scrollOffset = 0;
			else if (scrollOffset < viewHeight - currentPage.height)
				scrollOffset = viewHeight - currentPage.height;
		}
		int start = currentPage.lineAtY(scrollOffset - (clipY - viewY));
		int end   = currentPage.lineAtY(scrollOffset - (clipY - viewY) - clipHeight);
		if (start == -1)
			return;
		if (end == -1)
			end = currentPage.lineCount - 1;
		int dY = 0;
		dY += scrollOffset; // Scroll.
		if (start > 0)
			dY += currentPage.lineBottoms[start - 1];
		hitRegions.removeAllElements();
		openLinkTop = -1;
		// A cursor of -1 is resolved here to the first link on screen.
		if (cellWidth == -1)
			setCursor(findNextLinkOnScreen());

		visibleTextEnd = currentPage.lineOffsets[start];
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		dY += this.viewY;
		for (int i = start; i <= end; i++) {
			if (!currentPage.isLineVisible(i))
				continue; // Folded line should not be rendered.
			paintLine(g, i, this.viewX, dY, false, false);
			dY += currentPage.lineHeights[i];
		}
		// The area below the last painted line is filled with white.
		if (dY < clipY + clipHeight) {
			g.setColor(0x00FFFFFF);
			g.fillRect(viewX, dY, viewWidth, clipY + clipHeight - dY);
		}
		// Content reaching past the view bottom marks the view as fully painted. The scroll offset
		// and cursor are remembered so paint() can skip an identical repaint, except while the
		// browser is sliding.
		if (dY > viewHeight) {
			if (!browser.sliding)
				scrollDirty = true;
			savedScroll = scrollOffset;
			savedAnchor = cellWidth;
		}
		// The selected link is painted again on top of the normal pass. The first loop draws
		// frames (pending set) and the second draws highlighted text, both only over the visible
		// lines the link spans.
		if (!currentPage.sourceMode && activeLinkIndex != -1)
		// Repaint the lines of the currently selected link.
		{
			start = Math.max(start,
					currentPage.linkFirstLine[activeLinkIndex]);
			end = Math.min(end,
					currentPage.linkLastLine[activeLinkIndex]);

			dY = scrollOffset;
			dY += this.viewY;
			if (start > 0)
				dY += currentPage.lineBottoms[start - 1];
			int savedDy = dY;

			for (int i = start; i <= end; i++) {
				if (!currentPage.isLineVisible(i))
					continue;
				paintLine(g, i, this.viewX, dY, true, true);
				dY += currentPage.lineHeights[i];
			}
			dY = savedDy;
			for (int i = start; i <= end; i++) {
				if (!currentPage.isLineVisible(i))
					continue;
				paintLine(g, i, this.viewX, dY, true, false);
				dY += currentPage.lineHeights[i];
			}
		}
	}

	private int getLinkIconIndex()
	{
		return currentPage.linkType(cellWidth) ==
				90 ? 19 : 0;
	}

	/**
	 * Walks the stack of open links from the innermost. 'P' and 'Z' links (80, 90) are skipped
	 * unless nothing else is left.
	 */
	private int findCurrentLinkIndex()
	{
		for (int i = openLinkTop; i >= 0; i--) {
			int link = openLinks[i];
			if (i == 0 ||
					(currentPage.linkType(link) != 80 &&
							currentPage.linkType(link) != 90))
				return link;
		}
		return -1;
	}

	/**
	 * Draws an individual line of the page.
	 * @param drawWeakly set for the highlight passes.
	 * @param pending set for the frame pass of the highlight.
	 */
	private void paintLine(Graphics g, int lineNumber, int offsetX,
			int dY, boolean drawWeakly, boolean pending)
	{
		if (currentPage == null ||
				currentPage.content == null ||
					currentPage.lineOffsets == null)
			return;
		// A scheduled tooltip belongs to one link and is cancelled once the cursor moves
		// elsewhere.
		if (browser.loadTask != null &&
				browser.loadTask.link != cellWidth) {
			browser.loadTask.cancel();
			browser.loadTask = null;
			browser.keyDown = false;
		}
		int dX = offsetX;
		FontSpec currentFont = null;
		int lineOffset = currentPage.lineOffsets[lineNumber];
		// Rows are filled only in the normal pass; overlays keep what lies under them.
		if (!drawWeakly && !currentPage.isOverlay)
			fillRow(16777215, g, offsetX, dY, lineNumber);
		dX = offsetX + (paddingLeft + currentPage.lineIndents[lineNumber]);
		// Each line is a run of one-byte tags, each followed by its fixed or length-prefixed
		// arguments. The loop stops at the first offset of the next line, so lineOffsets needs
		// lineCount + 1 entries.
		do {
			char control = (char) currentPage.content[lineOffset];
			lineOffset++;
			// Checked after the tag byte is consumed, so a link counts as covering the first byte
			// after its tag.
			updateHighlight(lineOffset);
			switch (control) {
			// Form controls.
			case '%':
			case 'c':
			case 'i':
			case 'p':
			case 'r':
			case 's':
			case 'u':
			case 'x': {
				// The 2-byte argument indexes currentPage.controls. A missing control consumes its
				// argument and draws nothing.
				short paramIndex = readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				if (currentPage.controls == null || paramIndex < 0 ||
						paramIndex >= currentPage.controls.length ||
						currentPage.controls[paramIndex] == null)
					break;
				BrowserItem currentParam = currentPage.controls[paramIndex];
				if (control == '%')
					dX += 2;
				if (drawWeakly) {
					if (pointerInside && pending) {
						if (control == 'i')
							pendingImageFocus = true;
						else
							drawFrame(g, dX + 2, dY + 2 + currentParam.offsetY,
									currentParam.getWidth(true) - 4,
									currentParam.getHeight() - 4, 0);
					}
				} else {
					currentParam.draw(g, dX, dY, currentPage.lineHeights[lineNumber]);
					frameDrawn = false;
				}
				// Add current link index to selection tracker.
				openLinks[++openLinkTop] =
						currentPage.linkStart[currentParam.linkIndex];
				// An 'i' control stays on the openLinks stack and is parked in focusedItem. The
				// following 'I', 'K' or 'J' tag uses its size for the pointer region and pops the
				// entry.
				if (control == 'i') {
					focusedItem = currentParam;
					break;
				}
				addHitRegion(dX, dY, currentParam.getWidth(false), currentParam.getHeight(),
						drawWeakly);
				openLinkTop--;
				dX += currentParam.getWidth(false);
				pointerInside = false;
				break;
			}
			case 'D':
				if (!drawWeakly && !currentPage.isOverlay)
					fillRow(rgb565ToRgb888(readShort(currentPage.content, lineOffset)),
						g, viewX, dY, lineNumber);
				lineOffset += 2;
				break;
			case 'E': // Remove link from tracker.
				pointerInside = false;
				openLinkTop--;
				if (openLinkTop < -1)
					openLinkTop = -1;
				break;
			case 'F':
				// Skips a 2-byte length, its data and one more byte.
				lineOffset += readShort(currentPage.content, lineOffset) + 2 + 1;
				break;
			case 'I':
			case 'K': {
				// Skips two 2-byte fields, then reads the image track and the alignment byte. 'I'
				// also carries a length-prefixed block followed by a 4-byte length and that many
				// bytes of data.
				lineOffset += 2;
				lineOffset += 2;
				short imageTrack = readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				byte alignment = currentPage.content[lineOffset];
				lineOffset++;
				if (control == 'I') {
					short length = readShort(currentPage.content, lineOffset);
					lineOffset += 2;
					int dataOffset = lineOffset + length;
					int dataLength = readInt(currentPage.content, dataOffset);
					dataOffset += 4;
					lineOffset = dataOffset + dataLength;
				}
				Image next;
				if ((next = currentPage.getImage(imageTrack)) != null) {
					// Define image alignment.
					if ((alignment & 0x01) != 0)
						dX = offsetX + (textAreaWidth - next.getWidth() >> 1);
					else if ((alignment & 0x02) != 0)
						dX = dX - paddingLeft;
					// Alignment bit 0x04 draws the image only outside the selected link, and bit
					// 0x08 draws it only inside. With neither bit set it is always drawn, which
					// lets a link carry a normal and a highlighted image.
					if ((alignment & 0x04) == 0 ? (alignment & 0x08) == 0 || pointerInside
							: !pointerInside) {
						if ((alignment & 0x10) != 0)
							dX = offsetX + this.viewWidth - next.getWidth();
						else if ((alignment & 0x20) != 0)
							dX = offsetX + paddingLeft;
						int savedY = dY;
						// Centers the image vertically in the line.
						int imageY = dY + (currentPage.lineHeights[lineNumber] -
								next.getHeight() >> 1);
						if (drawWeakly && !currentPage.sourceMode) {
							if (pointerInside && pending ||
									pending && pendingImageFocus) {
								// Emphasize image.
								drawFrame(g, dX - 1, imageY - 1, next.getWidth() +
									2, next.getHeight() + 2,
									getLinkIconIndex());
								pendingImageFocus = false;
								// Schedule the tooltip of an image link.
								if (browser.loadTask == null &&
										currentPage.linkType(cellWidth) == 90) {
									browser.loadTask = new CanvasTask(browser, 13);
									browser.loadTask.link = cellWidth;
									browser.keyDown = true;
									browser.timer.schedule(browser.loadTask, 2500L);
								}
								if (browser.keyDown &&
										!browser.menuOpen &&
										currentPage.linkType(cellWidth) == 90) {
									try {
										// Draw tooltip (caption and URL).
										String contentDesc = BrowserScreen
											.lookupString(130);
										String target = currentPage.linkTarget(cellWidth);
										// The link target holds the caption, a '\0', then the
										// address. Only the part before the first '\0' is shown.
										String urlDesc = target.substring(0,
											target.indexOf(0));
										int tipWidth = BrowserScreen.measureText
											(menuFont, contentDesc, true);
										int urlWidth;
										if ((urlWidth = BrowserScreen.measureText(
												menuFont, urlDesc, true)) > tipWidth)
											tipWidth = urlWidth;
										int tipX = dX + next.getWidth() - tipWidth;
										int tipY = imageY + next.getHeight() -
											(BrowserScreen.lineHeight(menuFont, true) << 1);
										// The shift applies to the whole sum, so this is (tipX +
										// dX + width) / 2. That equals dX + width - tipWidth / 2,
										// the horizontal center of the tooltip box.
										int centerX = tipX + dX +
											next.getWidth() >> 1;
										int color = g.getColor();
										int back = palette[35];
										int fore = palette[36];
										// Equal tooltip colors fall back to white on black so the
										// text stays readable.
										if (back == fore) {
											back = 16777215;
											fore = 0;
										}
										g.setColor(back);
										g.fillRect(tipX, tipY, tipWidth + 1,
											(BrowserScreen.lineHeight(menuFont, true) << 1) + 1);
										g.setColor(fore);
										BrowserScreen.drawText(g, menuFont,
											contentDesc, centerX, tipY,
											Graphics.TOP | Graphics.HCENTER, 11277844, true);
										BrowserScreen.drawText(g, menuFont,
											urlDesc, centerX, tipY +
											BrowserScreen.lineHeight(menuFont, true),
											Graphics.TOP | Graphics.HCENTER, 11277844, true);
										g.setColor(color);
									} catch (Throwable t) {}
								}
							}
						} else if (next != null)
							g.drawImage(next, dX, imageY, Graphics.TOP | Graphics.LEFT);
						if (focusedItem != null) {
							pointerInside = false;
							addHitRegion(dX, imageY, focusedItem.getWidth(false),
								focusedItem.getHeight(), drawWeakly);
							openLinkTop--;
							focusedItem = null;
						}
						// Add image to hit regions map.
						else if (!currentPage.sourceMode) {
							addHitRegion(dX, imageY, next.getWidth(),
									next.getHeight(), drawWeakly);
						}
						dX += next.getWidth();
						dY = savedY;
					}
				}
				break;
			}
			case 'J': {
				// Image placeholder rectangle.
				short iconSizeX = readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				short iconSizeY = readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				// Placeholders wider or taller than 38 pixels are centered in the text area.
				if (iconSizeX > 38 || iconSizeY > 38)
					dX = offsetX + (textAreaWidth - iconSizeX >> 1);
				g.setColor(palette[25]);
				g.drawRect(dX, dY, iconSizeX - 1, iconSizeY - 1);
				if (drawWeakly && !currentPage.sourceMode &&
						(pointerInside && pending || pending && pendingImageFocus)) {
					drawFrame(g, dX - 1, dY - 1, iconSizeX + 2, iconSizeY + 2,
							getLinkIconIndex());
					pendingImageFocus = false;
				}
				if (focusedItem != null) {
					pointerInside = false;
					addHitRegion(dX, dY, focusedItem.getWidth(false), focusedItem.getHeight(),
							drawWeakly);
					openLinkTop--;
					focusedItem = null;
				} else if (!currentPage.sourceMode)
					addHitRegion(dX, dY, iconSizeX, iconSizeY, drawWeakly);
				dX += iconSizeX;
				break;
			}
			// Link start tags.
			case 'L':
			case 'P':
			case 'W':
			case 'Z':
			case '^':
			case 'm':
				openLinks[++openLinkTop] = lineOffset - 1;
				if (currentPage.sourceMode) {
					addHitRegion(dX - paddingLeft,
							dY, this.viewWidth,
								currentPage.lineHeights[lineNumber], drawWeakly);
					if (pointerInside) {
						if (currentPage.isOverlay) {
							int w = this.viewWidth;
							if (scrollbarVisible)
								w -= scrollbarWidth;
							drawGradient(g, dX - paddingLeft, dY, w,
									currentPage.lineHeights[lineNumber],
									palette[7], palette[8]);
						} else
							fillRow(currentPage.selectionColor, g, dX - paddingLeft, dY,
									lineNumber);
					}
				}
				// Link tags carry a 2-byte length followed by that many bytes of link data, which
				// painting skips.
				lineOffset += readShort(currentPage.content, lineOffset) + 2;
				break;
			case 'O':
				lineOffset += 2;
				break;
			case 'R': {
				// Horizontal line.
				int color = rgb565ToRgb888(readShort(currentPage.content, lineOffset));
				lineOffset += 2;
				g.setColor(color);
				g.drawLine(dX, dY + 1,
						(scrollbarVisible ? this.viewWidth - scrollbarWidth :
							this.viewWidth) - 2, dY + 1);
				break;
			}
			case 'T': {
				// Text run.
				int length = currentPage.content[lineOffset] & 0xFF;
				// The byte just read is the run's pixel width. 255 means the width did not fit a
				// byte and is measured below.
				lineOffset++;
				short byteLength = readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				int len = decodeUtf8(currentPage.content,
						lineOffset, byteLength, textBuffer);
				lineOffset += byteLength;
				if (currentFont == null || currentFont.font == null)
					break;
				g.setFont(currentFont.font);
				g.setColor(currentFont.color);
				short height = BrowserScreen.lineHeight
					(currentFont.font, currentPage.systemFonts);
				// Recalculate text width for the current font.
				if (length >= 255)
					length = BrowserScreen.measureChars
						(currentFont.font, textBuffer, 0, len,
								currentPage.systemFonts);
				int dY_ = dY;
				// Vertical alignment within the line.
				int textY = dY + (currentPage.lineHeights[lineNumber] - height) / 2;
				// With three passes, the normal pass draws text outside the selected link and the
				// highlight pass (drawWeakly without pending) draws the text inside it. The frame
				// pass draws no text. In the normal pass the text of every link gets a pointer
				// region.
				if (drawWeakly == pointerInside && !pending || currentPage.sourceMode) {
					int c = activeColor;
					if (pointerInside) {
						if (!currentPage.sourceMode) {
							if (currentPage.linkType(cellWidth) == 80) {
								activeColor = palette[11];
								g.setColor(palette[11]);
								g.fillRect(dX - 1, textY, length + 2, height);
							} else {
								activeColor = palette[10];
								g.setColor(palette[10]);
								g.fillRect(dX - 1, textY, length + 2, height);
							}
							g.setColor(palette[12]);
						} else
							g.setColor(currentPage.highlightColor);
					}
					// With the bitmap font on and page fonts not from the system, glyphs come from
					// the built-in sheet; otherwise the platform font draws them.
					if (bitmapFontEnabled && !currentPage.systemFonts)
						BrowserScreen.fontFor(currentFont.font)
							.drawCharRun(g, textBuffer, 0, len, dX, textY, activeColor);
					else if (useDrawString)
						g.drawString(new String(textBuffer, 0, len), dX,
							textY + fontHeight, Graphics.TOP | Graphics.LEFT);
					else
						g.drawChars(textBuffer, 0, len, dX, textY + fontHeight,
								Graphics.TOP | Graphics.LEFT);
					if (pointerInside)
						activeColor = c;
				}
				if (!currentPage.sourceMode) {
					addHitRegion(dX, textY, length, height, drawWeakly);
				}
				dX += length;
				dY = dY_;
				break;
			}
			case 'Y': {
				// Select text style.
				int styleId = currentPage.content[lineOffset] & 0xFF;
				currentFont = currentPage.styles != null &&
						styleId < currentPage.styles.length ?
						currentPage.styles[styleId] : null;
				lineOffset++;
				break;
			}
			case 'h':
				lineOffset += 2;
				break;
			case 'y': {
				// Select text style.
				short styleId = readShort(currentPage.content, lineOffset);
				currentFont = currentPage.styles != null && styleId >= 0 &&
						styleId < currentPage.styles.length ?
						currentPage.styles[styleId] : null;
				lineOffset += 2;
				break;
			}
			case 'z':
				// Horizontal shift.
				dX += readShort(currentPage.content, lineOffset);
				lineOffset += 2;
				break;
			// An unknown tag consumes only its own byte. A new tag that carries arguments must be
			// added here with its exact length, or its argument bytes are read as tags.
			default: break;
			}
		}
		// Stops at the first byte of the next line.
		while (currentPage != null && currentPage.lineOffsets != null &&
				lineOffset < currentPage.lineOffsets[lineNumber + 1]);
	}

	/**
	 * Fills line with the given background color.
	 * @param defbg background color.
	 * @param g current drawing context.
	 * @param dX left start position.
	 * @param dY top start position.
	 * @param index line index.
	 */
	private void fillRow(int defbg, Graphics g, int dX, int dY, int index)
	{
		int w = viewWidth;
		if (scrollbarVisible)
			w -= scrollbarWidth;
		int h = Math.min(currentPage.lineHeights[index],
				g.getClipY() + g.getClipHeight() - dY);
		// The row color becomes the background that the bitmap font blends onto.
		activeColor = defbg;
		g.setColor(defbg);
		g.fillRect(dX, dY, w, h);
	}

	/**
	 * Adds a pointer area for the current link.
	 * @param w area width in pixels.
	 * @param h area height in pixels.
	 * @param weak set for highlight passes, which add no areas.
	 */
	private void addHitRegion(int x, int y, int w, int h, boolean weak)
	{
		int link = -1;
		// Regions are recorded only in the normal pass, only with pointer support, and only inside
		// a link.
		if ((link = findCurrentLinkIndex()) == -1 ||
				weak || !browser.hasPointerEvents())
			return;
		hitRegions.addElement(new HitRegion(x, y, w, h, link));
	}
	/**
	 * Checks whether the given offset lies within the selected link.
	 * @param mark byte position to be checked.
	 */
	private void updateHighlight(int mark)
	{
		// linkStart and linkEnd are both inclusive.
		pointerInside = (activeLinkIndex >= 0 &&
				activeLinkIndex < currentPage.linkStart.length &&
					 mark >= currentPage.linkStart[activeLinkIndex] &&
						 mark <= currentPage.linkEnd[activeLinkIndex]);
		if (pointerInside)
			clipped = true;
	}

	/**
	 * Paints the window.
	 * @param g graphics instance.
	 */
	public final void paint(Graphics g)
	{
		// While sliding, the window follows slideX and starts one screen width to the left unless
		// the slide is reversed.
		if (browser.sliding) {
			needsRepaint = true;
			viewX = browser.slideX;
			if (!browser.reverseSlide)
				viewX -= browser.getWidth();
		}
		// Store current clip to restore the graphics at the end of paint
		// operation.
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		// Find the intersection rectangle of the window and clip.
		int left = Math.max(x, viewX);
		int top = Math.max(viewY, y);
		int far = Math.min(x + w, viewWidth + viewX);
		int bottom = Math.min(y + h, viewHeight + viewY);
		if (left < far && top < bottom) {
			try {
				g.setClip(left, top, far - left, bottom - top);

				// Must run before the scrollDirty check below. It clears scrollDirty after
				// filling, which forces the content to be painted again.
				clearBackground(g);

				// Set scroll to the target line.
				if (targetLine > 1 && needsScroll && currentPage != null &&
						currentPage.height > viewHeight &&
						(pageMode == MODE_SELECT && lineJumpInSelectMode ||
								pageMode == MODE_SCROLL)) {
					if (!currentPage.isLineVisible(targetLine))
						currentPage.setLineVisible(targetLine, true);
					// The target line is opened if folded and put at the top, clamped so the view
					// never runs past the page end. The cursor is then reset and the pending link
					// dropped.
					scrollOffset = currentPage.lineBottoms
						[targetLine - 1] > currentPage.height -
							viewHeight ? viewHeight - currentPage.height : -currentPage.lineBottoms
						[targetLine - 1];
					needsScroll = false;
					targetLine = -1;
					cellWidth = -1;
					linkIndex = -2;
				} else if (needsScroll && !dialogOpen &&
						pageMode == MODE_JUMP &&
						currentPage != null &&
						currentPage.linkStart != null) {
					scrollOffset = scrollTarget;
					needsScroll = false;
				}
				if (!browser.hideScrollbar)
					paintScrollbar(g);
				// Overlays and opcode 70 pages always repaint their content. Otherwise scrollDirty
				// survives only when the last paint filled the view and neither scrollOffset nor
				// the cursor has changed since, and paintContent then skips drawing.
				if (currentPage != null && (currentPage.isOverlay ||
						getOpCode(currentPage.requestUrl()) == 70))
					scrollDirty = false;
				else if (!alwaysRepaintContent && scrollDirty && savedScroll == scrollOffset &&
						savedAnchor == cellWidth)
					scrollDirty = true;
				else
					scrollDirty = false;
				paintContent(g);
				// Restore the clip rectangle.
				g.setClip(x, y, w, h);
				return;
			} catch (Throwable t) {
				t.printStackTrace();
				// Out-of-memory is passed on with the clip restored; other paint errors are
				// swallowed.
				if (t instanceof OutOfMemoryError) {
					g.setClip(x, y, w, h);
					throw new OutOfMemoryError("OOM error in Window#paint.");
				}
				g.setClip(x, y, w, h);
				return;
			}
		}
		g.setClip(x, y, w, h);
	}

	/**
	 * Clears the window area if a repaint was requested.
	 * @param g graphics instance.
	 */
	private void clearBackground(Graphics g)
	{
		if (currentPage != null && g != null && needsRepaint &&
				!currentPage.transparent ||
					currentPage == null && g != null && needsRepaint) {
			int x = g.getClipX();
			int y = g.getClipY();
			int w = g.getClipWidth();
			int h = g.getClipHeight();
			g.setClip(viewX, viewY, viewWidth, viewHeight);
			int color = g.getColor();
			g.setColor(16777215);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			g.setColor(color);
			g.setClip(x, y, w, h);
			scrollDirty = false;
		}
		needsRepaint = false;
	}

	private void scrollWithRepaints(int direction, int distance)
	{
		// The distance is split into steps with a repaint after each. The fractions add up to the
		// whole, but integer division loses remainders: 100 gives 16 + 33 + 16 + 16 + 8 + 8 = 97.
		if (fastScrollRepaints) {
			scrollBy(direction, distance / 6, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 3, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 6, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 6, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 12, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 12, true);
		} else {
			scrollBy(direction, distance >> 2, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 3, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 3, true);
			browser.serviceRepaints();
			scrollBy(direction, distance / 12, true);
		}
		browser.serviceRepaints();
	}

	public final void handleKey(int key, int elapsedMillis)
	{
		// A positive elapsed time means a held key. Beyond SCROLL_THRESHOLD it scrolls by fixed
		// steps instead of link by link, unless the page is links-only. currentPage must be
		// non-null here.
		boolean auto = elapsedMillis > 0;
		boolean extreme = elapsedMillis > SCROLL_THRESHOLD &&
				!currentPage.linksOnly;
		// Shortcut mode applies to one key only. Keys it does not handle continue into normal
		// handling.
		if (browser.shortcutMode) {
			browser.shortcutMode = false;
			boolean unhandled = false;
			switch (key) {
			case Canvas.KEY_POUND :
				goForward();
				break;
			case Canvas.KEY_NUM0 :
				if (currentPage != null &&
						!browser.pagePanel.currentPage.isLocal())
					browser.openUrl(BrowserScreen.commandKey(84));
				break;
			case Canvas.KEY_NUM1 :
				browser.openUrl(BrowserScreen.commandKey(81));
				break;
			case Canvas.KEY_NUM2 :
				browser.openUrl(BrowserScreen.commandKey(97));
				break;
			case Canvas.KEY_NUM3 : {
				int base = Math.abs(scrollOffset);
				if (currentPage != null && currentPage.lineBottoms != null) {
					int section = currentPage.sectionLine;
					// Each press moves on a cycle: at the bottom to the top, past the section line
					// to the bottom, above it to the section line, and with no section line to the
					// bottom.
					if (base == currentPage.height - viewHeight)
						scrollToTop();
					else if (section > 0 && base >= currentPage.lineBottoms[section - 1])
						scrollToBottom();
					else if (section > 0 && base >= 0)
						scrollToLine(section);
					else if (section <= 0 && base >= 0)
						scrollToBottom();
				}
				break;
			}
			case Canvas.KEY_NUM4 :
				browser.openUrl(homeUrl);
				break;
			case Canvas.KEY_NUM5 :
				browser.openUrl(BrowserScreen.commandKey(87));
				break;
			case Canvas.KEY_NUM6 :
				if (currentPage != null &&
						!browser.pagePanel.currentPage.isLocal())
					browser.openUrl(BrowserScreen.commandKey(77));
				break;
			case Canvas.KEY_NUM7 :
				if (currentPage != null &&
						!browser.pagePanel.currentPage.isLocal())
					browser.openUrl(BrowserScreen.commandKey(90));
				break;
			case Canvas.KEY_NUM8 :
				browser.openUrl(BrowserScreen.commandKey(73));
				break;
			case Canvas.KEY_NUM9 :
				appHost.pagePanel.getMenuManager().openFileManager();
				break;
			default:
				unhandled = true;
				break;
			}
			if (!unhandled)
				return;
		}
		// Map number keys to navigation actions.
		if (key == Canvas.KEY_NUM1)
			key = 3;
		else if (key == Canvas.KEY_NUM0)
			key = 7;
		else if (key == Canvas.KEY_NUM7)
			key = 4;
		else if (key == Canvas.KEY_NUM2)
			key = Canvas.UP;
		else if (key == Canvas.KEY_NUM4)
			key = Canvas.LEFT;
		else if (key == Canvas.KEY_NUM6)
			key = Canvas.RIGHT;
		else if (key == Canvas.KEY_NUM8)
			key = Canvas.DOWN;
		else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 &&
				(currentPage.linkType(cellWidth) == 120 ||
						currentPage.linkType(cellWidth) == 112))
			key = Canvas.FIRE;

		// The action codes 3, 4 and 7 assigned above do not collide with Canvas.UP (1), LEFT (2),
		// RIGHT (5), DOWN (6) or FIRE (8).
		switch (key) {
		case Canvas.UP :
			// No fast scrolling up when already at the top.
			if (scrollOffset == 0)
				extreme = false;
			if (extreme)
				scrollBy(DIR_BACK, cacheIndex, true);
			else
				scrollByPage(DIR_BACK, pageStep);
			break;
		case Canvas.LEFT :
			if (!auto && smoothScrollEnabled)
				scrollWithRepaints(DIR_BACK, cellHeight);
			else
				scrollBy(DIR_BACK, cellHeight, true);
			break;
		case 3 :
			if (currentPage != null && !BrowserController.loading && downloadMode == 2) {
				// The download page offers the link under the cursor, or else this page.
				browser.pendingAction = currentPage.url();
				getMenuManager().resolveUrl();
				browser.pendingValue = getMenuManager().url;
				browser.openUrl(BrowserScreen.commandKey(333));
			}
			break;
		case 4 :
			appHost.openUrl(BrowserScreen.commandKey(1103));
			break;
		case Canvas.RIGHT :
			if (!auto && smoothScrollEnabled)
				scrollWithRepaints(DIR_FORWARD, cellHeight);
			else
				scrollBy(DIR_FORWARD, cellHeight, true);
			break;
		case Canvas.DOWN :
			if (currentPage != null && currentPage.height <= Math.abs(scrollOffset)
					+ viewHeight)
				extreme = false; // Do not scroll past the end of page.
			if (extreme)
				scrollBy(DIR_FORWARD, cacheIndex, true);
			else
				scrollByPage(DIR_FORWARD, pageStep);
			break;
		case 7 :
			appHost.showOptions();
			break;
		case Canvas.FIRE : {
			// Activate the link under the cursor.
			if (currentPage == null)
				return;
			int regionType = currentPage.linkType(cellWidth);
			if (cellWidth < 0)
				break;
			finishLoading(false);
			// Link types 76 and 90 skip this block and open their target address below.
			if (regionType != 76 && regionType != 90) {
				if (regionType == 87) {
					String v;
					if ((v = currentPage.linkTarget(cellWidth)) != null) {
						browser.pendingValue = v;
						navigate(BrowserScreen.commandKey(104), false, false, null, null);
						return;
					}
				} else if (regionType == 94) {
					String v;
					if ((v = currentPage.linkTarget(cellWidth)) != null) {
						browser.pendingValue = v;
						new Thread(new CanvasTask(browser, 7)).start();
						return;
					}
				} else if (regionType == 80) {
					String v;
					if ((v = currentPage.linkTarget(cellWidth)) != null) {
						browser.pendingValue = v;
						navigate(BrowserScreen.commandKey(104), false, false, null, null);
						return;
					}
				} else if (regionType == 109) {
					String v;
					if ((v = currentPage.linkTarget(cellWidth)) != null) {
						if (debugEnabled) {
							// The target holds three '\0'-separated fields: address, name and the
							// rest.
							browser.targetAddress = v.substring(0, v.indexOf(0));
							String rest = v.substring(browser.targetAddress.length() + 1);
							browser.targetName = rest.substring(0, rest.indexOf(0));
							browser.targetExtra = rest.substring(browser.targetName.length()
									+ 1);
							navigate(BrowserScreen.commandKey(105),
								false, false, null, null);
							return;
						}
						browser.showAlert(BrowserScreen.lookupString(99));
						return;
					}
				} else if (regionType == 117 || regionType == 105) {
					// Submits the control's form to its action, or back to the referer when there
					// is none, with the query string as post data.
					BrowserItem param = getControl(cellWidth);
					String url = null;
					if (param != null)
						url = param.url;
					String query = buildQueryString(currentPage.controls, param);
					navigate(url == null ? currentPage.referer : url,
						false, true, currentPage.referer, query);
					return;
				}
				if (regionType != 120 && regionType != 112) {
					if (regionType == 115) {
						BrowserItem button = getControl(cellWidth);
						if (currentPage != null)
							currentPage.prepareInput(button.rows * 6);
						button.show(browser, key);
						return;
					}
					if (regionType == 37) {
						browser.openUrl(BrowserScreen.commandKey(114));
						return;
					}
					if (regionType != 99 && regionType != 114)
						return;
					BrowserItem button;
					if ((button = getControl(cellWidth)) == null)
						break;
					if (button.kind == 'c') {
						button.selected = !button.selected;
						scrollDirty = false;
						browser.repaintContent();
						activateItem(button);
						return;
					}
					// Past this point the control is a radio button or is already checked. It
					// becomes checked and every other 'r' control with the same name is cleared.
					if (button.kind != 'r' && !button.selected) {
						activateItem(button);
						return;
					}
					button.selected = true;
					// Uncheck the other radio buttons of the group.
					if (currentPage != null && currentPage.controls != null) {
						int length = currentPage.controls.length;
						for (int count = 0; count < length; count++) {
							BrowserItem param;
							if ((param = currentPage.controls[count]) instanceof BrowserItem &&
									param != button) {
								if (param.kind == 'r' && param.key.equals(button.key))
									param.selected = false;
							}
						}
					}
					scrollDirty = false;
					browser.repaintContent();
					activateItem(button);
					return;
				}
				// Text input.
				if (!firstEditSkipped && skipFirstEdit) {
					// When skipFirstEdit is set, the first activation of a text field is consumed
					// without opening the editor.
					firstEditSkipped = true;
					return;
				}
				BrowserItem param;
				if ((param = getControl(cellWidth)) != null && param.readOnly)
					return;
				if (fullScreenEnabled)
					browser.setFullScreenMode(false);
				// 400, or twice the length of a longer current value; for example, 500 characters
				// give 1000.
				int maxSize = 400;
				String pageUrl = currentPage.url();
				String name = param.key;
				int flags = 0;
				if (getOpCode(pageUrl) == 88 && name.equals("tno")) {
					flags = TextField.PHONENUMBER;
				} else {
					if (param != null && param.url != null &&
							param.url.equals("goto:///")) {
						browser.firedByKey = slowDevice && key == Canvas.FIRE;
						browser.pendingControl = param;
						browser.promptUrl(param.value.equals("")
								? "www." : param.value);
						return;
					}
					if (param.kind == 'p')
						flags = TextField.PASSWORD;
				}
				String value;
				if ((value = param.value != null ? param.value : "").length() > 400)
					maxSize = value.length() << 1;
				InputBox userPopup;
				try {
					userPopup = new InputBox(param.getText(),
						value, maxSize, flags, param);
				} catch (IllegalArgumentException iae) {
					// If the box rejects the current value, it opens empty.
					userPopup = new InputBox(param.getText(),
						"", maxSize, flags, param);
				}
				userPopup.addCommand(cmdOk);
				userPopup.addCommand(cmdCancel);
				userPopup.addCommand(cmdTemplates);
				userPopup.addCommand(cmdSaveText);
				if (clipboardEnabled) {
					userPopup.addCommand(cmdCopy);
					if (appHost.clipboard.length() > 0)
						userPopup.addCommand(cmdPaste);
				}
				if (appHost.hasInput())
					userPopup.addCommand(cmdBack);
				addBackCommand(userPopup);
				browser.firedByKey = slowDevice && key == Canvas.FIRE;
				userPopup.setCommandListener(browser);
				browser.display.setCurrent(userPopup);
				return;
			}
			String address;
			boolean fileSelect = (address = currentPage.linkTarget(cellWidth)) != null &&
					address.equals("0/op:fileselect");
			if (getOpCode(address) != 108 && !fileSelect && getOpCode(address) != 200) {
				// A type 90 target holds a caption, then '\0', then the address.
				if (regionType == 90)
					address = address.substring(address.indexOf(0) + 1);
				String query = null;
				if (address != null) {
					// "javascript:" links, after any digit prefix is removed, submit all form
					// controls as the query.
					if (stripPrefixDigits(address).startsWith("javascript:"))
						query = buildQueryString(currentPage.controls, null);
					if (browser != null)
						browser.firedByKey = slowDevice && key == Canvas.FIRE &&
								getOpCode(address) == 81;
					// In-page anchors are recorded as a history step: save the current record,
					// jump, then push the new one.
					if (address.startsWith("#")) {
						saveCurrentHistoryEntry();
						scrollToLine(currentPage.anchorLine(address.substring(1)));
						pushHistory(currentPage.url());
						return;
					}
					if (address.startsWith("0/togglefold:")) {
						int foldIndex;
						try {
							// 13 is the length of "0/togglefold:"; what follows is an index into
							// foldLines.
							foldIndex = Integer.parseInt(address.substring(13));
						} catch (NumberFormatException e) {
							return;
						}
						if (currentPage.foldLines == null || foldIndex < 0 ||
								foldIndex >= currentPage.foldLines.length)
							return;
						int lineNum = currentPage.foldLines[foldIndex];
						currentPage.setLineVisible(lineNum,
							!currentPage.isLineVisible(lineNum));
						return;
					}
					browser.openLink(address, currentPage.referer, query);
					return;
				}
				break;
			}
			System.gc();
			if (getOpCode(address) == 200)
				appHost.pagePanel.menuManager.bookmarkMode = true;
			else if (fileSelect)
				appHost.pagePanel.menuManager.uploadMode = true;
			appHost.pagePanel.getMenuManager().openFileManager();
			break;
		}
		case Canvas.KEY_STAR :
			browser.showMenu();
			return;
		default :
			break;
		}

		browser.refreshStatus();
	}

	/**
	 * Returns current menu manager instance.
	 */
	public final BrowserController getMenuManager()
	{
		// The menu manager is created once, and its icons are loaded from the "zg" store at that
		// time.
		if (menuManager == null) {
			menuManager = new BrowserController(appHost);
			openStore("zg");
		}
		return menuManager;
	}

	/**
	 * Submits the form of the picked element if it has a script.
	 */
	public final void activateItem(BrowserItem item) {
		if (item == null)
			return;
		// Only controls with a script submit their form on change.
		if (!item.hasScript)
			return;
		String query = buildQueryString(currentPage.controls, item);
		browser.openLink(currentPage.referer,
				currentPage.referer, query);
	}

	private void scrollByPage(int direction, int distance)
	{
		if (currentPage == null)
			return;
		needsScroll = false;
		// Drop the selection if the selected link is off screen.
		if (!isLinkVisible(cellWidth))
			cellWidth = -1;
		int nextLink = resolveNextLink(direction);

		boolean scrolled = false;
		// Scrolls only when the next link is not already visible. The link is selected only if it
		// is visible afterwards, so long gaps between links are crossed by plain scrolling.
		if (!isLinkVisible(nextLink)) {
			scrolled = scrollBy(direction, distance, false);
		}
		boolean scrollInProgress = false;
		if (isLinkVisible(nextLink)) {
			setCursor(nextLink);
			scrollInProgress = keepCursorVisible();
		}
		// A scroll repaints the whole view; otherwise only the lines of the old and new cursor are
		// repainted.
		paintCursor(scrolled || scrollInProgress);
	}


	/**
	 * Returns the next link according to the passed direction.
	 * @param direction DIR_FORWARD or DIR_BACK
	 * @return The link index to be used.
	 */
	private int resolveNextLink(int direction)
	{
		if (currentPage == null)
			return -1;
		needsScroll = false;
		linkIndex = -2;
		if (direction != DIR_FORWARD) {
			return (cellWidth != -1 ?
						currentPage.previousLink(cellWidth,
								currentPage.linksOnly) :
								findPrevLinkOnScreen());
		} else {
			return (cellWidth != -1 ?
						currentPage.nextLink(cellWidth,
								currentPage.linksOnly, false) :
								findNextLinkOnScreen());
		}
	}

	/**
	 * Returns the form control referenced by the link.
	 * @param linkIndex link offset.
	 */
	public final BrowserItem getControl(int linkIndex) {
		// A form-control link tag is followed by the 2-byte index of its control.
		return currentPage.controls[readShort(currentPage.content, linkIndex + 1)];
	}

	public final void onPointerPressed(int x, int y)
	{
		pointerOnScrollbar = false;
		lastPointerY = y;
		int region = findRegionAt(x, y);
		// A press in the scrollbar column either grabs the thumb or pages by cellHeight toward the
		// press.
		if (x > viewX + viewWidth - (scrollbarVisible ? scrollbarWidth : 0) &&
				browser != null) {
			int tp = browser.contentTop + thumbPosition;
			if (y > tp && y < tp + thumbSize) {
				pointerOnScrollbar = true;
				return;
			}
			if (y < tp) {
				scrollBy(DIR_BACK, cellHeight, true);
				return;
			}
			if (y > tp + thumbSize) {
				scrollBy(DIR_FORWARD, cellHeight, true);
				return;
			}
			return;
		}
		// A press outside any link sets the cursor to -2, which makes a drag scroll the text.
		setCursor(region != -1 ? ((HitRegion) hitRegions.elementAt(region)).link : -2);
		if (!skipPressRepaint)
			browser.repaint();
	}

	public final void onPointerReleased(int x, int y)
	{
		int region;
		int link;
		// Fires only when release happens on the same link that the press selected.
		if (!pointerOnScrollbar && (region = findRegionAt(x, y)) != -1 &&
				(link = ((HitRegion) hitRegions.elementAt(region)).link) == cellWidth) {
			setCursor(link);
			handleKey(Canvas.FIRE, 0);
		}
	}

	public final void onPointerDragged(int x, int y)
	{
		if (pointerOnScrollbar) {
			int yDif = y - lastPointerY;
			if (yDif == 0)
				return;
			// Converts thumb movement into page movement. For example, page 1000, view 300 and
			// thumb 92 turn 10 pixels into 10 * 700 / 208 = 33.
			int distance = Math.abs(yDif * (currentPage.height - viewHeight) /
					(viewHeight - thumbSize));
			if (y > lastPointerY)
				scrollBy(DIR_FORWARD, distance, false);
			else
				scrollBy(DIR_BACK, distance, false);
			lastPointerY = y;
			if (System.currentTimeMillis() - lastDragTime > 100) {
				browser.repaintContent();
				lastDragTime = System.currentTimeMillis();
			}
			return;
		}
		if (cellWidth == -2 && currentPage != null &&
				!currentPage.isOverlay) { // Text scrolling.
			int yDif = Math.abs(y - lastPointerY);
			if (yDif == 0)
				return;
			// Dragging up moves the page forward; repaints are throttled to one per 25 ms.
			if (y < lastPointerY)
				scrollBy(DIR_FORWARD, yDif, false);
			else
				scrollBy(DIR_BACK, yDif, false);
			lastPointerY = y;
			if (System.currentTimeMillis() - lastDragTime > 25) {
				browser.repaintContent();
				lastDragTime = System.currentTimeMillis();
			}
			return;
		}
		// In overlays dragging moves the selection instead of scrolling.
		if (currentPage != null && currentPage.isOverlay) {
			int h = findRegionAt(x, y);
			int link = -2;
			if (h != -1)
				link = ((HitRegion) hitRegions.elementAt(h)).link;
			if (link != cellWidth)
				onPointerPressed(x, y);
		}
	}

	private int findRegionAt(int x, int y)
	{
		for (int i = 0; i < hitRegions.size(); i++) {
			HitRegion m = (HitRegion) hitRegions.elementAt(i);
			// Edges are inclusive; regions whose link no longer starts a link are ignored.
			if ((y >= m.y && y <= m.y + m.height) &&
					(x >= m.x && x <= m.x + m.width) &&
						currentPage.linkIndexOf(m.link) != -1)
				return i;
		}
		return -1;
	}

	public final boolean containsPoint(int x, int y)
	{
		return (x >= viewX && x <= viewX + viewWidth) && y >= viewY &&
				y <= viewY + viewHeight;
	}

	public PageWindow() {}

	public static void setSkin(String _skinName) {
		if (skinName == null || !skinName.equals(_skinName)) {
			skinName = _skinName;
			saveSettings();
		}
	}

	public static void setLocale(String locale) {
		if (languageCode == null ||
				(locale != null && !languageCode.equals(locale))) {
			languageCode = locale;
			saveSettings();
		}
	}

	public static void setSessionKey(String _sessionKey) {
		if (sessionKey == null ||
				(_sessionKey != null && !sessionKey.equals(_sessionKey))) {
			sessionKey = _sessionKey;
			saveSettings();
		}
	}

	public static String getSystemProperty(String str) {
		return System.getProperty(str);
	}

	/**
	 * Escapes non-ASCII characters as UTF-8 percent sequences and decodes
	 * existing percent sequences (unless <b>entireUrl</b> is set).
	 * @param URI string to process.
	 * @param reservedToo also escape reserved characters (with <b>entireUrl</b>).
	 * @param entireUrl escape '%', control characters and spaces.
	 * @return processed string.
	 */
	public static String urlEncode(String URI, boolean reservedToo,
		boolean entireUrl)
	{
		if (URI == null)
			return URI;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < URI.length(); i++) {
			char ch = URI.charAt(i);
			if (ch >= 0x01 && ch <= 0x7f) {
				// Without entireUrl, existing percent sequences are decoded instead. They need two
				// hex digits after '%', or parsing throws.
				if (ch == '%' && entireUrl) // Pre-existing escape.
					result.append('%').append('2').append('5');
				else if (ch == '%') {
					int hex = Integer
						.parseInt(URI.substring(i + 1, i + 3), 16);
					// Escapes below 0x20 keep the '%' and let the digits pass as plain characters.
					if (hex < 32)
						result.append(ch);
					else if (hex <= 0x7f) {
						result.append((char) hex);
						i += 2;
					} else if (hex <= 0xdf) {
						// Two-byte sequence: "%C3%A9" gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) =
						// 0xE9. The index skips "C3%A9".
						ch = (char)
							(((hex & 0X1F) << 6) |
								(Integer.parseInt(URI.substring(
							i + 4, i + 6), 16) & 0x3F));
						i += 5;
						result.append(ch);
					} else if (hex <= 0xef) {
						ch = (char)
							((hex & 0X0F) << 12 |
							 (Integer.parseInt(URI.substring(
							 i + 4, i + 6), 16) & 0x3F) <<
							 6 | Integer.parseInt(URI.substring(
							i + 7, i + 9), 16) & 0x3F);
						i += 8;
						result.append(ch);
					}
				} else if (entireUrl && reservedToo &&
						(ch == '$' || ch == '&' || ch == '+' ||
							ch == ',' || ch == '/' || ch == ':' ||
								ch == ';' || ch == '=' || ch == '?' ||
									ch == '@' || ch == '#' || ch == '~')) {
					// Reserved characters are all at least 0x21, so the hex form always has two
					// digits.
					result.append('%').append(Integer.toHexString(ch));
				} else if (entireUrl && ch <= 0x20) // Control characters and space.
					result.append('%').append(ch < 0x10 ? "0" : "").append(
						Integer.toHexString(ch));
				else
					result.append(ch);
			} else if (ch > 0x7ff) {
				// Non-ASCII is always escaped, as lowercase UTF-8 bytes. '\0' falls to the
				// two-byte branch and becomes "%c0%80".
				int computed = 0xE0 | ((ch >> 12) & 0x0F);
				int second = 0x80 | ((ch >> 6) & 0x3F);
				int third = 0x80 | ch & 0x3F;
				result.append('%').append(Integer.toHexString(computed));
				result.append('%').append(Integer.toHexString(second));
				result.append('%').append(Integer.toHexString(third));
			} else {
				int computed = 0xC0 | ((ch >> 6) & 0x1F);
				int second = 0x80 | (ch & 0x3F);
				result.append('%').append(Integer.toHexString(computed));
				result.append('%').append(Integer.toHexString(second));
			}
		}
		return result.toString();
	}

	public static short readShort(byte[] array, int index)
	{
		// Big-endian and signed; bytes 0xFF 0xFE give -2.
		return (short) (((array[index] & 0XFF) * 256) + (array[index + 1] & 0xFF));
	}

	public static void writeShort(short value, byte[] array, int index)
	{
		array[index++] =
				(byte) ((value >>> 8) & 0xFF);
		array[index++] =
				(byte) (value & 0xFF);
	}

	/**
	 * Constructs an int value using four successive bytes.
	 * @param array byte array.
	 * @param index location at which the value should be read.
	 * @return resulting int value.
	 */
	public static int readInt(byte[] array, int index)
	{
		return ((array[index] & 0xFF) << 24) + ((array[index + 1] & 0xFF) << 16) +
				((array[index + 2] & 0xFF) << 8) + (array[index + 3] & 0xFF);
	}

	public static int decodeUtf8(byte[] bs, int offset, int length, char[] out)
	{
		int i = offset;
		int j = length + offset;
		int count = 0;
		int outLength = out.length;

		// Stops at the first malformed, truncated or four-byte sequence, or when out is full, and
		// returns the chars written so far.
		while (i < j && count < outLength) {
			int c = bs[i] & 0xFF;
			switch (c >> 4) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
				i++;
				out[count++] = (char) c;
				break;
			case 12 :
			case 13 :
				i += 2;
				if (i > j)
					return count;
				byte z = bs[i - 1];
				if ((z & 0xC0) != 0x80)
					return count;
				out[count++] =
						(char) (((c & 0x1F) << 6) | (z & 0x3F));
				break;
			case 14 :
				i += 3;
				if (i > j)
					return count;
				byte x = bs[i - 2];
				byte y = bs[i - 1];
				if ((x & 0xC0) != 0x80 || (y & 0xC0) != 0x80)
					return count;
				out[count++] =
						(char) (((c & 0x0F) << 12)
							| ((x & 0x3F) << 6) |
								(y & 0x3F));
				break;
			default :
				return count;
			}
		}
		return count;
	}

	/**
	 * Encodes characters as UTF-8.
	 * @param dryRun only count the bytes, <b>out</b> may be null.
	 * @return number of bytes.
	 */
	public static int encodeUtf8(char[] s, int offset, int length, byte[] out,
			int writeOffset, boolean dryRun)
	{
		int bytesEncoded = writeOffset;
		for (int i = offset; i < offset + length; i++) {
			char c = s[i];
			// '\0' is written as the two bytes 0xC0 0x80. The return value excludes writeOffset,
			// so a dry run gives the plain byte count.
			if (c >= 0x0001 && c <= 0x007f) {
				if (dryRun)
					bytesEncoded++;
				else
					out[bytesEncoded++] = (byte) c;
			} else if (c > 0x07ff) {
				if (dryRun) {
					bytesEncoded += 3;
					continue;
				}
				out[bytesEncoded++] =
						(byte) (0xE0 | ((c >> 12) & 0x0F));
				out[bytesEncoded++] =
						(byte) (0x80 | ((c >> 6) & 0x3F));
				out[bytesEncoded++] =
						(byte) (0x80 | c & 0x3F);
			} else {
				if (dryRun) {
					bytesEncoded += 2;
					continue;
				}
				out[bytesEncoded++] =
						(byte) (0xC0 | ((c >> 6) & 0x1F));
				out[bytesEncoded++] =
						(byte) (0x80 | (c & 0x3F));
			}
		}
		return bytesEncoded - writeOffset;
	}

	private static String decodeString(byte[] array, int index)
	{
		// Chars not produced by the decoder stay '\0'.
		char[] chars = new char[readShort(array, index)];
		decodeUtf8(array, index + 2, array.length - (index + 2), chars);
		return new String(chars);
	}

	public static void loadStrings()
	{
		DataInputStream in = openResource((byte) 65);
		try {
			// Resource 65 layout is short 3, byte 1, the device id, a count, then count strings.
			// The first of those is skipped, so the table holds count - 1.
			if (3 != in.readShort()) {
				in.close();
				return;
			}
			if (in.readByte() != 1) {
				in.close();
				return;
			}
			deviceId = in.readUTF();
			short numRecords = in.readShort();
			stringTable = new String[numRecords - 1];
			in.readUTF(); // Skip the first entry.
			for (int i = 0; i < stringTable.length; i++)
				stringTable[i] = in.readUTF();
			in.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (Throwable t) {}
		}
	}

	public static String formatMessage(int messageID, String param)
	{
		String message = BrowserScreen.lookupString(messageID);
		// Only the first "%s" is replaced.
		int position = message.indexOf("%s");
		if (position < 0)
			return message;
		message = message.substring(0, position) +
				param +
				message.substring(position + 2);
		return message;
	}
	/**
	 * Saves current properties into the record store.
	 */
	public static void saveSettings()
	{
		saveStore("s", true);
	}
	/**
	 * Reloads the saved properties.
	 */
	public static void resetSettings()
	{
		openStore("s");
		if (forcePlatformFonts)
			bitmapFontEnabled = false;
	}
	/**
	 * Loads the data of a record store.
	 * @param rmsName store name.
	 */
	public static void openStore(String rmsName)
	{
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore(rmsName, false);
			if (rms != null) {
				// Only the "zg" check has an else, so every store except "zg", including "s" and
				// "h", is also passed to Page.loadStore.
				if (rmsName.equals("s"))
					Page.loadSettings(rms);
				if (rmsName.equals("h"))
					Page.loadHistory(rms);
				if (rmsName.equals("zg"))
					Page.loadIcons(rms);
				else
					Page.loadStore(rms, rmsName);
				rms.closeRecordStore();
			}
		} catch (Exception e) {
			try {
				rms.closeRecordStore();
			} catch (Exception rmstore) {}
		}
	}

	/**
	 * Loads the settings resource.
	 */
	public static void loadSettingsHeader()
	{
		DataInputStream in = null;
		try {
			in = openResource((byte) 64);
			// Resource 64 layout is four strings and then nine booleans, read in exactly this
			// order.
			appName = in.readUTF();
			userName = in.readUTF();
			startPage = in.readUTF();
			homeUrl = in.readUTF();
			// externalHome is set when the home address is not an "o:" address.
			externalHome = getOpCode(homeUrl) == -1;
			flagAh = in.readBoolean();
			flagAp = in.readBoolean();
			lineJumpInSelectMode = in.readBoolean();
			smoothScrollEnabled = in.readBoolean();
			bitmapFontEnabled = in.readBoolean();
			flagAm = in.readBoolean();
			flagS = in.readBoolean();
			flagT = in.readBoolean();
			flagU = in.readBoolean();
			in.close();
		} catch (Exception e) {
			try {
				if (in == null)
					return;
				in.close();
			} catch (Throwable t) {}
		}
	}

	public static boolean hasFlag(Object[] param,
			int flag)
	{
		return ((Page.flags(param) & flag) != 0);
	}
	/**
	 * Loads bookmarks and session records.
	 */
	public static void loadBookmarks()
	{
		if (bookmarks == null) {
			bookmarks = new Vector();
			// Defaults are loaded only when the store does not exist yet.
			if (!Page.storeExists("b1"))
				loadDefaultEntries((byte) 0);
			sessionRecords = new Vector(50);
			if (!Page.storeExists("se"))
				loadDefaultEntries((byte) 1);
		}
	}
	/**
	 * Saves current bookmarks collection into the record store.
	 */
	public static void saveBookmarks()
	{
		if (bookmarks == null)
			return;
		saveStore("b1", true);
	}

	/**
	 * Saves sessions collection into the record store.
	 */
	public static void saveSessions()
	{
		if (sessionRecords == null)
			return;
		saveStore("se", true);
	}

	/**
	 * Swaps two bookmarks.
	 */
	public static void swapBookmarks(int b1Index, int b2Index)
	{
		if (bookmarks != null) {
			Object first = bookmarks.elementAt(b1Index);
			Object second = bookmarks.elementAt(b2Index);
			bookmarks.setElementAt(first, b2Index);
			bookmarks.setElementAt(second, b1Index);
			saveBookmarks();
		}
	}

	/**
	 * Returns the bookmark at the given index, or <code>null</code>.
	 */
	public static Object[] getBookmark(int index)
	{
		if (bookmarks != null)
			return (Object[]) bookmarks.elementAt(index);
		return null;
	}

	/**
	 * Deletes bookmark with the specified index.
	 */
	public static void removeBookmark(int index)
	{
		if (bookmarks != null) {
			bookmarks.removeElementAt(index);
			saveBookmarks();
		}
	}

	/**
	 * Sets a bookmark at specified index (replaces existent one).
	 * @param writeOut writes collection into RMS if <b>TRUE</b>.
	 */
	public static void setBookmark(Object[] details, int index, boolean writeOut)
	{
		if (bookmarks != null) {
			// Setting past the end grows the vector, leaving null entries in between.
			if (index + 1 > bookmarks.size())
				bookmarks.setSize(index + 1);
			bookmarks.setElementAt(details, index);
			if (writeOut)
				saveBookmarks();
		}
	}

	/**
	 * Appends new bookmark.
	 * @param details array of bookmark data.
	 * @param writeOut writes collection into RMS if <b>TRUE</b>.
	 */
	public static void addBookmark(Object[] details, boolean writeOut)
	{
		if (bookmarks != null && details != null) {
			bookmarks.addElement(details);
			if (writeOut)
				saveBookmarks();
		}
	}
	/**
	 * Returns bookmark flags or zero.
	 */
	public static byte getBookmarkFlags(Object[] details)
	{
		return (details != null && details[3] != null) ?
				((Byte) details[3]).byteValue() : (byte) 0;
	}

	/**
	 * Loads default bookmark or session record entries.
	 * @param storeType 0 for bookmarks, 1 for sessions.
	 */
	private static void loadDefaultEntries(byte storeType)
	{
		DataInputStream in = openResource((byte) 66);
		try {
			byte bs = in.readByte();
			byte ss = in.readByte();
			// Resource 66 holds a bookmark count, a session count, then the bookmark records
			// followed by the session records. Every record is read because they are sequential.
			for (int index = 0; index < bs + ss; index++) {
				Object[] details = null;
				if ((details = Page.readRecord(in)) == null)
					continue;
				if (storeType == 0 && index < bs) {
					// The "o:X" bookmark always gets the localized title 111; other default
					// bookmarks are added only in debug mode.
					if (details[1].equals("o:X")) {
						details[1] = BrowserScreen.lookupString(111);
						addBookmark(details, false);
					} else if (debugEnabled)
						addBookmark(details, false);
				} else if (storeType == 1 && index >= bs && sessionRecords != null)
					sessionRecords.addElement(details);
			}
			in.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e2) {}
		}
	}

	/**
	 * Writes the data of a record store.
	 * @param rmsName store name.
	 * @param overwrite delete the existing store first.
	 */
	public static void saveStore(String rmsName, boolean overwrite)
	{
		RecordStore rms = null;
		try {
			// The store is deleted and rebuilt so no records from an older save remain; a missing
			// store is ignored.
			if (overwrite)
				RecordStore.deleteRecordStore(rmsName);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
		try {
			rms = RecordStore.openRecordStore(rmsName, true);
		} catch (RecordStoreException e) {
			return;
		}
		try {
			if (!rmsName.equals("s")) {
				if (rmsName.equals("b1") || rmsName.equals("se"))
					Page.saveRecords(rms, rmsName.equals("b1") ? bookmarks :
						sessionRecords);
				else if (rmsName.equals("h"))
					Page.saveHistory(rms, historyEntries);
				else if (rmsName.equals("zg"))
					Page.saveIcons(rms);
				else if (rmsName.equals("eurls") || rmsName.equals("hzg") ||
						rmsName.equals("serv"))
					Page.saveUrls(rms, rmsName.equals("hzg") ?
							serverUrlList : serverUrlEntries);
			} else
				Page.saveSettings(rms);
			rms.closeRecordStore();
		} catch (Exception e) {
			try {
				rms.closeRecordStore();
			} catch (RecordStoreException rmse) {}
		}
	}

	/**
	 * Deletes a record store.
	 * @param rmsName store name.
	 */
	public static void deleteStore(String rmsName)
	{
		try {
			RecordStore.deleteRecordStore(rmsName);
		} catch (RecordStoreException e) {}
	}

	/**
	 * Loads the history entries.
	 * @return previously saved history entries.
	 */
	public static Vector loadHistory()
	{
		openStore("h");
		return historyEntries;
	}

	/**
	 * Saves the history entries into the record store.
	 * @param writeHistory history vector to write.
	 */
	public static void saveHistory(Vector writeHistory)
	{
		if (writeHistory == null || writeHistory.size() == 0)
			return;
		historyEntries = writeHistory;
		saveStore("h", true);
	}
	/**
	 * Writes an URL list into the record store.
	 * @param writeUrlList URL vector to write.
	 * @param rmsName record store to be written.
	 */
	public static void saveUrlList(Vector writeUrlList, String rmsName)
	{
		if (writeUrlList == null || writeUrlList.size() == 0)
			return;
		if (rmsName.equals("hzg"))
			serverUrlList = writeUrlList;
		else
			serverUrlEntries = writeUrlList;
		saveStore(rmsName, true);
	}

	/**
	 * Loads an URL list from the record store.
	 * @param rmsName record store to load data from.
	 */
	public static Vector loadUrlList(String rmsName)
	{
		openStore(rmsName);
		return rmsName.equals("hzg") ? serverUrlList :
			serverUrlEntries;
	}

	/**
	 * Loads an image resource, or returns null if it does not exist.
	 * @param resourceName name of the resource file.
	 */
	public static Image loadImageResource(String resourceName)
	{
		// Existence is probed first so a missing file yields null. Names should start with '/', as
		// relative names resolve against String's package.
		InputStream resourceStream = resourceName
			.getClass().getResourceAsStream(resourceName);
		if (resourceStream == null)
			return null;
		try {
			resourceStream.close();
			return Image.createImage(resourceName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads the specified image from the packed resources.
	 * @param index resource index.
	 * @return image or null.
	 */
	public static Image loadImage(byte index) {
		try {
			byte[] data = readResource(index);
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a packed resource.
	 * @param index resource index.
	 * @return resource data.
	 */
	public static byte[] readResource(byte index)
	{
		byte[] rst = null;
		// A failed header read gives length 0 and an empty array.
		DataInputStream resourceStream = new DataInputStream(openResourceStream((index & 0x40) != 0 ? "/v" : "/t"));
		try {
			int length = skipResourceHeader(index, resourceStream);
			rst = new byte[length];
			resourceStream.readFully(rst, 0, length);
		} catch (IOException e) {}
		try {
			resourceStream.close();
		} catch (IOException e) {}
		return rst;
	}

	public static DataInputStream openResource(byte index)
	{
		if (index == 75) {
			return new DataInputStream(
				openResourceStream("/s"));
		}
		// Bit 0x40 of the index selects the "/v" file, otherwise "/t", and the low six bits pick
		// the table entry. For example, 65 reads entry 1 of "/v" and 6 reads entry 6 of "/t".
		// Index 75 bypasses this and returns "/s" with no header skipped.
		DataInputStream resourceStream = new DataInputStream(openResourceStream((index & 0x40) != 0 ? "/v" : "/t"));
		skipResourceHeader(index, resourceStream);
		return resourceStream;
	}

	/**
	 * Positions the stream at the start of the resource.
	 * @return length of the resource.
	 */
	private static int skipResourceHeader(byte index, DataInputStream is)
	{
		try {
			is.skip(2 * (index & 0x3F));
			short startPosition = is.readShort();
			// Entry k of the offset table is counted from byte 2k+4. Resource k therefore runs
			// from 2k+4+s[k] to 2k+6+s[k+1], which is a length of s[k+1] + 2 - s[k].
			int length = is.readShort() + 2 - startPosition;
			// Skip to start.
			is.skip(startPosition);
			return length;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Returns the stream of the specified resource in the Jar file.
	 * @param name path to resource.
	 */
	public static InputStream openResourceStream(String name)
	{
		// The no-argument constructor does no work, so it serves only as a class handle.
		return new PageWindow().getClass().getResourceAsStream(name);
	}

	/**
	 * Creates an image from a record of the "b" record store.
	 * @param index record id.
	 */
	public static Image loadRecordImage(int index)
	{
		byte[] b = null;
		if ((b = readRecord(index)) != null && b.length > 0)
			return Image.createImage(b, 0, b.length);
		return null;
	}

	/**
	 * Reads a record of the "b" record store.
	 * @param index record id.
	 */
	private static byte[] readRecord(int index)
	{
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("b", true);
			byte[] image = rms.getRecord(index);
			rms.closeRecordStore();
			return image;
		} catch (RecordStoreException e) {
			try {
				if (rms != null)
					rms.closeRecordStore();
			} catch (RecordStoreException rmse) {}
			return null;
		}
	}

	/**
	 * Writes data into the "b" record store.
	 * @param index record id to overwrite, or -1.
	 * @param s bytes to write.
	 * @param dataLength length of data to be written.
	 * @return id of the written record, or -1 on failure.
	 */
	public static int writeRecord(int index, byte[] s, int dataLength) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("b", true);
			int id = index;
			if (index != -1)
				r.setRecord(index, s, 0, dataLength);
			else
				id = r.addRecord(s, 0, dataLength);
			r.closeRecordStore();
			return id;
		} catch (Throwable t2) {
			try {
				if (r != null)
					r.closeRecordStore();
			} catch (RecordStoreException rmse) {}
			return -1;
		}
	}

	/**
	 * Checks whether two rectangles intersect.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2)
	{
		// Rectangles that only touch count as overlapping.
		return !(x1 + w1 < x2 || y1 + h1 < y2 || x2 + w2 < x1 || y2 + h2 < y1);
	}

	public static void drawBeveledBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(16777215);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
		g.setColor(6052956);
		g.drawRect(x, y, w - 1, h);
		// Light beveled edge left-upper.
		g.setColor(16777215);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
		// Dark beveled edge right-lower.
		g.setColor(13553358);
		g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
	}

	/**
	 * Draws a 3D-frame around some object.
	 * @param type offset of the frame colors in the icon palette.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h,
			int type)
	{
		// Uses iconPalette[13 + type] to [15 + type] and paints up to 2 pixels outside the box.
		g.setColor(iconPalette[13 + type]);
		g.drawLine(x - 2, y - 2, x - 2, y - 2);
		g.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
		g.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
		g.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
		g.drawLine(x - 1, y + h, x + w, y + h);
		g.drawLine(x + w, y + h, x + w, y - 1);
		g.setColor(iconPalette[14 + type]);
		g.drawLine(x - 2, y + h, x - 2, y - 1);
		g.drawLine(x - 1, y - 2, x + w, y - 2);
		g.setColor(iconPalette[15 + type]);
		g.drawLine(x - 1, y + h + 1, x + w, y + h + 1);
		g.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
		g.drawLine(x - 1, y + h - 1, x - 1, y - 1);
		g.drawLine(x, y - 1, x + w - 1, y - 1);
		frameDrawn = true;
	}

	public static boolean classExists(String className)
	{
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns the value if positive, otherwise 1.
	 */
	public static int atLeastOne(int value) {
		return value > 0 ? value : 1;
	}

	/**
	 * Checks whether PNG images are natively supported by the device.
	 */
	public static void checkPngSupport() {
		pngSupported = false;
		if (skipPngCheck)
			return;
		Image image = loadImage((byte) 8);
		// pngSupported is set only when resource 8 decodes to an image 1 pixel wide.
		pngSupported = image != null && image.getWidth() == 1;
	}

	public static void createInstances()
	{
		// The normal font is built before the bold one. Running out of memory turns the bitmap
		// font off, so paintLine uses the platform font paths.
		if (bitmapFontEnabled) {
			try {
				if (plainGlyphFont == null)
					plainGlyphFont = new PageWindow(false);
				if (boldGlyphFont != null)
					return;
				boldGlyphFont = new PageWindow(true);
			} catch (OutOfMemoryError t) {
				System.gc();
				bitmapFontEnabled = false;
			}
		}
	}
	/**
	 * Creates an image from data, decoding non-PNG data itself unless PNG
	 * is supported natively.
	 */
	public static Image createImageFromBytes(byte[] data, int offset,
			int dataLength)
	{
		Image image = null;
		if (needsByteCopy && offset != 0) {
			byte[] copy = new byte[dataLength];
			System.arraycopy(data, offset, copy, 0, dataLength);
			data = copy;
			offset = 0;
		}
		// Data with "PNG" at bytes 1 to 3 is handed to the platform; anything else goes to
		// ImageDecoder and yields null on failure.
		if (pngSupported || (data[offset + 1] == 'P' &&
				data[offset + 2] == 'N' && data[offset + 3] == 'G')) {
			image = Image.createImage(data, offset, dataLength);
			return image;
		} else {
			ImageDecoder d = new ImageDecoder();
			if (d.decode(data, offset, dataLength) != 0 ||
					d.width <= 0 || d.height <= 0)
				return image;
			image = Image.createRGBImage(d.pixels, d.width,
					d.height, false);
			return image;
		}
	}

	/**
	 * Strips a leading digit prefix ending with '/'.
	 * @param address address to strip.
	 * @return address after the first '/'.
	 */
	public static String stripPrefixDigits(String address) {
		int slashIndex;
		// Cuts at the first '/' when the address starts with a digit; "0/op:fileselect" becomes
		// "op:fileselect".
		if (address != null && (slashIndex = address
				.indexOf('/')) != -1 && Character.isDigit(address.charAt(0)))
			return address.substring(slashIndex + 1);
		return address;
	}

	/**
	 * Strips a digit prefix and puts "http://" before an address that has no scheme.
	 */
	public static String normalizeUrl(String address) {
		address = stripPrefixDigits(address);
		if (address != null && address.indexOf(':') == -1)
			address = "http://" + address;
		return address;
	}

	/**
	 * Returns the index of the first form control after the offset, or -1.
	 */
	public final int nextField(int offset) {
		while ((offset = currentPage.nextLink(offset, false, false)) != -1)
			if ("%ciprsux".indexOf(currentPage.linkType(offset)) != -1)
				return readShort(currentPage.content, offset + 1);
		return -1;
	}

	/**
	 * Strips the "http://" or "https://" prefix and the "www." subdomain.
	 * @param address address to strip.
	 */
	public static String stripScheme(String address)
	{
		if (address.startsWith("http://"))
			address = address.substring(7);
		else if (address.startsWith("https://"))
			address = address.substring(8);
		if (address.startsWith("www."))
			address = address.substring(4);
		return address;
	}

	public static void drawGradient(Graphics graphics, int x, int y, int w, int h,
			int rgbFrom, int rgbTo)
	{
		// Each channel is kept in 8.8 fixed point (value << 8) so the per-row steps keep
		// fractions. h must be non-zero, and the last row is not drawn.
		int r = rgbFrom / 256 & 0xff00;
		int g = rgbFrom & 0xff00;
		int b = rgbFrom * 256 & 0xff00;
		int dr = ((rgbTo / 256 & 0xff00) - r) / h;
		int dg = ((rgbTo & 0xff00) - g) / h;
		int db = ((rgbTo * 256 & 0xff00) - b) / h;
		int hw = x + w - 1;
		int hh = y + h - 1;
		for (; y < hh; y++) {
			graphics.setColor((r & 0xff00) * 256 | g & 0xff00 | b / 256);
			graphics.drawLine(x, y, hw, y);
			r += dr;
			g += dg;
			b += db;
		}
	}

	/**
	 * Returns the operation code of an "o:" address.
	 * @param address provided URL address.
	 * @return opcode or -1.
	 */
	public static int getOpCode(String address)
	{
		// The opcode is the char code after "o:", so "o:A" gives 65. "o:" alone gives -1.
		return address != null && address.length() > 2 && address.startsWith("o:") ?
				address.charAt(2) : -1;
	}

	/**
	 * Copies the array into a new array of the given size.
	 * @param src source array.
	 * @param newSize array length, not less than length of <b>src</b>.
	 */
	public static int[] growIntArray(int[] src, int newSize) {
		if (src == null || newSize < 0)
			return src;
		// A newSize below src.length throws.
		int[] arr = new int[newSize];
		System.arraycopy(src, 0, arr, 0, src.length);
		return arr;
	}

	/**
	 * Copies the array into a new array of the given size.
	 * @param src source array.
	 * @param newSize array length, not less than length of <b>src</b>.
	 */
	public static short[] growShortArray(short[] src, int newSize) {
		if (src == null || newSize < 0)
			return src;
		short[] arr = new short[newSize];
		System.arraycopy(src, 0, arr, 0, src.length);
		return arr;
	}

	/**
	 * Scales an image to the given height with bilinear interpolation.
	 * @param image source image.
	 * @param cropBottom rows to leave out at the bottom of the source.
	 * @param sizeY target height.
	 */
	public static Image scaleImage(Image image, int cropBottom, int sizeY)
	{
		int srcHeight = image.getHeight() - cropBottom;
		int srcWidth = image.getWidth();
		// The width follows the aspect ratio. The step is 8.8 fixed point: source height 40 and
		// target 20 give 512, a step of 2.0 in both directions.
		int sizeX = srcWidth * sizeY / srcHeight;
		int stepRatio = (srcHeight << 8) / sizeY;
		int[] sourceData = new int[srcWidth * srcHeight];
		int[] newData = new int[sizeX * sizeY];
		image.getRGB(sourceData, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		try {
			for (int y = 0; y < sizeY; y++) {
				int objectY = Math.min(y * stepRatio >> 8, srcHeight);
				int fy = y * stepRatio - (objectY << 8);
				for (int x = 0; x < sizeX; x++) {
					int objectX = Math.min(x * stepRatio >> 8, srcWidth);
					int fx = x * stepRatio - (objectX << 8);
					int nx = Math.min(objectX + 1, srcWidth - 1);
					int ny = Math.min(objectY + 1, srcHeight - 1);
					int color1 = sourceData[srcWidth * objectY + objectX];
					int color2 = sourceData[srcWidth * objectY + nx];
					int color3 = sourceData[srcWidth * ny + objectX];
					int color4 = sourceData[srcWidth * ny + nx];
					int target = sizeX * y + x;
					newData[target] = 0;
					for (int t = 0; t <= 16; t += 8) {
						// Bilinear weights are 0..255 per axis, so the sum is divided by 255 * 255
						// = 65025. Only the three color channels are kept.
						newData[target] += (channelByte(color1, t) * (255 - fx) * (255 - fy)
								+ channelByte(color2, t) * fx * (255 - fy)
								+ channelByte(color3, t) * (255 - fx) * fy
								+ channelByte(color4, t) * fx * fy) / 65025 << t;
					}
				}
			}
		} catch (Exception e) {}
		return Image.createRGBImage(newData, sizeX, sizeY, false);
	}

	/**
	 * Extracts a single channel from an RGB value.
	 * @param value RGB color value.
	 * @param channel bit shift of the wanted channel.
	 * @return single channel color value.
	 */
	private static int channelByte(int value, int channel)
	{
		return (value >> channel) & 0xff;
	}

	/**
	 * Searches for the given parameter within a query string.
	 * Parameters containing the delimiter character ('&') are unsupported.
	 * @param queryString URL query string.
	 * @param var parameter name.
	 * @return value, "" for a parameter without value, or null.
	 */
	public static String getQueryParam(String queryString, String var)
	{
		if (queryString == null || var == null)
			return null;
		// Wrapping in '&' lets the first and last parameters match too. "a=1&b" gives "1" for a
		// and "" for b.
		String s_ = "&" + queryString + "&";
		if (s_.indexOf("&" + var + "&") != -1)
			return "";
		int idx = s_.indexOf("&" + var + "=");
		if (idx != -1) {
			int start_ = idx + (var.length() + 2);
			return s_.substring(start_, s_.indexOf('&', start_));
		}
		return null;
	}

	public static boolean hasQueryParam(String source, String parName)
	{
		return getQueryParam(source, parName) != null;
	}

	/**
	 * Extracts the number from an URI of the form setsrh:///[number].
	 * @return extracted decimal number or -1.
	 */
	public static int parseSuffixInt(String s)
	{
		int val = -1;
		try {
			val = Integer.parseInt(s.substring(10, s.length()));
		} catch (Exception e) {}
		return val;
	}

	/**
	 * Reads a field of a session record.
	 * @param index session index.
	 * @param key field index.
	 * @return field value or null.
	 */
	public static Object getSessionField(int index, int key)
	{
		if (sessionRecords == null || index < 0 || index >= sessionRecords.size())
			return null;
		Object[] details = null;
		if ((details = (Object[]) sessionRecords.elementAt(index)) == null ||
				key >= 4)
			return null;
		return details[key];
	}

	/**
	 * Probes a network address.
	 * @param page Page object to use for probing.
	 * @param probeURL URL to probe.
	 * @return 0 on failure, 2 if the page reports the probe flag, otherwise 1.
	 */
	public static int probePage(Page page, String probeURL) {
		if (page == null || probeURL == null)
			return 0;
		int returnValue = 0;
		probing = true;
		try {
			page.probe("", false, true, probeURL);
			if (page.isHtml)
				returnValue = 2;
			else
				returnValue = 1;
		} catch (Throwable t) {}
		probing = false;
		page.close();
		return returnValue;
	}

	/**
	 * Binary search in a sorted array.
	 * @param keys sorted integer array.
	 * @param keySize number of used elements.
	 * @param desiredKey key to search.
	 * @return index of the key or -1 if not found.
	 */
	public static int binarySearchFloor(int[] keys, int keySize, int desiredKey)
	{
		// Only exact matches are returned; with duplicates the last one is found. Keys [2, 5, 5,
		// 9] and 5 give 2.
		int left = -1, right = keySize, position = -1;
		while (right - left > 1) {
			position = (right + left) >> 1;
			if (keys[position] <= desiredKey)
				left = position;
			else
				right = position;
		}
		return (left == -1 || keys[left] != desiredKey) ?
			-1 : left;
	}

	/**
	 * Blends two 8-bit channel values.
	 * @param alpha weight of the first value (0-255).
	 */
	public static int blendChannel(int alpha, int first, int second)
	{
		// Shifts by 8 instead of dividing by 255, so full weight on 255 gives 254.
		return alpha * first + (255 - alpha) * second >> 8;
	}

	/**
	 * Creates a text style from its packed description.
	 * @param h style description.
	 */
	public static FontSpec parseHeader(byte[] h)
	{
		byte b = h[0];
		short color = readShort(h, 1);
		int style = 0, align = 0;
		byte face = (byte) ((b & 0x40) == 0 ? Font.FACE_PROPORTIONAL : Font.FACE_MONOSPACE);
		int size = fontSize;
		if ((b & 1) != 0)
			style = Font.STYLE_ITALIC;
		if ((b & 2) != 0)
			style |= Font.STYLE_BOLD;
		if ((b & 0x10) != 0)
			align = 1;
		else if ((b & 0x20) != 0)
			align = 2;
		return new FontSpec(face, style, size,
				rgb565ToRgb888(color), align);
	}

	/**
	 * Converts a 16-bit color value to the standard 24-bit RGB.
	 * @param rgb4 16-bit color value.
	 * @return 24-bit RGB value.
	 */
	private static int rgb565ToRgb888(short rgb4)
	{
		// Red is in bits 0-4, green in 5-10 and blue in 11-15. The masks drop the sign bits of the
		// short, so 0xF800 gives blue 255 and 0x001F gives 0xFF0000.
		int high = rgb4 >> 5;
		return ((rgb4 & 0x1F) * 255 / 31) << 16 |
				((high & 0x3F) * 255 / 63) << 8 |
					((high >> 6 & 0x1F) * 255 / 31);
	}

	private static void resetTicks()
	{
		noRecord = -1;
	}

	/**
	 * Builds the query string of form controls.
	 * @param pendingItem the control being submitted, or <b>null</b>.
	 * @return the query string.
	 */
	public static String buildQueryString(BrowserItem[] controls, BrowserItem
			pendingItem)
	{
		String queryString = "";
		boolean isFirst = true;
		int count = controls.length;
		for (int i = 0; i < count; i++) {
			BrowserItem item = controls[i];
			// Only controls of the submitted form are included, or all of them when none is given.
			// Types 'b', 'u', 'e' and 'i' are included only as the submitted control, and
			// checkboxes and radio buttons only when checked.
			if (item != null &&
					(pendingItem == null || item.formId == pendingItem.formId) &&
					(item.kind != 'b' &&
					item.kind != 'u' &&
					item.kind != 'e' &&
					item.kind != 'i' || item == pendingItem) &&
					(item.kind != 'c' || item.selected) &&
					(item.kind != 'r' || item.selected)) {
				if (!isFirst)
					queryString += "&";
				isFirst = false;
				queryString += item.getQuery();
				// The separator follows the control at pendingLinkIndex once; the index is then
				// cleared.
				if (pendingLinkIndex != -1 &&
						pendingLinkIndex == i) {
					queryString += new String(commandSeparator);
					pendingLinkIndex = -1;
				}
			}
		}
		return queryString;
	}

	/**
	 * Adds the soft key command to a screen if enabled.
	 */
	public static void addBackCommand(Screen s) {
		if (s != null && softkeysEnabled)
			s.addCommand(cmdSoftKeyA);
	}

	/**
	 * Converts a 24-bit RGB color to 16 bits (5-6-5).
	 * @param rgb3 24-bit RGB value.
	 * @return 16-bit color value.
	 */
	public static short rgb888ToRgb565(int rgb3)
	{
		// Same bit order as rgb565ToRgb888: 0xFF0000 gives 0x001F.
		return (short) ((((rgb3 >> 16) & 0xFF) & 0xF8) >> 3 |
				(((rgb3 >> 8) & 0xFF) & 0xFC) << 3 | ((rgb3 & 0xF8) << 8));
	}

	public static Image getOrLoadImage(String name, byte[] data) {
		if (imageCache != null && imageCache.containsKey(name))
			return (Image) imageCache.get(name);
		if (data == null || data.length == 0)
			data = readResource((byte) 5);
		Image image = Image.createImage(data,
				0, data.length);
		// The cache receives its own separately created image.
		if (imageCache != null)
			imageCache.put(name, Image.createImage(data,
				0, data.length));
		return image;
	}

}
