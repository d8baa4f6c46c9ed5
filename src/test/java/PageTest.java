/*
 * Serves three HTML pages and a PNG from an in-memory map over a local HTTP server, starts the
 * proxy process with search templates pointing at it, and drives PageWindow with keys, pointer
 * events and calls on the UI thread. Two tests instead build responses byte by byte and feed them
 * to Page.read directly, so they check the line, link, control, anchor and fold tables without the
 * network. The static fields are shared: SmsTest adds pages before calling start(), and others
 * reuse shown(), open(), focus() and fire(). The window is always looked up through
 * PageWindow.appHost, because the restart test replaces it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser through PageWindow and Page: the proxy stand-in runs in its own process on
 * loopback and renders a few pages served here.
 */
public class PageTest {
    /**
     * Base address of the local site, ending in '/', so page names are appended to it directly.
     */
    static String base;
    static Page home;
    /**
     * Path to body; other tests may add entries before start() serves them.
     */
    static final Map<String, byte[]> pages = new HashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        // 40 lines, each with a link, make a page taller than the view for the scrolling test.
        StringBuilder longPage = new StringBuilder("<title>Long</title>");
        for (int i = 0; i < 40; i++)
            longPage.append("Line ").append(i).append(" <a href=\"b.html\">link ").append(i).append("</a><br>");
        pages.put("/long.html", longPage.toString().getBytes("UTF-8"));
        // a.html holds a link to B, an anchor link, an image, a second heading followed by 30 line
        // breaks, and the anchor target "end" below them, so folding changes the height and the
        // jump has to scroll.
        pages.put("/a.html", ("<title>A</title><h1>Start</h1>Text <a href=\"b.html\">to B</a> "
                + "<a href=\"#end\">down</a><br><img src=\"i.png\"><h2>More</h2>folded text"
                + new String(new char[30]).replace("\0", "<br>") + "<p id=\"end\">End</p>").getBytes("UTF-8"));
        pages.put("/b.html", "<title>B</title>Page B <a href=\"a.html\">to A</a>".getBytes("UTF-8"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        pages.put("/i.png", png.toByteArray());
        base = BrowserHarness.serve(exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
            // An unknown path answers 404 with length -1, which tells HttpExchange that no body
            // follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Two search templates, separated by a space, each with %s in its query.
        BrowserHarness.startProxy("-Dproxy.search=" + base + "a.html?q=%s " + base + "b.html?q=%s");
        home = shown(PageWindow.homeUrl);
    }

    @AfterClass
    public static void stop() {
        BrowserHarness.stopServers();
    }

    /**
     * Read anew on each call, because appHost and its pagePanel are replaced when the app
     * restarts.
     */
    static PageWindow window() {
        return PageWindow.appHost.pagePanel;
    }

    /** Waits until the page of the address is shown and loaded. */
    static Page shown(String url) throws Exception {
        // Polls for up to 20 s until the current page has exactly this address, its state is 8 and
        // the window has stopped loading; the page is then read again.
        BrowserHarness.waitFor(() -> {
            Page page = window().currentPage;
            return page != null && page.url().equals(url) && page.state == 8 && !window().isLoading();
        }, 20000);
        return window().currentPage;
    }

    static Page open(String url) throws Exception {
        BrowserHarness.onUiThread(() -> PageWindow.appHost.openUrl(url));
        return shown(url);
    }

    static void key(int code) throws Exception {
        BrowserHarness.key(code);
    }

    /** Moves the cursor link by link (key 8) to the link with this target. */
    static void focus(String target) throws Exception {
        // window().cellWidth is passed as the cursor's link position; at most 50 presses of key 8
        // before failing.
        for (int i = 0; i < 50; i++) {
            if (target.equals(window().currentPage.linkTarget(window().cellWidth)))
                return;
            key(Canvas.KEY_NUM8);
        }
        throw new AssertionError("no link to " + target);
    }

    static void fire() throws Exception {
        // FIRE is a game action, so it is first mapped to the key code the host assigns to it.
        key(PageWindow.appHost.getKeyCode(Canvas.FIRE));
    }

    /** The start of a response as the proxy writes it, uncompressed: the header of "http://site/". */
    static DataOutputStream response(ByteArrayOutputStream bytes) throws Exception {
        // Writes the fixed header that Page.read expects before any record, ending with the page
        // address as modified UTF-8.
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(22);
        out.writeInt(1);
        out.write(new byte[] {0, 1, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
                (byte) 255, (byte) 255, 0, (byte) 200});
        out.writeUTF("http://site/");
        return out;
    }

    /** A response as the proxy writes it, uncompressed: lines, a link, a checkbox, an anchor, a fold. */
    @Test
    public void recordsBecomeTheLineAndLinkTables() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = response(bytes);
        // The expected first character of every line is 'Y', which the loop over lineOffsets below
        // checks.
        out.write(new byte[] {'S', 0, 0, 0, 0, 'X', 0, 0, 0, 0, 'Y', 0});
        record(out, 'T', "one ");
        record(out, 'L', "#a");
        record(out, 'T', "link ");
        out.write(new byte[] {'E', 'C', 'c'});
        out.writeUTF("k");
        out.writeUTF("v");
        out.write(new byte[] {1, 'X', 1, 0, 0, 0, 'N'});
        out.writeUTF("a");
        out.write(new byte[] {'k', 'b'});
        out.writeUTF("0");
        out.write(new byte[] {'X', 0, 0, 0, 0});
        // Sixty more text records make the page long enough that lineCount exceeds 3 and a fold
        // line exists.
        for (int i = 0; i < 60; i++)
            record(out, 'T', "word ");
        out.write(new byte[] {'k', 'e'});
        out.writeUTF("0");
        out.write('Q');
        Page page = new Page(PageWindow.appHost, window(), "u", null, null);
        page.read(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals("http://site/", page.url());
        assertTrue(page.lineCount > 3);
        // lineOffsets holds lineCount + 1 entries, the last one equal to the content length.
        assertEquals(page.content.length, page.lineOffsets[page.lineCount]);
        for (int i = 0; i < page.lineCount; i++)
            assertEquals('Y', page.content[page.lineOffsets[i]]);
        assertEquals(2, page.linkStart.length);
        assertEquals('L', page.linkType(page.linkStart[0]));
        assertEquals("#a", page.linkTarget(page.linkStart[0]));
        assertEquals('E', page.content[page.linkEnd[0]]);
        assertEquals('c', page.linkType(page.linkStart[1]));
        assertEquals(1, page.controls[0].linkIndex);
        assertTrue(page.controls[0].hasScript && page.controls[0].selected);
        assertEquals(page.linkStart[0], page.nextLink(-1, false, false));
        // Searching back from the content end finds the last link, the checkbox.
        assertEquals(page.linkStart[1], page.previousLink(page.content.length, false));
        assertEquals(1, page.linkIndexOf(page.linkStart[1]));
        // An offset inside a link, not at its start, gives -1.
        assertEquals(-1, page.linkIndexOf(page.linkStart[1] + 1));
        assertEquals(0, page.lineOfOffset(page.linkStart[1]));
        assertEquals(1, page.anchorLine("a"));
        assertEquals(2, page.foldLines[0]);
        assertEquals(1, page.lineAtY(page.lineBottoms[0]));
        assertFalse(page.isLineVisible(page.lineCount));

        page.setLineVisible(2, false);
        assertFalse(page.isLineVisible(page.lineCount - 1));
        assertEquals(page.lineBottoms[1], page.height);
        assertEquals(page.lineBottoms[1], page.lineBottoms[page.lineCount - 1]);
        // A y at or below the shrunk height lies on no line, so -1.
        assertEquals(-1, page.lineAtY(page.height));
    }

    /** The response of a page stopped while it came (a later page is loading) sets no skin. */
    @Test
    public void aStoppedPageKeepsTheServersSettingsToItself() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = response(bytes);
        // An 'M' record carrying a skin setting, followed by the end record 'Q'.
        out.write('M');
        out.writeUTF("skin");
        out.writeUTF("stale");
        out.write('Q');
        String skin = PageWindow.skinName;
        Page page = new Page(PageWindow.appHost, window(), "u", null, null);
        // Stopped before reading, so the skin named in the response must not reach
        // PageWindow.skinName.
        page.stop();
        page.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(skin, PageWindow.skinName);
    }

    static void record(DataOutputStream out, char tag, String text) throws Exception {
        // Record format: tag byte, two-byte length, then the UTF-8 bytes.
        byte[] b = text.getBytes("UTF-8");
        out.write(tag);
        out.writeShort(b.length);
        out.write(b);
    }

    /** The home page is shown at start; the server's key, locale and skin are applied and kept. */
    @Test
    public void startShowsTheHomePageAndKeepsTheServersSettings() throws Exception {
        assertTrue(home.hasContent());
        assertNotNull(PageWindow.sessionKey);
        assertEquals("ru", PageWindow.languageCode);
        open("sk:select?set=ocean");
        assertEquals("ocean", PageWindow.skinName);
        PageWindow.skinName = null;
        // resetSettings reloads the saved values, so getting "ocean" back after nulling it proves
        // it was stored.
        PageWindow.resetSettings();
        assertEquals("ocean", PageWindow.skinName);
    }

    /** Key 0 offers the page commands; '*' opens the menu, "go to" asks for the address and opens it. */
    @Test
    public void menuGoToOpensATypedAddress() throws Exception {
        key(Canvas.KEY_NUM0);
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof List
                && ((List) PageWindow.appHost.display.getCurrent()).size() == 5, 5000);
        key(Canvas.KEY_STAR);
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof List
                && ((List) PageWindow.appHost.display.getCurrent()).size() == 10, 5000);
        BrowserHarness.onUiThread(() -> {
            List menu = (List) PageWindow.appHost.display.getCurrent();
            menu.setSelectedIndex(0, true);
            PageWindow.appHost.commandAction(List.SELECT_COMMAND, menu);
        });
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof InputBox, 5000);
        BrowserHarness.onUiThread(() -> {
            InputBox box = (InputBox) PageWindow.appHost.display.getCurrent();
            box.setString(base + "b.html");
            PageWindow.appHost.commandAction(PageWindow.cmdOk, box);
        });
        shown(base + "b.html");
    }

    /** Follow a link by keys and by pointer, jump to an anchor, fold, back, forward, reload, stop, home. */
    @Test
    public void linksAnchorsFoldsAndHistory() throws Exception {
        Page a = open(base + "a.html");
        // Images load after the page; the generated PNG is 20 pixels wide.
        BrowserHarness.waitFor(() -> a.getImage((short) 0) != null, 10000);
        assertEquals(20, a.getImage((short) 0).getWidth());

        int height = a.height;
        // The fold toggle's link target; firing twice shrinks the page and then restores its exact
        // height.
        focus("0/togglefold:1");
        fire();
        assertTrue(a.height < height);
        fire();
        assertEquals(height, a.height);
        BrowserHarness.onUiThread(() -> window().scrollToTop());
        focus("#end");
        fire();
        // Jumping to the anchor scrolls down, which shows as a negative scrollOffset.
        assertTrue(window().scrollOffset < 0);

        BrowserHarness.onUiThread(() -> window().scrollToTop());
        focus(base + "b.html");
        fire();
        shown(base + "b.html");
        BrowserHarness.onUiThread(() -> window().goBack(true));
        // Going back shows the same Page object, not a reloaded one.
        assertEquals(a, shown(base + "a.html"));
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_POUND);
        Page b = shown(base + "b.html");
        BrowserHarness.onUiThread(() -> window().reloadCurrent());
        // A reload builds a new Page for the same address.
        assertNotSame(b, shown(base + "b.html"));

        // The pointer follows a link that the cursor is not on.
        BrowserHarness.onUiThread(() -> window().goBack(true));
        shown(base + "a.html");
        BrowserHarness.onUiThread(() -> {
            window().setCursor(window().currentPage.linkStart[0]);
            // Clearing hitRegions means only regions recorded by the next paint are searched; a
            // region counts only if its link differs from the cursor position and leads to b.html.
            window().hitRegions.removeAllElements();
        });
        HitRegion[] toB = new HitRegion[1];
        BrowserHarness.waitFor(() -> {
            for (Object r : window().hitRegions.toArray())
                if (((HitRegion) r).link != window().cellWidth
                        && (base + "b.html").equals(window().currentPage.linkTarget(((HitRegion) r).link)))
                    toB[0] = (HitRegion) r;
            return toB[0] != null;
        }, 5000);
        BrowserHarness.onUiThread(() -> {
            // Press and release one pixel inside the region, at the same point.
            window().onPointerPressed(toB[0].x + 1, toB[0].y + 1);
            window().onPointerReleased(toB[0].x + 1, toB[0].y + 1);
        });
        shown(base + "b.html");

        BrowserHarness.onUiThread(() -> {
            PageWindow.appHost.openUrl(base + "a.html#x");
            // Finishing on the same UI-thread turn as the open must leave no pending page and no
            // loading state.
            window().finishLoading(true);
        });
        assertNull(window().pendingPage);
        assertFalse(window().isLoading());
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM4);
        // The keys '#' and '4' lead to the home page, which shown() waits for.
        shown(PageWindow.homeUrl);
    }

    /** Keys 8 and 2 move between links and scroll the long page; shortcut 3 goes to its end. */
    @Test
    public void scrollAndMoveBetweenLinks() throws Exception {
        Page page = open(base + "long.html");
        assertTrue(page.height > window().viewHeight);
        key(Canvas.KEY_NUM8);
        // One press of key 8 puts the cursor on the first link.
        int first = window().cellWidth;
        assertEquals('L', page.linkType(first));
        for (int i = 0; i < 30; i++)
            key(Canvas.KEY_NUM8);
        assertTrue(window().scrollOffset < 0);
        assertTrue(window().cellWidth > first);
        int cursor = window().cellWidth;
        key(Canvas.KEY_NUM2);
        assertTrue(window().cellWidth < cursor);
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM3);
        // Shortcut 3 scrolls to the end: scrollOffset = viewHeight - height, for example 300 - 900
        // = -600.
        assertEquals(window().viewHeight - page.height, window().scrollOffset);
    }

    /** The search engine chosen with "setsrh:///N" is saved and read back. */
    @Test
    public void settingsAreSavedAndRestored() throws Exception {
        open(base + "b.html");
        BrowserHarness.onUiThread(() -> PageWindow.appHost.openUrl("setsrh:///1"));
        assertEquals(1, PageWindow.searchIndex);
        PageWindow.searchIndex = 0;
        // Resetting reloads the saved index, so 1 returns after it was set to 0.
        PageWindow.resetSettings();
        assertEquals(1, PageWindow.searchIndex);
    }

    /** Exit saves the history, the next start reads it back. */
    @Test
    public void historyIsKeptAcrossARestart() throws Exception {
        open(base + "b.html");
        Browser host = PageWindow.appHost.host;
        BrowserHarness.onUiThread(() -> {
            host.destroyApp(true);
            // Clearing the history and appHost forces startApp to rebuild both from what
            // destroyApp saved.
            PageWindow.historyEntries = null;
            PageWindow.appHost = null;
            host.startApp();
        });
        BrowserHarness.waitFor(() -> PageWindow.appHost != null && PageWindow.appHost.pagePanel != null
                && window().pageHistory != null, 20000);
        boolean found = false;
        for (Object entry : window().pageHistory)
            found |= (base + "b.html").equals(((Object[]) entry)[0]);
        assertTrue(found);
        shown(PageWindow.homeUrl);
    }
}
