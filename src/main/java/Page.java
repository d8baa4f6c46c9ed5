import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One document: the laid-out content from the server with its line and link tables, form
 * controls, styles and images. It loads itself and reports its states to the window.
 */
public final class Page {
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

	private final BrowserScreen midlet;
	private final PageWindow window;
	private String url;
	private String postData;

	public Page(BrowserScreen midlet, PageWindow window, String url, String referer, String postData) {
		this.midlet = midlet;
		this.window = window;
		this.url = url;
		this.referer = referer;
		this.postData = postData;
	}

	public String url() {
		return url;
	}

	public String requestUrl() {
		return url;
	}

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
		return false;
	}

	public void load(boolean force) {
	}

	public void stop() {
	}

	public void close() {
	}

	public void probe(String a, boolean b, boolean c, String address) throws IOException {
	}

	public void adjustLayout() {
	}

	public void prepareInput(int size) {
	}

	public String resolveItem(int cursor) {
		return null;
	}

	public int anchorLine(String name) {
		return -1;
	}

	public int firstLine(int link) {
		return -1;
	}

	public int lastLine(int link) {
		return -1;
	}

	public boolean isLineVisible(int line) {
		return false;
	}

	public void setLineVisible(int line, boolean visible) {
	}

	public int lineAtY(int y) {
		return -1;
	}

	public int lineOfOffset(int offset) {
		return -1;
	}

	public int linkIndexOf(int offset) {
		return -1;
	}

	public String linkTarget(int offset) {
		return null;
	}

	public int linkType(int offset) {
		return -1;
	}

	public int nextLink(int offset, boolean linksOnly, boolean fromScreen) {
		return -1;
	}

	public int previousLink(int offset, boolean linksOnly) {
		return -1;
	}

	public Image getImage(short track) {
		return null;
	}

	public static int flags(Object[] record) {
		return ((Byte) record[3]).byteValue();
	}

	public static boolean storeExists(String name) {
		return false;
	}

	public static Object[] readRecord(DataInputStream in) throws IOException {
		return null;
	}

	public static void loadSettings(RecordStore rms) {
	}

	public static void loadHistory(RecordStore rms) {
	}

	public static void loadIcons(RecordStore rms) {
	}

	public static void loadStore(RecordStore rms, String name) {
	}

	public static void saveSettings(RecordStore rms) {
	}

	public static void saveHistory(RecordStore rms, Vector history) {
	}

	public static void saveIcons(RecordStore rms) {
	}

	public static void saveRecords(RecordStore rms, Vector records) {
	}

	public static void saveUrls(RecordStore rms, Vector urls) {
	}
}
