import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One document: the laid-out content from the server with its line and link tables, form
 * controls, styles and images. It loads itself and reports its states to the window.
 * The request and the record stream follow the contract at the top of the proxy stand-in.
 */
public final class Page implements Runnable {
	public int state;
	public int pageType;
	public String referer;
	public String redirectReferer;
	public boolean redirectPending;
	public boolean addToHistory;
	public boolean skipsHistory;
	public Object[] historyRecord;
	public boolean isOverlay;
	public boolean deferredScroll;
	public boolean forceScroll;
	public boolean transparent;
	public boolean isHtml;
	public byte[] content;
	public int height;
	public int contentWidth;
	public int lineCount;
	public int sectionLine;
	public int[] lineOffsets;
	public int[] lineHeights;
	public int[] lineBottoms;
	public int[] lineIndents;
	public int[] foldLines;
	public int[] linkStart;
	public int[] linkEnd;
	public int[] linkFirstLine;
	public int[] linkLastLine;
	public boolean linksOnly;
	public boolean sourceMode;
	public boolean systemFonts;
	public int selectionColor;
	public int highlightColor;
	public FontSpec[] styles;
	public BrowserItem[] controls;

	private final BrowserScreen browser;
	private final PageWindow window;
	private String url;
	private final String requested;
	private String postData;
	private String title;
	private boolean local, force, stopped;
	private HttpConnection connection;

	/**
	 * Per line: its width, alignment, indent and fold (-1 for none); per fold: hidden or not.
	 */
	private int[] lineWidths, lineAligns, lineStarts, lineFolds;
	private boolean[] foldHidden;
	private String[] anchorNames;
	private int[] anchorLines;
	private Image[] images;
	private byte[][] imageData;

	/**
	 * Layout state while the records are read: the content written so far, the width of a line,
	 * the current line's width, height and items, the style in force and the style written on
	 * this line, the open link and fold, and a link tag waiting for its first item.
	 */
	private ByteArrayOutputStream out;
	private DataOutputStream data;
	private int layoutWidth, width, lineHeight, style, lineStyle, openLink, openFold, links;
	private boolean lineItems;
	private byte[] waitingTag;
	private BrowserItem waitingItem;

	public Page(BrowserScreen browser, PageWindow window, String url, String referer, String postData) {
		this.browser = browser;
		this.window = window;
		this.url = url;
		this.requested = url;
		this.referer = referer;
		this.postData = postData;
	}

	public String url() {
		return url;
	}

	public String requestUrl() {
		return requested;
	}

	/**
	 * The document's address as the server named it (after redirects).
	 */
	public String getAddress(boolean forHistory) {
		return url;
	}

	public void setAddress(String address) {
		url = address;
	}

	public String getPostData() {
		return postData;
	}

	public boolean hasContent() {
		return lineCount > 0;
	}

	public boolean isLocal() {
		return local;
	}

	/**
	 * Reports state 1 and fetches the page on a thread of its own.
	 */
	public void load(boolean force) {
		this.force = force;
		state = 1;
		window.onPageState(this);
		new Thread(this).start();
	}

	public void run() {
		try {
			StringBuffer request = new StringBuffer(PageWindow.primaryServerUrl);
			request.append("?u=").append(PageWindow.urlEncode(requested, true, true));
			addParameter(request, "r", referer);
			addParameter(request, "w", String.valueOf(window.textAreaWidth
					- window.paddingLeft - window.paddingRight));
			addParameter(request, "f", force ? "1" : null);
			addParameter(request, "z", "1");
			addParameter(request, "k", PageWindow.sessionKey);
			addParameter(request, "lc", PageWindow.languageCode);
			addParameter(request, "sk", PageWindow.skinName);
			addParameter(request, "si", String.valueOf(PageWindow.searchIndex));
			addParameter(request, "id", PageWindow.deviceId);
			if (PageWindow.getOpCode(requested) != -1) {
				addParameter(request, "v", browser.pendingValue);
				addParameter(request, "ta", browser.targetAddress);
				addParameter(request, "tn", browser.targetName);
				addParameter(request, "te", browser.targetExtra);
			}
			connection = (HttpConnection) Connector.open(request.toString());
			if (postData != null) {
				connection.setRequestMethod(HttpConnection.POST);
				DataOutputStream os = connection.openDataOutputStream();
				// An upload field's marker is followed by the length and the bytes of the file
				// chosen in the file manager (contract, section 1.3).
				String marker = new String(PageWindow.commandSeparator);
				int mark = postData.indexOf(marker);
				int cut = mark == -1 ? postData.length() : mark + marker.length();
				os.write(postData.substring(0, cut).getBytes("UTF-8"));
				if (mark != -1) {
					ByteArrayOutputStream file = new ByteArrayOutputStream();
					DataInputStream in = browser.pagePanel.getMenuManager().openStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; )
						file.write(buffer, 0, n);
					in.close();
					os.writeInt(file.size());
					os.write(file.toByteArray());
				}
				os.write(postData.substring(cut).getBytes("UTF-8"));
				os.close();
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			read(connection.openInputStream());
			close();
			if (stopped)
				return;
			report(5);
			report(8);
			// Images are decoded after the page is shown; state 10 repaints them.
			for (int i = 0; i < images.length; i++)
				if (imageData[i] != null)
					images[i] = PageWindow.createImageFromBytes(imageData[i], 0,
							imageData[i].length);
			imageData = null;
			if (images.length > 0)
				report(10);
		} catch (Throwable t) {
			close();
			if (!stopped)
				report(9);
		}
	}

	private static void addParameter(StringBuffer request, String name, String value) {
		if (value != null)
			request.append('&').append(name).append('=')
					.append(PageWindow.urlEncode(value, true, true));
	}

	/**
	 * Passes a state to the window on the UI thread; a fresh load ends with afterLoad, and the
	 * refresh of state 10 leaves the page finished.
	 */
	private void report(final int s) {
		browser.display.callSerially(new Runnable() {
			public void run() {
				if (stopped)
					return;
				state = s;
				window.onPageState(Page.this);
				if (s == 8)
					window.afterLoad();
				else if (s == 10)
					state = 8;
			}
		});
	}

	/**
	 * Reads the response records and lays the page out (contract, sections 2.1 to 2.4).
	 */
	void read(InputStream in) throws IOException {
		CommandReader reader = new CommandReader(in, true);
		reader.readHeader();
		url = reader.name;
		pageType = reader.code;
		int flags = reader.flags;
		isOverlay = (flags & 0x001) != 0;
		linksOnly = (flags & 0x002) != 0;
		sourceMode = (flags & 0x004) != 0;
		systemFonts = (flags & 0x008) != 0;
		transparent = (flags & 0x010) != 0;
		deferredScroll = (flags & 0x020) != 0;
		skipsHistory = (flags & 0x040) != 0;
		// A forced load (reload) keeps the place in the page, as Back and Forward do.
		forceScroll = (flags & 0x080) != 0 || force;
		local = (flags & 0x100) != 0;
		sectionLine = reader.offsetValue == 65535 ? 0 : reader.offsetValue;
		controls = new BrowserItem[reader.count];
		styles = new FontSpec[reader.styleCount];
		images = new Image[reader.imageCount];
		imageData = new byte[reader.imageCount][];
		foldLines = new int[reader.foldCount];
		foldHidden = new boolean[reader.foldCount];
		for (int i = 0; i < foldLines.length; i++)
			foldLines[i] = -1;
		anchorNames = new String[reader.anchorCount];
		anchorLines = new int[reader.anchorCount];
		int n = reader.linkCount + 1;
		linkStart = new int[n];
		linkEnd = new int[n];
		linkFirstLine = new int[n];
		linkLastLine = new int[n];
		n = 16;
		lineOffsets = new int[n];
		lineHeights = new int[n];
		lineIndents = new int[n];
		lineWidths = new int[n];
		lineAligns = new int[n];
		lineStarts = new int[n];
		lineFolds = new int[n];
		out = new ByteArrayOutputStream();
		data = new DataOutputStream(out);
		layoutWidth = window.textAreaWidth - window.paddingLeft - window.paddingRight;
		style = lineStyle = openLink = openFold = -1;
		int styleCount = 0, controlCount = 0, anchorCount = 0, image = 0, formId = 0;
		String action = null;
		while (reader.hasMore) {
			CommandReader record = reader.readRecord();
			switch (record.kind) {
			case 'M':
				// A page stopped while its response comes keeps the server's settings to itself.
				if (stopped)
					break;
				if (record.text.equals("key"))
					PageWindow.setSessionKey(record.name);
				else if (record.text.equals("locale"))
					PageWindow.setLocale(record.name);
				else if (record.text.equals("skin"))
					PageWindow.setSkin(record.name);
				break;
			case 'A':
				title = record.text;
				break;
			case 'S':
				styles[styleCount++] = PageWindow.parseHeader(record.buffer);
				break;
			case 'X':
				newLine(record.code, record.offsetValue);
				break;
			case 'Y':
				style = record.mode;
				break;
			case 'T': {
				char[] chars = record.charBuffer;
				FontSpec spec = style >= 0 && style < styles.length ? styles[style] : null;
				int w = spec == null ? 0 : BrowserScreen.measureChars(spec.font, chars, 0,
						record.index, systemFonts);
				place(w, spec == null ? 0 : BrowserScreen.lineHeight(spec.font, systemFonts));
				if (style != lineStyle)
					writeStyle();
				byte[] bytes = encode(chars, record.index);
				data.writeByte('T');
				data.writeByte(w < 255 ? w : 255);
				data.writeShort(bytes.length);
				data.write(bytes);
				break;
			}
			case 'L':
			case 'Z':
			case 'm':
			case '^':
			case 'P':
			case 'W': {
				byte[] bytes = encode(record.charBuffer, record.index);
				waitingTag = new byte[bytes.length + 3];
				waitingTag[0] = (byte) record.kind;
				PageWindow.writeShort((short) bytes.length, waitingTag, 1);
				System.arraycopy(bytes, 0, waitingTag, 3, bytes.length);
				waitingItem = null;
				break;
			}
			case 'E':
				if (waitingTag != null)
					writeTag();
				if (openLink >= 0) {
					linkEnd[openLink] = out.size();
					linkLastLine[openLink] = lineCount - 1;
				}
				data.writeByte('E');
				openLink = -1;
				break;
			case 'F':
				formId = record.count;
				action = record.description;
				break;
			case 'x':
			case 'p':
			case 'u':
			case 'h':
			case 'i':
			case 'c':
			case 'r':
			case 's': {
				// The options of a select come as the next records, in the same shared record.
				BrowserItem item;
				boolean script = record.hasMore;
				if (record.kind == 's') {
					item = new BrowserItem('s', record.key, null, action, 0, layoutWidth,
							record.inSection, record.delta);
					item.rows = record.delta;
					for (int i = record.delta; i > 0; i--) {
						CommandReader option = reader.readRecord();
						item.addPair(option.key, option.value, option.inSection);
					}
				} else if (record.kind == 'c' || record.kind == 'r')
					item = new BrowserItem(record.kind, record.key, record.value, action,
							record.inSection, 0, layoutWidth);
				else
					item = new BrowserItem(record.kind, record.key, record.value, action,
							(String) null, 0, layoutWidth);
				item.hasScript = script;
				item.formId = formId;
				controls[controlCount] = item;
				byte[] tag = new byte[3];
				tag[0] = (byte) item.kind;
				PageWindow.writeShort((short) controlCount++, tag, 1);
				if (item.kind == 'h') {
					if (lineCount == 0)
						newLine(0, 0);
					data.write(tag);
				} else if (item.kind == 'i') {
					// The image that follows gives its size and its place.
					waitingTag = tag;
					waitingItem = item;
				} else {
					place(item.getWidth(false), item.getHeight());
					waitingTag = tag;
					waitingItem = item;
					writeTag();
				}
				break;
			}
			case 'I': {
				// An image submit waiting for its image takes the image's size and place.
				BrowserItem submit = waitingItem;
				if (submit != null) {
					submit.width = record.code;
					submit.height = record.version;
				}
				image = record.offsetValue;
				place(record.code, record.version);
				data.writeByte('K');
				data.writeShort(record.code);
				data.writeShort(record.version);
				data.writeShort(image);
				data.writeByte(0);
				if (submit != null)
					linkEnd[submit.linkIndex] = out.size() - 1;
				break;
			}
			case '3':
				imageData[image] = new byte[reader.blockLength];
				reader.input.readFully(imageData[image]);
				break;
			case 'R':
				place(0, 3);
				data.writeByte('R');
				data.writeShort(record.shortValue);
				break;
			case 'N':
				if (lineCount == 0)
					newLine(0, 0);
				anchorNames[anchorCount] = record.name;
				anchorLines[anchorCount++] = lineCount - 1;
				break;
			case 'k':
				openFold = record.marker == 'b' ? Integer.parseInt(record.name) : -1;
				break;
			default:
				break;
			}
		}
		if (lineCount == 0)
			newLine(0, 0);
		endLine();
		content = out.toByteArray();
		out = null;
		data = null;
		lineOffsets = resize(lineOffsets, lineCount + 1);
		lineOffsets[lineCount] = content.length;
		lineHeights = resize(lineHeights, lineCount);
		lineIndents = resize(lineIndents, lineCount);
		lineBottoms = new int[lineCount];
		linkStart = resize(linkStart, links);
		linkEnd = resize(linkEnd, links);
		linkFirstLine = resize(linkFirstLine, links);
		linkLastLine = resize(linkLastLine, links);
		adjustLayout();
		measure();
		referer = url;
		historyRecord = new Object[] {url, title, null, null, null};
	}

	private static byte[] encode(char[] chars, int length) {
		byte[] bytes = new byte[PageWindow.encodeUtf8(chars, 0, length, null, 0, true)];
		PageWindow.encodeUtf8(chars, 0, length, bytes, 0, false);
		return bytes;
	}

	private static int[] resize(int[] array, int length) {
		int[] result = new int[length];
		System.arraycopy(array, 0, result, 0, Math.min(length, array.length));
		return result;
	}

	/**
	 * Ends the current line and starts one with the alignment and indent given; it belongs to
	 * the open fold, and its first tag is the style in force.
	 */
	private void newLine(int align, int indent) throws IOException {
		if (lineCount > 0)
			endLine();
		if (lineCount + 1 >= lineOffsets.length) {
			int n = lineOffsets.length * 2;
			lineOffsets = resize(lineOffsets, n);
			lineHeights = resize(lineHeights, n);
			lineIndents = resize(lineIndents, n);
			lineWidths = resize(lineWidths, n);
			lineAligns = resize(lineAligns, n);
			lineStarts = resize(lineStarts, n);
			lineFolds = resize(lineFolds, n);
		}
		lineOffsets[lineCount] = out.size();
		lineAligns[lineCount] = align;
		lineStarts[lineCount] = indent;
		lineFolds[lineCount] = openFold;
		if (openFold >= 0 && foldLines[openFold] < 0)
			foldLines[openFold] = lineCount;
		lineCount++;
		width = lineHeight = 0;
		lineItems = false;
		lineStyle = -1;
		if (style >= 0)
			writeStyle();
	}

	private void endLine() {
		int i = lineCount - 1;
		lineWidths[i] = width;
		if (!lineItems && style >= 0 && style < styles.length)
			lineHeight = BrowserScreen.lineHeight(styles[style].font, systemFonts);
		lineHeights[i] = lineHeight;
	}

	private void writeStyle() throws IOException {
		data.writeByte('Y');
		data.writeByte(style);
		lineStyle = style;
	}

	/**
	 * Makes room for an item: a line that already has items and no room for it is ended first.
	 * A link tag waiting for its first item goes in just before it.
	 */
	private void place(int w, int h) throws IOException {
		int line = lineCount - 1;
		if (lineCount == 0 || lineItems && width + w > layoutWidth - lineStarts[line])
			newLine(lineCount == 0 ? 0 : lineAligns[line], lineCount == 0 ? 0 : lineStarts[line]);
		if (waitingTag != null)
			writeTag();
		width += w;
		if (h > lineHeight)
			lineHeight = h;
		lineItems = true;
	}

	/**
	 * Writes the waiting link or control tag as the next link.
	 */
	private void writeTag() throws IOException {
		if (links >= linkStart.length) {
			linkStart = resize(linkStart, links * 2);
			linkEnd = resize(linkEnd, links * 2);
			linkFirstLine = resize(linkFirstLine, links * 2);
			linkLastLine = resize(linkLastLine, links * 2);
		}
		int offset = out.size();
		linkStart[links] = offset;
		linkEnd[links] = offset + waitingTag.length - 1;
		linkFirstLine[links] = linkLastLine[links] = lineCount - 1;
		if (waitingItem != null)
			waitingItem.linkIndex = links;
		else
			openLink = links;
		links++;
		data.write(waitingTag);
		waitingTag = null;
		waitingItem = null;
	}

	/**
	 * Puts the lines at their indent and alignment for the window's current width.
	 */
	public void adjustLayout() {
		int w = window.textAreaWidth - window.paddingLeft - window.paddingRight;
		contentWidth = 0;
		for (int i = 0; i < lineCount; i++) {
			int free = Math.max(0, w - lineStarts[i] - lineWidths[i]);
			lineIndents[i] = lineStarts[i] + (lineAligns[i] == 1 ? free / 2
					: lineAligns[i] == 2 ? free : 0);
			contentWidth = Math.max(contentWidth, lineStarts[i] + lineWidths[i]);
		}
	}

	/**
	 * Sums the heights of the visible lines into lineBottoms and height.
	 */
	private void measure() {
		int y = 0;
		for (int i = 0; i < lineCount; i++) {
			if (isLineVisible(i))
				y += lineHeights[i];
			lineBottoms[i] = y;
		}
		height = y;
	}

	public void stop() {
		stopped = true;
		state = 8;
		close();
	}

	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
		connection = null;
	}

	/**
	 * Asks the address directly and keeps the connection open until close.
	 */
	public void probe(String a, boolean b, boolean c, String address) throws IOException {
		connection = (HttpConnection) Connector.open(address);
		if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			throw new IOException();
		String type = connection.getType();
		isHtml = type != null && type.indexOf("html") != -1;
	}

	public void prepareInput(int size) {
	}

	/**
	 * The address under the cursor: a link's target (an image link's address part).
	 */
	public String resolveItem(int cursor) {
		String target = linkTarget(cursor);
		if (target != null && linkType(cursor) == 'Z')
			target = target.substring(target.indexOf(0) + 1);
		return target;
	}

	public int anchorLine(String name) {
		for (int i = 0; i < anchorNames.length; i++)
			if (name.equals(anchorNames[i]))
				return anchorLines[i];
		return -1;
	}

	public int firstLine(int link) {
		return link < 0 || link >= linkStart.length ? -1 : linkFirstLine[link];
	}

	public int lastLine(int link) {
		return link < 0 || link >= linkStart.length ? -1 : linkLastLine[link];
	}

	public boolean isLineVisible(int line) {
		return line >= 0 && line < lineCount
				&& (lineFolds[line] < 0 || !foldHidden[lineFolds[line]]);
	}

	/**
	 * Shows or hides the fold the line belongs to.
	 */
	public void setLineVisible(int line, boolean visible) {
		if (line < 0 || line >= lineCount || lineFolds[line] < 0)
			return;
		foldHidden[lineFolds[line]] = !visible;
		measure();
		window.forceRepaint();
	}

	/**
	 * The visible line at page y (taken as its absolute value), or -1 below the last line.
	 */
	public int lineAtY(int y) {
		y = Math.abs(y);
		if (y >= height)
			return -1;
		int left = 0, right = lineCount - 1;
		while (left < right) {
			int middle = (left + right) >> 1;
			if (lineBottoms[middle] > y)
				right = middle;
			else
				left = middle + 1;
		}
		return left;
	}

	public int lineOfOffset(int offset) {
		if (content == null || offset < 0 || offset >= content.length)
			return -1;
		int left = 0, right = lineCount - 1;
		while (left < right) {
			int middle = (left + right + 1) >> 1;
			if (lineOffsets[middle] <= offset)
				left = middle;
			else
				right = middle - 1;
		}
		return left;
	}

	public int linkIndexOf(int offset) {
		return linkStart == null ? -1
				: PageWindow.binarySearchFloor(linkStart, linkStart.length, offset);
	}

	public String linkTarget(int offset) {
		int type = linkType(offset);
		if (type != 'L' && type != 'Z' && type != 'm' && type != '^' && type != 'P' && type != 'W')
			return null;
		int length = PageWindow.readShort(content, offset + 1);
		char[] chars = new char[length];
		return new String(chars, 0, PageWindow.decodeUtf8(content, offset + 3, length, chars));
	}

	public int linkType(int offset) {
		return content == null || offset < 0 || offset >= content.length ? -1 : content[offset];
	}

	/**
	 * The first link after offset on a line that is not folded away, or -1.
	 */
	public int nextLink(int offset, boolean linksOnly, boolean fromScreen) {
		for (int i = 0; i < linkStart.length; i++)
			if (linkStart[i] > offset && isLineVisible(linkFirstLine[i]))
				return linkStart[i];
		return -1;
	}

	public int previousLink(int offset, boolean linksOnly) {
		for (int i = linkStart.length - 1; i >= 0; i--)
			if (linkStart[i] < offset && isLineVisible(linkFirstLine[i]))
				return linkStart[i];
		return -1;
	}

	public Image getImage(short track) {
		return images == null || track < 0 || track >= images.length ? null : images[track];
	}

	public static int flags(Object[] record) {
		return ((Byte) record[3]).byteValue();
	}

	public static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	/**
	 * One bookmark or search engine: UTF [0] url or name, UTF [1] title, short length and bytes
	 * [2] icon (0 = none), byte [3] flags, UTF [4] extra.
	 */
	public static Object[] readRecord(DataInputStream in) throws IOException {
		Object[] record = new Object[5];
		record[0] = in.readUTF();
		record[1] = in.readUTF();
		int length = in.readShort();
		if (length > 0) {
			byte[] icon = new byte[length];
			in.readFully(icon);
			record[2] = icon;
		}
		record[3] = new Byte(in.readByte());
		record[4] = in.readUTF();
		return record;
	}

	/**
	 * The records of a store in the order they were added.
	 */
	private static Vector records(RecordStore rms) throws RecordStoreException {
		Vector records = new Vector();
		for (int id = 1; id < rms.getNextRecordID(); id++) {
			try {
				records.addElement(rms.getRecord(id));
			} catch (RecordStoreException e) {
			}
		}
		return records;
	}

	private static DataInputStream reader(Vector records, int i) {
		return new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private static String orNull(String s) {
		return s.length() == 0 ? null : s;
	}

	/**
	 * The settings record: the server's skin, locale and session key, the theme, the start page,
	 * the search engine, font and download choices and the switches the settings pages set.
	 */
	public static void loadSettings(RecordStore rms) {
		try {
			DataInputStream in = reader(records(rms), 0);
			PageWindow.skinName = orNull(in.readUTF());
			PageWindow.languageCode = orNull(in.readUTF());
			PageWindow.sessionKey = orNull(in.readUTF());
			PageWindow.themeName = in.readUTF();
			PageWindow.startupUrl = orNull(in.readUTF());
			PageWindow.searchIndex = in.readInt();
			PageWindow.fontSize = in.readInt();
			PageWindow.downloadMode = in.readByte();
			PageWindow.maxCacheSize = in.readInt();
			PageWindow.debugEnabled = in.readBoolean();
			PageWindow.forcePlatformFonts = in.readBoolean();
			PageWindow.bitmapFontEnabled = in.readBoolean();
			PageWindow.pageCacheEnabled = in.readBoolean();
			PageWindow.smoothScrollEnabled = in.readBoolean();
			PageWindow.lineJumpInSelectMode = in.readBoolean();
			PageWindow.clipboardEnabled = in.readBoolean();
			PageWindow.skipFirstEdit = in.readBoolean();
		} catch (Exception e) {
		}
	}

	public static void saveSettings(RecordStore rms) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(text(PageWindow.skinName));
			out.writeUTF(text(PageWindow.languageCode));
			out.writeUTF(text(PageWindow.sessionKey));
			out.writeUTF(text(PageWindow.themeName));
			out.writeUTF(text(PageWindow.startupUrl));
			out.writeInt(PageWindow.searchIndex);
			out.writeInt(PageWindow.fontSize);
			out.writeByte(PageWindow.downloadMode);
			out.writeInt(PageWindow.maxCacheSize);
			out.writeBoolean(PageWindow.debugEnabled);
			out.writeBoolean(PageWindow.forcePlatformFonts);
			out.writeBoolean(PageWindow.bitmapFontEnabled);
			out.writeBoolean(PageWindow.pageCacheEnabled);
			out.writeBoolean(PageWindow.smoothScrollEnabled);
			out.writeBoolean(PageWindow.lineJumpInSelectMode);
			out.writeBoolean(PageWindow.clipboardEnabled);
			out.writeBoolean(PageWindow.skipFirstEdit);
			rms.addRecord(bytes.toByteArray(), 0, bytes.size());
		} catch (Exception e) {
		}
	}

	/**
	 * History records: UTF address, title, path and alternative address ("" for none).
	 */
	public static void loadHistory(RecordStore rms) {
		try {
			Vector records = records(rms);
			PageWindow.historyEntries = new Vector();
			for (int i = 0; i < records.size(); i++) {
				DataInputStream in = reader(records, i);
				PageWindow.historyEntries.addElement(new Object[] {in.readUTF(), in.readUTF(),
						null, orNull(in.readUTF()), orNull(in.readUTF())});
			}
		} catch (Exception e) {
		}
	}

	public static void saveHistory(RecordStore rms, Vector history) {
		try {
			for (int i = 0; i < history.size(); i++) {
				Object[] entry = (Object[]) history.elementAt(i);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(text((String) entry[0]));
				out.writeUTF(text((String) entry[1]));
				out.writeUTF(text((String) entry[3]));
				out.writeUTF(text((String) entry[4]));
				rms.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The icon bytes of PageWindow.iconData.
	 */
	public static void loadIcons(RecordStore rms) {
		try {
			PageWindow.iconData = rms.getRecord(1);
		} catch (Exception e) {
		}
	}

	public static void saveIcons(RecordStore rms) {
		try {
			if (PageWindow.iconData != null)
				rms.addRecord(PageWindow.iconData, 0, PageWindow.iconData.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Bookmarks ("b1") and search engines ("se") in readRecord's layout; the server address lists
	 * ("eurls", "hzg", "serv") one UTF each.
	 */
	public static void loadStore(RecordStore rms, String name) {
		try {
			boolean urls = name.equals("eurls") || name.equals("hzg") || name.equals("serv");
			if (!urls && !name.equals("b1") && !name.equals("se"))
				return;
			Vector records = records(rms), list = new Vector();
			for (int i = 0; i < records.size(); i++)
				list.addElement(urls ? (Object) reader(records, i).readUTF()
						: readRecord(reader(records, i)));
			if (name.equals("b1"))
				PageWindow.bookmarks = list;
			else if (name.equals("se"))
				PageWindow.sessionRecords = list;
			else if (name.equals("hzg"))
				PageWindow.serverUrlList = list;
			else
				PageWindow.serverUrlEntries = list;
		} catch (Exception e) {
		}
	}

	public static void saveRecords(RecordStore rms, Vector records) {
		try {
			for (int i = 0; i < records.size(); i++) {
				Object[] record = (Object[]) records.elementAt(i);
				if (record == null)
					continue;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(text((String) record[0]));
				out.writeUTF(text((String) record[1]));
				byte[] icon = (byte[]) record[2];
				out.writeShort(icon == null ? 0 : icon.length);
				if (icon != null)
					out.write(icon);
				out.writeByte(PageWindow.getBookmarkFlags(record));
				out.writeUTF(text((String) record[4]));
				rms.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
		} catch (Exception e) {
		}
	}

	public static void saveUrls(RecordStore rms, Vector urls) {
		try {
			for (int i = 0; i < urls.size(); i++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new DataOutputStream(bytes).writeUTF((String) urls.elementAt(i));
				rms.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
		} catch (Exception e) {
		}
	}
}
