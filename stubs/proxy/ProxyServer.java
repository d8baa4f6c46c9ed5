package proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the rendering proxy server that the browser (PageWindow, Page, CommandReader) gets its
 * pages from. It is a plain desktop Java program, not part of the phone application: it fetches the
 * page that the phone asks for and sends it back as the record stream that CommandReader reads.
 *
 * Start: {@code java -cp target/classes proxy.ProxyServer [port]}; the port is the first argument, else
 * the system property {@code proxy.port}, else 8099. It listens on 127.0.0.1 only. Other settings
 * (system properties): {@code proxy.search} = search engine address templates, separated by spaces,
 * "%s" standing for the query (engine N uses the N-th, the first when N is out of range);
 * {@code proxy.files} = the folder whose sub-folders are the phone's file roots (for file:/// addresses).
 *
 * <pre>
 * ============================================ THE CONTRACT ============================================
 *
 * 1. REQUEST (Page to proxy)
 *
 *   No post data:  GET  http://127.0.0.1:PORT/?u=ADDRESS&NAME=VALUE...
 *   Post data:     POST the same URL; the body is the post data (see 1.3).
 *   Every value is URL-encoded UTF-8 (PageWindow.urlEncode(s, true, true) does it). Only u is required.
 *
 * 1.1 Parameters
 *   u    address to show, as navigate got it (see 1.2).
 *   r    referer (Page.referer of the page the request comes from).
 *   w    layout width in px; images wider than it are scaled down to it.
 *   f    "1": forced reload (the site is asked with Cache-Control: no-cache).
 *   z    "1": compress the records after the header (see 2.2).
 *   k    session key, lc locale, sk skin name (the values last set through the 'M' records; absent
 *        when the client has none), si search index (PageWindow.searchIndex), id device id (unused).
 *   For "o:" pages only: html = the page body as HTML (section 3), v = pendingValue ("o:h", "o:ō"),
 *        ta, tn, te = targetAddress, targetName, targetExtra ("o:i").
 *
 * 1.2 Addresses
 *   http://, https://, ftp://  fetched. With post data: the post data becomes the query of the
 *                      address (GET, replacing its query), pairs with an empty name dropped.
 *   post:http://...    the action of a form with method="post": POST of the post data to the address.
 *   Any address whose post data holds the upload marker: multipart POST (1.3).
 *   file:///ROOT/PATH  read from the folder of proxy.files: ROOT/PATH (or ROOT without its ':').
 *                      .htm/.html as HTML, .png/.jpg/.gif as an image, anything else as text.
 *                      Without proxy.files: an error page (the proxy cannot see the phone's files).
 *   javascript:...     the referer fetched again with the post data as its query (a script link
 *                      submits the form of its page).
 *   search:///N        post data "q=TEXT&...": engine N of proxy.search with TEXT.
 *   se:?NAME=s&...     page "Поиск": a search field (form action "search:///si") and the engine
 *                      names, each a link "setsrh:///I" (I = position in the list).
 *   sk:select?current=NAME   page of the skins ("classic", "ocean"), each a link "sk:select?set=NAME".
 *   sk:select?set=NAME       the same page, and the record M skin=NAME (the skin is chosen).
 *   o:C                the command page of opcode C (section 3).
 *
 * 1.3 Post data
 *   The query string that PageWindow.buildQueryString made, as ASCII bytes (urlEncode escapes every
 *   other char). File upload: after the marker "uz:lad:" that buildQueryString put behind the file
 *   field's "name=value", the client writes a 4-byte big-endian length N and the N bytes of the file
 *   (BrowserController.openStream), then the rest of the query.
 *   The proxy sends it as multipart/form-data: the field whose pair stands before the marker becomes
 *   a file part (file name = last part of its value after '/').
 *
 * 2. RESPONSE (HTTP 200, application/octet-stream; HTTP 400 text when u is missing)
 *
 * 2.1 Stream: u8 version = 22 (new CommandReader(in, true)), the header (readHeader), then records
 *   (readRecord) up to 'Q'. Header fields as CommandReader names them:
 *     count        number of control records = length of Page.controls
 *     styleCount   number of 'S' records = length of Page.styles
 *     linkCount    number of links: link records plus control records other than 'h'
 *     foldCount    number of folds = length of Page.foldLines
 *     flags        page flags:  0x001 isOverlay   0x002 linksOnly   0x004 sourceMode
 *                  0x008 systemFonts  0x010 transparent  0x020 deferredScroll  0x040 skipsHistory
 *                  0x080 forceScroll  0x100 local (isLocal(): built by the proxy, not a web page)
 *     limit        0
 *     imageCount   number of images ('I' records)
 *     code         pageType: 2 = transient (not kept in the link history), else 0
 *     anchorCount  number of 'N' records
 *     extraByte    1 (revision of this format)
 *     offsetValue  65535 (sectionLine: none)
 *     index        HTTP status of the document (200, 404, ...); 0 = the site could not be reached
 *     name         the document's address: after redirects, a GET form with its query, a POST
 *                  "post:" + address unless redirected; for
 *                  "o:", "se:" and "sk:" pages exactly u (getOpCode works on it). Page.url(),
 *                  getAddress and Page.referer are this address.
 *     The unnamed fields are 0.
 *   Flags sent: web pages 0x008. "o:" pages 0x108; the menu pages o:B, o:C, o:D, o:F and o:ƻ
 *   (opcodes 66, 67, 68, 70, 443) 0x10F with pageType 2. "se:" and "sk:" pages 0x108, pageType 2.
 *
 * 2.2 Record order
 *   - '2' only when z=1: int = length of the uncompressed rest; all that follows it is raw deflate
 *     (java.util.zip.Deflater with nowrap and finish(): one final block for a page of ordinary size,
 *     more blocks for a large one).
 *   - 'M' records, always: text = name, name = value. "key" -> PageWindow.setSessionKey (a new key
 *     when the request had none), "locale" -> setLocale (lc, else "ru"), "skin" -> setSkin (the
 *     chosen or the given skin, else "classic").
 *   - 'A' title (text), when the document has one.
 *   - 'S' styles, 4 bytes each (record.buffer, the reader's shared scratch: parse at once). The n-th
 *     'S' (from 0) is style n = PageWindow.parseHeader(bytes): byte 0 bits 0x01 italic, 0x02 bold,
 *     0x40 monospace; bytes 1-2 the colour in 16 bits, red in the low bits (rgb888ToRgb565);
 *     byte 3 is 0.
 *   - content records (2.3), the first of them an 'X' ('F' may come earlier);
 *   - 'Q'.
 *
 * 2.3 Content records (records in document order; what Page appends, in the tag format that
 *     PageWindow.paintLine reads)
 *   'X'  a new line starts. code = alignment (0 left, 1 centre, 2 right), version = 0,
 *        offsetValue = indent in px. Alignment and indent hold for the lines Page wraps from it.
 *   'Y'  mode = style index for the following 'T'. The style stays in force across lines; Page
 *        writes 'Y' + index as the first tag of every line it starts (paintLine resets the style).
 *   'T'  text: record.charBuffer[0..index). One word with its trailing space (now and then a
 *        leading space, or a lone space), at most 512 chars. Tag: 'T', u8 255 (or the measured width when below 255),
 *        u16 byte length, the UTF-8 bytes (PageWindow.encodeUtf8).
 *   'L'  link, target in charBuffer[0..index). 'Z' image link, "caption\0address". 'm' SMS link
 *        "number\0link text\0message" (from sms:NUMBER?body=MESSAGE). '^' external (tel:...).
 *        Tag: kind, u16 length, UTF-8 target. The link covers everything up to its 'E'; links do
 *        not nest. Targets are absolute addresses, "#name" (same page), "0/togglefold:N",
 *        "0/op:fileselect", or client addresses written so in the HTML.
 *   'E'  end of the open link. Tag 'E'.
 *   'C'  the next control record has a script (hasScript: it submits its form on change).
 *   Controls, each a link entry except 'h'. Tag: kind + s16 control index, the index being the
 *   number of control records before it ('o' records do not count).
 *     'x' text field, 'p' password: key = name, value = value.
 *     'h' hidden: key, value (tag 'h' + s16; it takes no room).
 *     'u' submit: key = name ("" when none), value = caption.
 *     'c' checkbox, 'r' radio: key = name, value = value, record.inSection = checked.
 *     's' select: key = name, inSection = multiple, delta = option count; exactly delta 'o' records
 *         follow: key = caption, value = value submitted, inSection = selected
 *         (BrowserItem.addPair(key, value, selected)). A single select always has one selected.
 *     'i' image submit: key = name, value = alt text; its image follows ('I' and '3'); Page writes
 *         'i' + index and then the image tag.
 *     A file field is the link "0/op:fileselect" (caption "[Файл]") followed by an 'x' field with
 *     the field's name and an empty value: the file manager's "upload this" fills the next field.
 *     Textareas come as 'x'; reset buttons are left out.
 *   'F'  form: label = method ("get"/"post"), count = formId (1, 2, ...), description = action
 *        (null = none: the submit goes to the page itself; PageWindow then uses Page.referer). The controls after it, up to the next
 *        'F', belong to it: BrowserItem.formId and BrowserItem.url (the action). After a form ends comes
 *        'F' with formId 0 and no action; controls before any 'F' have formId 0 and no action.
 *        A POST form's action is already "post:" + address.
 *   'I'  image: code = width, version = height (px), offsetValue = track (0, 1, ... in page order),
 *        charBuffer[0..index) = the image's address. A '3' record always follows: the PNG is the
 *        next reader.blockLength bytes of reader.input, read by Page (readFully) before the next
 *        readRecord. Page keeps PageWindow.createImageFromBytes(...) for getImage(track) and writes
 *        'K' u16 width, u16 height, s16 track, u8 align 0 (or the 'I' tag with the data in it).
 *   'R'  horizontal rule, shortValue = colour; alone on its line. Tag 'R' + u16.
 *   'N'  anchor: anchorLine(name) = the line that holds the next item (it follows that line's 'X').
 *   'k'  fold marks, name = fold number N in decimal. marker 'b': fold N begins; every line started
 *        after it (by 'X' or by wrapping) up to the 'k' with marker 'e' belongs to fold N, and
 *        foldLines[N] = the first of them. Folds do not nest, start unfolded, and are never empty.
 *        The heading in front of fold N (h1-h6 with content after it, up to the next heading) is
 *        the link "0/togglefold:N"; setLineVisible(foldLines[N], v) shows or hides the whole fold.
 *   Other tags ('D', 'J', 'O', '@', ...) are not sent.
 *
 * 2.4 Layout (Page wraps; the proxy sends no widths or heights)
 *   W = the window's textAreaWidth - paddingLeft - paddingRight. Item widths: 'T' measured with its
 *   style's font (BrowserScreen.measureChars, systemFonts); a control BrowserItem.getWidth(false); an
 *   image its width; link tags, 'E', 'Y', 'h', 'N', 'k', 'F' nothing. Before an item of width w goes
 *   on a line that already has items: if line width + w > W - indent, a new line starts (same
 *   alignment and indent) and gets the current 'Y'. A link tag waits and goes in just before its
 *   first item, after that item's wrap decision. An item wider than the line stays alone on its line.
 *   Line height = the largest of its items (text: lineHeight(font, systemFonts); control: getHeight();
 *   image: its height); a line without items has the height of the current style's font.
 *   lineIndents = indent, plus (W - indent - line width) / 2 for alignment 1, or
 *   W - indent - line width for 2. contentWidth = largest indent + line width.
 *
 * 3. COMMAND PAGES ("o:C")
 *   The page is the html parameter, rendered like a web page without a base address (relative
 *   addresses stay as written, a form without action has none). The client sends it; the proxy
 *   knows only these defaults for a missing html: o:a (97, the start page) is a form with the
 *   address field (action "goto:///") and a form with the search field "q" and a submit (action
 *   "search:///si"); o:h (104) shows v and the link "Открыть" to it; o:i (105) is a form (action
 *   "sms:") with fields "to" (= ta) and "text" (= te) and a submit, for the client to send; o:ō
 *   (333, downloads) shows v, a form (action "save:") with the checkbox "batch" and a submit, and the
 *   links "template:", "o:l" (the file manager) and "o:È" (opcode 200, bookmarks to a file); any
 *   other opcode gives an empty page. Without a title in the html, the title is the address.
 *
 * 4. THE HTML SUBSET
 *   title, base; text with entities; br, p, div, center, blockquote, pre, h1-h6, hr, ul/ol/li,
 *   table rows (one line per tr); b/strong, i/em, code/tt; a href (a name and any id = anchor);
 *   img (PNG; other formats the JDK reads are turned into PNG; alt text when none can be had);
 *   form with input text/password/checkbox/radio/submit/image/hidden/file, select (multiple),
 *   textarea, button; onchange/onclick on a control = 'C'. Scripts and styles are dropped.
 *   Charset: from the Content-Type, else a meta charset, else UTF-8 (windows-1251 when the bytes
 *   are not UTF-8).
 * ======================================================================================================
 * </pre>
 */
public final class ProxyServer {
	static final int VERSION = 22;
	static final int FLAG_OVERLAY = 0x001, FLAG_LINKS_ONLY = 0x002, FLAG_SOURCE = 0x004,
			FLAG_SYSTEM_FONTS = 0x008, FLAG_LOCAL = 0x100;
	static final String[] SKINS = {"classic", "ocean"};
	/** Text, link and heading colour of each skin. */
	static final int[][] SKIN_COLORS = {{0x000000, 0x0000CC, 0x000000}, {0x102040, 0x0066AA, 0x004080}};
	static final byte[] UPLOAD_MARK = {'u', 'z', ':', 'l', 'a', 'd', ':'};

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("proxy.port", "8099"));
		CookieHandler.setDefault(new CookieManager());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ProxyServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("Proxy stand-in on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			if (params.get("u") == null) {
				reply(exchange, 400, "text/plain", "parameter u missing".getBytes("UTF-8"));
				return;
			}
			byte[] post = "POST".equals(exchange.getRequestMethod()) ? body : null;
			Doc doc = build(params, post);
			reply(exchange, 200, "application/octet-stream", doc.toBytes("1".equals(params.get("z"))));
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Builds the page for one request. */
	static Doc build(Map<String, String> params, byte[] post) throws IOException {
		String url = params.get("u");
		Doc doc = new Doc(params);
		doc.address = url;
		int width = params.get("w") != null ? Integer.parseInt(params.get("w")) : 0;
		if (url.startsWith("o:") && url.length() > 2) {
			int op = url.charAt(2);
			String html = params.get("html");
			if (html == null)
				html = commandPage(op, params);
			doc.flags |= FLAG_LOCAL;
			if (op == 66 || op == 67 || op == 68 || op == 70 || op == 443) {
				doc.flags |= FLAG_OVERLAY | FLAG_LINKS_ONLY | FLAG_SOURCE;
				doc.pageType = 2;
			}
			new Html(doc, null, width, params).render(html);
			if (doc.title == null)
				doc.title = url;
			return doc;
		}
		if (url.startsWith("se:") || url.startsWith("sk:")) {
			doc.flags |= FLAG_LOCAL;
			doc.pageType = 2;
			new Html(doc, null, width, params).render(url.startsWith("se:") ? enginesPage(url, params)
					: skinsPage(doc, url));
			return doc;
		}
		if (url.startsWith("search:///")) {
			String[] engines = System.getProperty("proxy.search", "").trim().split("\\s+");
			String digits = url.substring(10).replaceAll("\\D", "");
			int n = digits.length() > 0 ? Integer.parseInt(digits) : 0;
			if (engines[0].length() == 0)
				return error(doc, 0, "Поиск не настроен (proxy.search).");
			String query = parseQuery(post == null ? "" : new String(post, "ISO-8859-1")).get("q");
			url = engines[n < engines.length ? n : 0].replace("%s",
					URLEncoder.encode(query == null ? "" : query, "UTF-8"));
			post = null;
		} else if (url.startsWith("javascript:")) {
			if (params.get("r") == null)
				return error(doc, 0, "Нет страницы для отправки.");
			url = params.get("r");
		}
		Resource res;
		try {
			res = fetch(url, post, params);
		} catch (IOException e) {
			return error(doc, 0, url + ": " + e);
		}
		doc.status = res.status;
		// A POST that was not redirected keeps "post:", so that a reload posts it again.
		doc.address = (url.startsWith("post:") && res.url.equals(url.substring(5)) ? "post:" : "") + res.url;
		String type = res.type == null ? "" : res.type.toLowerCase(Locale.ROOT);
		Html html = new Html(doc, res.url, width, params);
		if (type.startsWith("image/")) {
			doc.title = res.url.substring(res.url.lastIndexOf('/') + 1);
			html.image(res.data, res.url, "");
			html.finish();
		} else if (type.contains("html") || type.length() == 0) {
			html.render(decode(res.data, type, true));
		} else if (type.startsWith("text/")) {
			html.plainText(decode(res.data, type, false));
		} else {
			return error(doc, res.status, "Тип " + type + " не показывается.");
		}
		return doc;
	}

	static Doc error(Doc doc, int status, String message) throws IOException {
		doc.status = status;
		new Html(doc, null, 0, null).render("<title>Ошибка</title>" + escape(message));
		return doc;
	}

	static String commandPage(int op, Map<String, String> params) {
		if (op == 104) {
			String value = params.get("v") == null ? "" : params.get("v");
			return "<title>Ссылка</title>" + escape(value) + "<br><a href=\"" + escape(value)
					+ "\">Открыть</a>";
		}
		if (op == 97)
			return "<title>Начало</title><form action=\"goto:///\">Адрес:<br><input name=\"url\"></form>"
					+ "<form action=\"search:///" + escape(params.get("si") == null ? "0" : params.get("si"))
					+ "\">Поиск:<br><input name=\"q\"> <input type=\"submit\" value=\"Найти\"></form>";
		if (op == 333)
			return "<title>Загрузки</title>" + escape(params.get("v")) + "<form action=\"save:\">"
					+ "<input type=\"checkbox\" name=\"batch\" value=\"1\">Все шаблоны<br>"
					+ "<input type=\"submit\" value=\"Загрузить\"></form><a href=\"template:\">В шаблоны</a><br>"
					+ "<a href=\"o:l\">Папка</a><br><a href=\"o:\u00c8\">Закладки в файл</a>";
		if (op == 105)
			return "<title>SMS</title><form action=\"sms:\">" + escape(params.get("tn")) + "<br>"
					+ "<input name=\"to\" value=\"" + escape(params.get("ta")) + "\"><br>"
					+ "<input name=\"text\" value=\"" + escape(params.get("te")) + "\"><br>"
					+ "<input type=\"submit\" value=\"Отправить\"></form>";
		return "";
	}

	static String enginesPage(String url, Map<String, String> params) {
		String si = params.get("si") == null ? "0" : params.get("si");
		StringBuilder html = new StringBuilder("<title>Поиск</title><form action=\"search:///")
				.append(escape(si)).append("\"><input name=\"q\"> <input type=\"submit\" value=\"Найти\"></form>");
		int i = 0;
		for (String name : parseQuery(url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1)).keySet()) {
			String item = "<a href=\"setsrh:///" + i + "\">" + escape(name) + "</a>";
			html.append(si.equals(String.valueOf(i++)) ? "<b>" + item + "</b>" : item).append("<br>");
		}
		return html.toString();
	}

	static String skinsPage(Doc doc, String url) {
		Map<String, String> query = parseQuery(url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1));
		String current = query.get("set") != null ? query.get("set") : query.get("current");
		if (query.get("set") != null)
			doc.setSkin(query.get("set"));
		StringBuilder html = new StringBuilder("<title>Оформление</title>");
		for (String skin : SKINS) {
			String item = "<a href=\"sk:select?set=" + skin + "\">" + skin + "</a>";
			html.append(skin.equals(current) ? "<b>" + item + "</b>" : item).append("<br>");
		}
		return html.toString();
	}

	// ---------------------------------------------------------------------------------- fetching

	static final class Resource {
		String url, type;
		int status = 200;
		byte[] data;
	}

	static Resource fetch(String url, byte[] post, Map<String, String> params) throws IOException {
		if (url.startsWith("file:"))
			return readFile(url);
		boolean postMethod = url.startsWith("post:");
		if (postMethod)
			url = url.substring(5);
		int mark = post == null ? -1 : indexOf(post, UPLOAD_MARK);
		if (post != null && !postMethod && mark < 0) {
			int cut = url.indexOf('#') >= 0 ? url.indexOf('#') : url.length();
			url = url.substring(0, cut);
			if (url.indexOf('?') >= 0)
				url = url.substring(0, url.indexOf('?'));
			String query = cleanQuery(new String(post, "ISO-8859-1"));
			url += query.length() > 0 ? "?" + query : "";
			post = null;
		}
		URLConnection connection = new URL(url.replace(" ", "%20")).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("User-Agent", "ProxyStandIn/1.0");
		String referer = params == null ? null : params.get("r");
		if (referer != null && referer.startsWith("http"))
			connection.setRequestProperty("Referer", referer);
		if (params != null && "1".equals(params.get("f"))) {
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
		}
		if (params != null && params.get("lc") != null)
			connection.setRequestProperty("Accept-Language", params.get("lc"));
		if (post != null) {
			byte[] body;
			if (mark >= 0) {
				String boundary = "----proxy" + Long.toHexString(System.nanoTime());
				body = multipart(post, mark, boundary);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else {
				body = cleanQuery(new String(post, "ISO-8859-1")).getBytes("ISO-8859-1");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		Resource res = new Resource();
		InputStream in;
		if (connection instanceof HttpURLConnection) {
			res.status = ((HttpURLConnection) connection).getResponseCode();
			in = res.status >= 400 ? ((HttpURLConnection) connection).getErrorStream()
					: connection.getInputStream();
		} else
			in = connection.getInputStream();
		res.data = in == null ? new byte[0] : readAll(in);
		res.url = connection.getURL().toString();
		res.type = connection.getContentType();
		if (res.type == null || res.type.equals("content/unknown"))
			res.type = URLConnection.guessContentTypeFromName(res.url.replaceAll("[?#].*", ""));
		return res;
	}

	static Resource readFile(String url) throws IOException {
		String root = System.getProperty("proxy.files");
		if (root == null)
			throw new IOException("file:// needs the setting proxy.files");
		String path = URLDecoder.decode(url.replaceFirst("^file:/*", "").replace("+", "%2B"), "UTF-8");
		File file = new File(root, path);
		if (!file.exists())
			file = new File(root, path.replaceFirst(":", ""));
		Resource res = new Resource();
		res.url = url;
		res.data = Files.readAllBytes(file.toPath());
		String name = path.toLowerCase(Locale.ROOT);
		res.type = name.endsWith(".htm") || name.endsWith(".html") ? "text/html"
				: name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif") ? "image/png"
				: "text/plain";
		return res;
	}

	/** Query string without empty pairs and pairs without a name. */
	static String cleanQuery(String query) {
		StringBuilder out = new StringBuilder();
		for (String pair : query.split("&"))
			if (pair.length() > 0 && !pair.startsWith("="))
				out.append(out.length() > 0 ? "&" : "").append(pair);
		return out.toString();
	}

	/** multipart/form-data body from post data with an upload (section 1.3). */
	static byte[] multipart(byte[] post, int mark, String boundary) throws IOException {
		String head = new String(post, 0, mark, "ISO-8859-1");
		int at = mark + UPLOAD_MARK.length;
		int length = ByteBuffer.wrap(post, at, 4).getInt();
		String tail = new String(post, at + 4 + length, post.length - at - 4 - length, "ISO-8859-1");
		List<String[]> pairs = new ArrayList<String[]>();
		String[] heads = head.split("&");
		String[] all = (head + "&" + tail).split("&");
		for (int i = 0; i < all.length; i++)
			if (all[i].length() > 0 && !all[i].startsWith("=")) {
				int eq = all[i].indexOf('=');
				pairs.add(new String[] {all[i].substring(0, eq < 0 ? all[i].length() : eq),
						eq < 0 ? "" : all[i].substring(eq + 1), i == heads.length - 1 ? "" : null});
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] pair : pairs) {
			String name = URLDecoder.decode(pair[0], "UTF-8"), value = URLDecoder.decode(pair[1], "UTF-8");
			String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
			if (pair[2] != null)
				part += "; filename=\"" + value.substring(value.lastIndexOf('/') + 1)
						+ "\"\r\nContent-Type: application/octet-stream";
			out.write((part + "\r\n\r\n").getBytes("UTF-8"));
			if (pair[2] != null)
				out.write(post, at + 4, length);
			else
				out.write(value.getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/** Text of a document: charset from the type, a meta tag (HTML), else UTF-8 or windows-1251. */
	static String decode(byte[] data, String type, boolean html) {
		Matcher m = Pattern.compile("charset=[\"']?([\\w.:-]+)").matcher(type);
		String charset = m.find() ? m.group(1) : null;
		if (charset == null && html) {
			m.reset(new String(data, 0, Math.min(data.length, 2048), Charset.forName("ISO-8859-1")));
			charset = m.find() ? m.group(1) : null;
		}
		try {
			if (charset != null)
				return new String(data, charset);
			CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT);
			return utf8.decode(ByteBuffer.wrap(data)).toString();
		} catch (Exception e) {
			return new String(data, Charset.forName("windows-1251"));
		}
	}

	/** PNG bytes, width and height of an image, scaled down to maxWidth; null if unreadable. */
	static Object[] toPng(byte[] data, int maxWidth) {
		try {
			boolean png = data.length > 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
			if (png) {
				int width = ByteBuffer.wrap(data, 16, 8).getInt(), height = ByteBuffer.wrap(data, 20, 4).getInt();
				if (maxWidth <= 0 || width <= maxWidth)
					return new Object[] {data, width, height};
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null)
				return null;
			int width = image.getWidth(), height = image.getHeight();
			if (maxWidth > 0 && width > maxWidth) {
				height = Math.max(1, height * maxWidth / width);
				width = maxWidth;
				BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, width, height, null);
				g.dispose();
				image = scaled;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return new Object[] {out.toByteArray(), width, height};
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------- helpers

	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null)
			return map;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Length-prefixed modified UTF-8 (as DataOutputStream.writeUTF), cut to at most max bytes. */
	static void writeString(DataOutputStream out, String s, int max) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int n = c >= 1 && c <= 0x7F ? 1 : c > 0x7FF ? 3 : 2;
			if (bytes.size() + n > max)
				break;
			if (n == 1)
				bytes.write(c);
			else if (n == 2) {
				bytes.write(0xC0 | c >> 6 & 0x1F);
				bytes.write(0x80 | c & 0x3F);
			} else {
				bytes.write(0xE0 | c >> 12 & 0x0F);
				bytes.write(0x80 | c >> 6 & 0x3F);
				bytes.write(0x80 | c & 0x3F);
			}
		}
		out.writeShort(bytes.size());
		bytes.writeTo(out);
	}

	static int rgb565(int rgb) {
		return (rgb >> 16 & 0xF8) >> 3 | (rgb >> 8 & 0xFC) << 3 | (rgb & 0xF8) << 8;
	}

	// ---------------------------------------------------------------------------------- output

	/** One response: the records of section 2, collected in memory, with the line state. */
	static final class Doc {
		final ByteArrayOutputStream content = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(content);
		final List<Integer> styles = new ArrayList<Integer>();
		final Map<String, String> meta = new LinkedHashMap<String, String>();
		final List<String> anchorsWaiting = new ArrayList<String>();
		String title, address;
		int flags = FLAG_SYSTEM_FONTS, pageType, status = 200;
		int controls, links, images, folds, anchors;
		int[] colors = SKIN_COLORS[0];
		/** Line state: a line was started, the current line has items, lines to start before the next item. */
		boolean started, lineItems, foldOpen;
		int pending, align, indent, style = -1;

		Doc(Map<String, String> params) {
			String key = params.get("k");
			meta.put("key", key != null && key.length() > 0 ? key
					: Long.toHexString(new Random().nextLong() & Long.MAX_VALUE));
			meta.put("locale", params.get("lc") != null ? params.get("lc") : "ru");
			setSkin(params.get("sk") != null ? params.get("sk") : SKINS[0]);
		}

		void setSkin(String skin) {
			meta.put("skin", skin);
			for (int i = 0; i < SKINS.length; i++)
				if (SKINS[i].equals(skin))
					colors = SKIN_COLORS[i];
		}

		int style(int bits, int color) {
			int key = bits << 24 | color;
			if (!styles.contains(key))
				styles.add(key);
			return styles.indexOf(key);
		}

		/** Ends the current line so that the next item starts lines more down (1: next line). */
		void endLine(int lines) {
			if (started) {
				lineItems = false;
				pending = Math.max(pending, lines);
			}
		}

		void lineBreak() {
			if (lineItems) {
				lineItems = false;
				pending = 1;
			} else if (started)
				pending++;
		}

		/** Writes the lines waiting for the next item, then the anchors on its line. */
		void place() throws IOException {
			if (!started)
				pending = 1;
			started = true;
			for (; pending > 0; pending--) {
				out.writeByte('X');
				out.writeByte(align);
				out.writeByte(0);
				out.writeShort(indent);
			}
			for (String name : anchorsWaiting) {
				out.writeByte('N');
				writeString(out, name, 65535);
			}
			anchorsWaiting.clear();
		}

		void item() throws IOException {
			place();
			lineItems = true;
		}

		void text(String s, int st) throws IOException {
			item();
			if (st != style) {
				out.writeByte('Y');
				out.writeByte(st);
				style = st;
			}
			out.writeByte('T');
			writeString(out, s, 1536);
		}

		void link(char kind, String target) throws IOException {
			place();
			out.writeByte(kind);
			writeString(out, target, 1536);
			links++;
		}

		void linkEnd() throws IOException {
			out.writeByte('E');
		}

		void anchor(String name) {
			anchorsWaiting.add(name);
			anchors++;
		}

		void form(String method, int id, String action) throws IOException {
			out.writeByte('F');
			writeString(out, method, 65535);
			out.writeByte(id);
			writeString(out, action == null ? "" : action, 65535);
		}

		/** A control record: 'x' 'p' 'h' 'u' 'i' (flag unused), 'c' 'r' (flag = checked). */
		void control(char kind, boolean script, String key, String value, boolean flag) throws IOException {
			if (kind == 'h') {
				if (!started) {
					place();
					lineItems = false;
				}
			} else {
				item();
				links++;
			}
			if (script)
				out.writeByte('C');
			out.writeByte(kind);
			writeString(out, key == null ? "" : key, 65535);
			writeString(out, value == null ? "" : value, 65535);
			if (kind == 'c' || kind == 'r')
				out.writeByte(flag ? 1 : 0);
			controls++;
		}

		/** A select: options are {caption, value, "1" when selected}. */
		void select(boolean script, String key, boolean multiple, List<String[]> options) throws IOException {
			item();
			links++;
			controls++;
			if (script)
				out.writeByte('C');
			out.writeByte('s');
			writeString(out, key == null ? "" : key, 65535);
			out.writeByte(multiple ? 1 : 0);
			out.writeShort(options.size());
			for (String[] option : options) {
				out.writeByte('o');
				writeString(out, option[0], 65535);
				writeString(out, option[1], 65535);
				out.writeByte(option[2] != null ? 1 : 0);
			}
		}

		void image(byte[] png, int width, int height, String src) throws IOException {
			item();
			out.writeByte('I');
			out.writeShort(width);
			out.writeShort(height);
			out.writeShort(images++);
			writeString(out, src, 1536);
			out.writeByte('3');
			out.writeInt(png.length);
			out.write(png);
		}

		void rule(int color) throws IOException {
			item();
			out.writeByte('R');
			out.writeShort(rgb565(color));
		}

		void fold(boolean begin) throws IOException {
			if (begin == foldOpen)
				return;
			foldOpen = begin;
			out.writeByte('k');
			out.writeByte(begin ? 'b' : 'e');
			writeString(out, String.valueOf(begin ? folds++ : folds - 1), 65535);
		}

		/** Closes the content: open fold, waiting anchors, at least one line, 'Q'. */
		void finish() throws IOException {
			fold(false);
			if (!started || !anchorsWaiting.isEmpty())
				place();
			out.writeByte('Q');
		}

		byte[] toBytes(boolean compress) throws IOException {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(all);
			head.writeByte(VERSION);
			head.writeInt(controls);
			head.writeShort(styles.size());
			head.writeShort(0);
			head.writeShort(links);
			head.writeShort(folds);
			head.writeShort(0);
			head.writeInt(0);
			head.writeShort(flags);
			head.writeShort(0);
			head.writeShort(images);
			head.writeShort(0);
			head.writeShort(pageType);
			head.writeShort(anchors);
			head.writeByte(1);
			head.writeShort(65535);
			head.writeShort(status);
			writeString(head, address, 65535);
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			DataOutputStream records = new DataOutputStream(rest);
			for (Map.Entry<String, String> entry : meta.entrySet()) {
				records.writeByte('M');
				writeString(records, entry.getKey(), 65535);
				writeString(records, entry.getValue(), 65535);
			}
			if (title != null && title.length() > 0) {
				records.writeByte('A');
				writeString(records, title, 65535);
			}
			for (int key : styles) {
				int color = rgb565(key & 0xFFFFFF);
				records.write(new byte[] {'S', (byte) (key >>> 24), (byte) (color >> 8), (byte) color, 0});
			}
			content.writeTo(records);
			if (!compress) {
				rest.writeTo(all);
				return all.toByteArray();
			}
			head.writeByte('2');
			head.writeInt(rest.size());
			java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION, true);
			deflater.setInput(rest.toByteArray());
			deflater.finish();
			byte[] buffer = new byte[8192];
			while (!deflater.finished())
				all.write(buffer, 0, deflater.deflate(buffer));
			deflater.end();
			return all.toByteArray();
		}
	}

	// ---------------------------------------------------------------------------------- HTML

	static final class Tag {
		String name;
		boolean end;
		Map<String, String> attrs = new LinkedHashMap<String, String>();

		String get(String key) {
			return attrs.get(key);
		}
	}

	static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
	static final Pattern TAG_NAME = Pattern.compile("^/?([a-zA-Z0-9]+)");
	static final Pattern ENTITY = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
			"nbsp", "\u00a0", "copy", "\u00a9", "laquo", "\u00ab", "raquo", "\u00bb", "mdash", "\u2014",
			"ndash", "\u2013", "hellip", "\u2026", "bull", "\u2022", "middot", "\u00b7", "reg", "\u00ae"};

	static String entities(String s) {
		if (s.indexOf('&') < 0)
			return s;
		Matcher m = ENTITY.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String e = m.group(1), r = null;
			try {
				if (e.startsWith("#x") || e.startsWith("#X"))
					r = String.valueOf((char) Integer.parseInt(e.substring(2), 16));
				else if (e.startsWith("#"))
					r = String.valueOf((char) Integer.parseInt(e.substring(1)));
			} catch (NumberFormatException x) {
				r = "?";
			}
			for (int i = 0; r == null && i < ENTITIES.length; i += 2)
				if (ENTITIES[i].equals(e))
					r = ENTITIES[i + 1];
			m.appendReplacement(out, Matcher.quoteReplacement(r != null ? r : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** Splits HTML into text (entities decoded) and tags; the content of title and textarea is one text. */
	static List<Object> tokenize(String s) {
		List<Object> tokens = new ArrayList<Object>();
		int i = 0, n = s.length(), textStart = 0;
		while (i < n) {
			if (s.charAt(i) != '<' || i + 1 >= n || !(Character.isLetter(s.charAt(i + 1))
					|| "/!?".indexOf(s.charAt(i + 1)) >= 0)) {
				i++;
				continue;
			}
			if (i > textStart)
				tokens.add(entities(s.substring(textStart, i)));
			if (s.startsWith("<!--", i)) {
				int e = s.indexOf("-->", i + 4);
				i = textStart = e < 0 ? n : e + 3;
				continue;
			}
			int e = i + 1;
			for (char quote = 0; e < n && (quote != 0 || s.charAt(e) != '>'); e++)
				if (quote == 0 && (s.charAt(e) == '"' || s.charAt(e) == '\''))
					quote = s.charAt(e);
				else if (s.charAt(e) == quote)
					quote = 0;
			String body = s.substring(i + 1, Math.min(e, n));
			i = textStart = Math.min(e + 1, n);
			if (body.startsWith("!") || body.startsWith("?"))
				continue;
			Tag tag = new Tag();
			tag.end = body.startsWith("/");
			Matcher m = TAG_NAME.matcher(body);
			if (!m.find())
				continue;
			tag.name = m.group(1).toLowerCase(Locale.ROOT);
			Matcher a = ATTR.matcher(body.substring(m.end()));
			while (a.find()) {
				String v = a.group(2) == null ? "" : a.group(2);
				if (v.length() > 1 && (v.charAt(0) == '"' || v.charAt(0) == '\''))
					v = v.substring(1, v.length() - 1);
				tag.attrs.put(a.group(1).toLowerCase(Locale.ROOT), entities(v));
			}
			tokens.add(tag);
			String name = tag.name;
			if (!tag.end && (name.equals("script") || name.equals("style") || name.equals("title")
					|| name.equals("textarea"))) {
				int close = s.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
				close = close < 0 ? n : close;
				if (name.equals("title") || name.equals("textarea"))
					tokens.add(entities(s.substring(i, close)));
				int gt = s.indexOf('>', close);
				i = textStart = gt < 0 ? n : gt + 1;
				Tag closing = new Tag();
				closing.name = name;
				closing.end = true;
				tokens.add(closing);
			}
		}
		if (textStart < n)
			tokens.add(entities(s.substring(textStart)));
		return tokens;
	}

	/** Turns HTML (or plain text) into content records of one Doc. */
	static final class Html {
		final Doc doc;
		String base;
		final int width;
		final Map<String, String> params;
		List<Object> tokens;
		int bold, italic, mono, pre, heading, quote, forms;
		boolean inLink, foldLink;
		/** The word not yet written, its style, and a space waiting for the next word. */
		String word;
		int wordStyle;
		boolean space;
		final List<String> blocks = new ArrayList<String>();
		final List<Integer> aligns = new ArrayList<Integer>();
		final List<int[]> lists = new ArrayList<int[]>();

		Html(Doc doc, String base, int width, Map<String, String> params) {
			this.doc = doc;
			this.base = base;
			this.width = width;
			this.params = params;
		}

		void render(String html) throws IOException {
			tokens = tokenize(html);
			for (int i = 0; i < tokens.size(); i++) {
				Object token = tokens.get(i);
				if (token instanceof String)
					text((String) token);
				else
					i = tag((Tag) token, i);
			}
			finish();
		}

		void plainText(String s) throws IOException {
			pre++;
			text(s);
			finish();
		}

		void finish() throws IOException {
			flush();
			if (inLink)
				doc.linkEnd();
			doc.finish();
		}

		int currentStyle() {
			int bits = (italic > 0 ? 1 : 0) | (bold > 0 ? 2 : 0) | (mono > 0 ? 0x40 : 0);
			return doc.style(bits, heading > 0 ? doc.colors[2] : inLink ? doc.colors[1] : doc.colors[0]);
		}

		void text(String s) throws IOException {
			if (pre > 0) {
				String[] lines = s.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").split("\n", -1);
				for (int l = 0; l < lines.length; l++) {
					if (l > 0) {
						flush();
						doc.lineBreak();
					}
					Matcher m = Pattern.compile(" *[^ ]+ *| +").matcher(lines[l]);
					while (m.find()) {
						flush();
						word = m.group();
						wordStyle = currentStyle();
					}
				}
				return;
			}
			int i = 0, n = s.length();
			while (i < n) {
				if (Character.isWhitespace(s.charAt(i))) {
					while (i < n && Character.isWhitespace(s.charAt(i)))
						i++;
					if (word != null) {
						if (!word.endsWith(" "))
							word += " ";
					} else if (doc.lineItems)
						space = true;
					continue;
				}
				int start = i;
				while (i < n && !Character.isWhitespace(s.charAt(i)))
					i++;
				flush();
				word = (space ? " " : "") + s.substring(start, i);
				wordStyle = currentStyle();
				space = false;
			}
		}

		/** Writes the waiting word, in pieces of at most 512 chars. */
		void flush() throws IOException {
			for (; word != null && word.length() > 0; word = word.substring(Math.min(512, word.length())))
				doc.text(word.substring(0, Math.min(512, word.length())), wordStyle);
			word = null;
		}

		void block(int lines) throws IOException {
			flush();
			space = false;
			doc.endLine(lines);
		}

		String resolve(String href) {
			href = href.trim();
			if (href.startsWith("#") || href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || href.matches("^\\d+/.*")
					|| base == null)
				return href;
			try {
				if (href.startsWith("?"))
					return base.replaceAll("[?#].*$", "") + href;
				String url = new URL(new URL(base), href).toString();
				return url.startsWith("file:/") && !url.startsWith("file:///") ? "file:///" + url.substring(6) : url;
			} catch (IOException e) {
				return href;
			}
		}

		void pushBlock(String name, String alignAttr) {
			int align = aligns.isEmpty() ? 0 : aligns.get(aligns.size() - 1);
			if (alignAttr != null)
				align = alignAttr.equalsIgnoreCase("center") ? 1 : alignAttr.equalsIgnoreCase("right") ? 2 : 0;
			blocks.add(name);
			aligns.add(name.equals("center") ? 1 : align);
			doc.align = aligns.get(aligns.size() - 1);
		}

		void popBlock(String name) {
			int at = blocks.lastIndexOf(name);
			while (at >= 0 && blocks.size() > at) {
				blocks.remove(blocks.size() - 1);
				aligns.remove(aligns.size() - 1);
			}
			doc.align = aligns.isEmpty() ? 0 : aligns.get(aligns.size() - 1);
		}

		void setIndent() {
			doc.indent = 12 * (lists.size() + quote);
		}

		/** Index of the end tag of tokens[from] (or of the next start tag of its name), or tokens.size(). */
		int closing(int from, String name) {
			for (int i = from + 1; i < tokens.size(); i++)
				if (tokens.get(i) instanceof Tag && ((Tag) tokens.get(i)).name.equals(name))
					return i;
			return tokens.size();
		}

		/** Handles a tag and returns the index of the last token it consumed. */
		int tag(Tag t, int i) throws IOException {
			String name = t.name;
			if (t.get("id") != null && !t.end)
				doc.anchor(t.get("id"));
			if (name.equals("b") || name.equals("strong") || name.equals("th"))
				bold = Math.max(0, bold + (t.end ? -1 : 1));
			else if (name.equals("i") || name.equals("em") || name.equals("cite"))
				italic = Math.max(0, italic + (t.end ? -1 : 1));
			else if (name.equals("code") || name.equals("tt") || name.equals("kbd"))
				mono = Math.max(0, mono + (t.end ? -1 : 1));
			if (name.equals("title") && !t.end && i + 1 < tokens.size() && tokens.get(i + 1) instanceof String) {
				doc.title = ((String) tokens.get(i + 1)).trim().replaceAll("\\s+", " ");
				return i + 1;
			} else if (name.equals("base") && t.get("href") != null) {
				base = resolve(t.get("href"));
			} else if (name.equals("br")) {
				flush();
				space = false;
				doc.lineBreak();
			} else if (name.matches("h[1-6]")) {
				heading(t, i);
			} else if (name.equals("p") || name.equals("div") || name.equals("center")) {
				block(name.equals("p") ? 2 : 1);
				if (t.end)
					popBlock(name);
				else {
					if (name.equals("p") && blocks.size() > 0 && blocks.get(blocks.size() - 1).equals("p"))
						popBlock("p");
					pushBlock(name, t.get("align"));
				}
			} else if (name.equals("pre")) {
				block(2);
				if (!t.end && i + 1 < tokens.size() && tokens.get(i + 1) instanceof String)
					tokens.set(i + 1, ((String) tokens.get(i + 1)).replaceFirst("^\\r?\\n", ""));
				pre = Math.max(0, pre + (t.end ? -1 : 1));
				mono = Math.max(0, mono + (t.end ? -1 : 1));
			} else if (name.equals("blockquote")) {
				block(1);
				quote = Math.max(0, quote + (t.end ? -1 : 1));
				setIndent();
			} else if (name.equals("ul") || name.equals("ol")) {
				block(1);
				if (t.end && !lists.isEmpty())
					lists.remove(lists.size() - 1);
				else if (!t.end)
					lists.add(new int[] {name.equals("ol") ? 1 : 0});
				setIndent();
			} else if (name.equals("li") && !t.end) {
				block(1);
				int[] list = lists.isEmpty() ? new int[] {0} : lists.get(lists.size() - 1);
				word = list[0] > 0 ? list[0]++ + ". " : "\u2022 ";
				wordStyle = currentStyle();
			} else if (name.equals("hr")) {
				block(1);
				doc.rule(0x808080);
				doc.endLine(1);
			} else if (name.equals("tr") || name.equals("table") || name.equals("dt") || name.equals("dd")
					|| name.equals("dl") || name.equals("li")) {
				block(1);
			} else if ((name.equals("td") || name.equals("th")) && !t.end) {
				if (word != null && !word.endsWith(" "))
					word += " ";
				else if (word == null && doc.lineItems)
					space = true;
			} else if (name.equals("a")) {
				return link(t, i);
			} else if (name.equals("img") && !t.end) {
				flush();
				byte[] data = null;
				String src = t.get("src") == null ? null : resolve(t.get("src"));
				try {
					data = src == null || base == null ? null : fetch(src, null, params).data;
				} catch (IOException e) {
				}
				image(data, src, t.get("alt"));
			} else if (name.equals("form")) {
				block(1);
				if (t.end)
					doc.form("", 0, null);
				else {
					boolean post = "post".equalsIgnoreCase(t.get("method"));
					String action = t.get("action") != null && t.get("action").length() > 0
							? resolve(t.get("action")) : base;
					doc.form(post ? "post" : "get", forms = Math.min(255, forms + 1),
							action == null ? null : post ? "post:" + action : action);
				}
			} else if (!t.end && (name.equals("input") || name.equals("select") || name.equals("textarea")
					|| name.equals("button"))) {
				return control(t, i);
			} else if (name.equals("section") || name.equals("article")
					|| name.equals("header") || name.equals("footer") || name.equals("nav")) {
				block(1);
			}
			return i;
		}

		void heading(Tag t, int i) throws IOException {
			flush();
			if (!t.end) {
				doc.fold(false);
				block(2);
				pushBlock(t.name, t.get("align"));
				heading++;
				bold++;
				int end = closing(i, t.name);
				boolean hasLink = false, content = false;
				for (int j = i + 1; j < end; j++)
					hasLink |= tokens.get(j) instanceof Tag && ((Tag) tokens.get(j)).get("href") != null;
				for (int j = end + 1; j < tokens.size() && !content; j++) {
					Object token = tokens.get(j);
					if (token instanceof Tag && ((Tag) token).name.matches("h[1-6]"))
						break;
					content = token instanceof String ? ((String) token).trim().length() > 0
							: ((Tag) token).name.matches("img|input|select|textarea|hr|button");
				}
				foldLink = content && !hasLink && !inLink;
				if (foldLink) {
					doc.link('L', "0/togglefold:" + doc.folds);
					inLink = true;
				}
			} else if (heading > 0) {
				heading--;
				bold = Math.max(0, bold - 1);
				if (foldLink) {
					doc.linkEnd();
					inLink = foldLink = false;
					doc.fold(true);
				}
				block(1);
				popBlock(t.name);
			}
		}

		int link(Tag t, int i) throws IOException {
			flush();
			if (t.end) {
				if (inLink && !foldLink) {
					doc.linkEnd();
					inLink = false;
				}
				return i;
			}
			if (t.get("name") != null)
				doc.anchor(t.get("name"));
			String href = t.get("href");
			if (href == null || foldLink)
				return i;
			if (inLink)
				doc.linkEnd();
			if (space)
				doc.text(" ", currentStyle());
			space = false;
			int end = closing(i, "a");
			StringBuilder text = new StringBuilder();
			String alt = null;
			boolean images = false;
			for (int j = i + 1; j < end; j++)
				if (tokens.get(j) instanceof String)
					text.append((String) tokens.get(j));
				else if (((Tag) tokens.get(j)).name.equals("img")) {
					images = true;
					alt = alt != null ? alt : ((Tag) tokens.get(j)).get("alt");
				}
			String caption = text.toString().trim().replaceAll("\\s+", " ");
			if (caption.length() == 0 && !images) {
				inLink = false;
				return i;
			}
			String target = resolve(href);
			if (target.startsWith("sms:")) {
				String number = target.substring(4).replaceAll("\\?.*", "");
				String body = target.indexOf("body=") < 0 ? "" : target.substring(target.indexOf("body=") + 5);
				try {
					body = URLDecoder.decode(body, "UTF-8");
				} catch (Exception e) {
				}
				doc.link('m', number + "\0" + caption + "\0" + body);
			} else if (target.startsWith("tel:"))
				doc.link('^', target);
			else if (caption.length() == 0)
				doc.link('Z', (alt != null ? alt : t.get("title") != null ? t.get("title") : target) + "\0" + target);
			else
				doc.link('L', target);
			inLink = true;
			return i;
		}

		void image(byte[] data, String src, String alt) throws IOException {
			Object[] png = data == null ? null : toPng(data, width);
			if (png != null)
				doc.image((byte[]) png[0], (Integer) png[1], (Integer) png[2], src == null ? "" : src);
			else if (alt != null && alt.trim().length() > 0)
				text("[" + alt.trim() + "] ");
		}

		int control(Tag t, int i) throws IOException {
			flush();
			String name = t.name, type = t.get("type") == null ? "" : t.get("type").toLowerCase(Locale.ROOT);
			boolean script = t.get("onchange") != null || t.get("onclick") != null;
			String key = t.get("name"), value = t.get("value");
			if (name.equals("select")) {
				int end = closing(i, "select");
				List<String[]> options = new ArrayList<String[]>();
				boolean selected = false;
				for (int j = i + 1; j < end; j++) {
					if (!(tokens.get(j) instanceof Tag) || !((Tag) tokens.get(j)).name.equals("option")
							|| ((Tag) tokens.get(j)).end)
						continue;
					Tag option = (Tag) tokens.get(j);
					String caption = j + 1 < end && tokens.get(j + 1) instanceof String
							? ((String) tokens.get(j + 1)).trim().replaceAll("\\s+", " ") : "";
					options.add(new String[] {caption, option.get("value") != null ? option.get("value") : caption,
							option.get("selected") != null ? "1" : null});
					selected |= option.get("selected") != null;
				}
				boolean multiple = t.get("multiple") != null;
				if (!multiple && !selected && !options.isEmpty())
					options.get(0)[2] = "1";
				doc.select(script, key, multiple, options);
				return end;
			}
			if (name.equals("textarea")) {
				String text = i + 1 < tokens.size() && tokens.get(i + 1) instanceof String ? (String) tokens.get(i + 1) : "";
				doc.control('x', script, key, text, false);
				return closing(i, "textarea");
			}
			if (name.equals("button")) {
				int end = closing(i, "button");
				StringBuilder text = new StringBuilder();
				for (int j = i + 1; j < end; j++)
					if (tokens.get(j) instanceof String)
						text.append((String) tokens.get(j));
				String caption = text.toString().trim().replaceAll("\\s+", " ");
				if (!type.equals("reset"))
					doc.control('u', false, key, caption.length() > 0 ? caption : value, false);
				return end;
			}
			if (type.equals("password"))
				doc.control('p', script, key, value, false);
			else if (type.equals("checkbox") || type.equals("radio"))
				doc.control(type.charAt(0), script, key, value != null ? value : "on", t.get("checked") != null);
			else if (type.equals("submit") || type.equals("button"))
				doc.control('u', false, key, value != null ? value : "Отправить", false);
			else if (type.equals("hidden"))
				doc.control('h', false, key, value, false);
			else if (type.equals("image")) {
				Object[] png = null;
				String src = t.get("src") == null ? null : resolve(t.get("src"));
				try {
					png = src == null || base == null ? null : toPng(fetch(src, null, params).data, width);
				} catch (IOException e) {
				}
				String alt = t.get("alt") != null ? t.get("alt") : "Отправить";
				if (png == null)
					doc.control('u', false, key, alt, false);
				else {
					doc.control('i', false, key, alt, false);
					doc.image((byte[]) png[0], (Integer) png[1], (Integer) png[2], src);
				}
			} else if (type.equals("file")) {
				doc.link('L', "0/op:fileselect");
				doc.text("[Файл] ", doc.style(0, doc.colors[1]));
				doc.linkEnd();
				doc.control('x', false, key, "", false);
			} else if (!type.equals("reset"))
				doc.control('x', script, key, value, false);
			return i;
		}
	}
}
