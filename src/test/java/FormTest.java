/*
 * Runs forms through the real browser window. A local server answers every request with one page
 * whose title holds the method and the query (or the first line of a POST body), so the next
 * page's title shows what a submit sent. Helpers move the cursor to a named control with key 8,
 * fire on it, answer the input box or list it opens through the window's commands, and wait for
 * the following page. The last case calls the query builder directly on controls it constructs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms through PageWindow's keys: the site answers every address with the form page, titled with
 * the method and the query (or the posted body) it got.
 */
public class FormTest {
    static String base;
    /**
     * Only the page's start is set here; the class setup appends the 60 options of "long" and the
     * rest of the page before the server starts.
     */
    static final StringBuilder FORM = new StringBuilder("<form action='echo'><input name='name' value='a'>"
            + "<input type='password' name='pw'><input type='checkbox' name='cb' value='1'>"
            + "<input type='checkbox' name='cb2' value='2' checked><input type='radio' name='r' value='x' checked>"
            + "<input type='radio' name='r' value='y'><select name='one'><option value='1'>One<option value='2'>Two"
            + "</select><select name='many' multiple><option>A<option>B<option>C</select><select name='long'>");

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < 60; i++)
            FORM.append("<option>o").append(i);
        FORM.append("</select><input type='hidden' name='h' value='v'><input type='submit' name='go' value='Go'></form>"
                + "<form method='post' action='echo'><input name='p' value='posted'><input type='submit' value='Send'>"
                + "</form><a href='javascript:go()'>script</a>");
        base = BrowserHarness.serve(exchange -> {
            // A POST gives only the body's first line and a GET gives the raw query; a GET without
            // a query shows as "null" through String.valueOf.
            String query = "POST".equals(exchange.getRequestMethod())
                    ? new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine()
                    : exchange.getRequestURI().getRawQuery();
            // '&' is written as "&amp;" so the parsed title keeps literal ampersands.
            byte[] body = ("<title>" + exchange.getRequestMethod() + " " + String.valueOf(query).replace("&", "&amp;")
                    + "</title>" + FORM).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        BrowserHarness.startProxy();
        PageTest.shown(PageWindow.homeUrl);
    }

    @AfterClass
    public static void stop() {
        BrowserHarness.stopServers();
    }

    /** Moves the cursor from the first link on (key 8) to the control of this name. */
    static void focus(String name) throws Exception {
        PageWindow window = PageTest.window();
        // Every search starts at the first link, so the result does not depend on where the cursor
        // was. It gives up after 60 presses of key 8.
        BrowserHarness.onUiThread(() -> window.setCursor(window.currentPage.linkStart[0]));
        for (int i = 0; i < 60; i++) {
            // A stop counts only if the link type is one of "ciprsux" and the control's key equals
            // the name.
            if ("ciprsux".indexOf(window.currentPage.linkType(window.cellWidth)) >= 0
                    && name.equals(window.getControl(window.cellWidth).key))
                return;
            PageTest.key(Canvas.KEY_NUM8);
        }
        throw new AssertionError("no control " + name);
    }

    /** Waits for the page that follows the given one and returns its title. */
    static String answer(Page page) throws Exception {
        // Waits up to 20 s for a different page in state 8 that has finished loading.
        // historyRecord[1] holds its title.
        BrowserHarness.waitFor(() -> PageTest.window().currentPage != page && PageTest.window().currentPage.state == 8
                && !PageTest.window().isLoading(), 20000);
        return (String) PageTest.window().currentPage.historyRecord[1];
    }

    /** Fires on the current control and waits for the screen it opens. */
    static Object fireFor(Class<?> screen) throws Exception {
        PageTest.fire();
        BrowserHarness.waitFor(() -> screen.isInstance(PageWindow.appHost.display.getCurrent()), 5000);
        return PageWindow.appHost.display.getCurrent();
    }

    static void command(Command c, Object screen) throws Exception {
        BrowserHarness.onUiThread(() -> PageWindow.appHost.commandAction(c, (Displayable) screen));
    }

    /**
     * The start page's address field opens a typed address without scheme;
     * text and password fields are edited.
     */
    @Test
    public void textAndPasswordFieldsAreEdited() throws Exception {
        PageTest.open(PageWindow.homeUrl);
        focus("url");
        InputBox address = (InputBox) fireFor(InputBox.class);
        address.setString(base.substring(7) + "b7");
        command(PageWindow.cmdOk, address);
        Page page = PageTest.shown(base + "b7");

        focus("name");
        InputBox box = (InputBox) fireFor(InputBox.class);
        box.setString("Ivan");
        command(PageWindow.cmdOk, box);
        assertEquals("Ivan", page.controls[0].value);
        focus("pw");
        box = (InputBox) fireFor(InputBox.class);
        // The password field's box must carry TextField.PASSWORD constraints.
        assertEquals(TextField.PASSWORD, box.getConstraints());
        box.setString("secret");
        command(PageWindow.cmdOk, box);
        // The window must be current again before the cursor can be moved.
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() == PageWindow.appHost, 5000);
        focus("go");
        PageTest.fire();
        assertTrue(answer(page).startsWith("GET name=Ivan&pw=secret&"));
    }

    /** Check box, radio button, single and multiple select, a select of 60 options paged by cmdNext. */
    @Test
    public void checkBoxesRadioButtonsAndSelectLists() throws Exception {
        Page page = PageTest.open(base + "b8");
        // Firing toggles: cb becomes checked and cb2 unchecked. Key 8 from the first radio reaches
        // "y", and firing selects it.
        focus("cb");
        PageTest.fire();
        focus("cb2");
        PageTest.fire();
        focus("r");
        PageTest.key(Canvas.KEY_NUM8);
        PageTest.fire();
        focus("one");
        List list = (List) fireFor(ItemList.class);
        list.setSelectedIndex(1, true);
        command(List.SELECT_COMMAND, list);
        focus("many");
        list = (List) fireFor(ItemList.class);
        list.setSelectedFlags(new boolean[] {true, false, true});
        command(PageWindow.cmdOk, list);
        focus("long");
        list = (List) fireFor(ItemList.class);
        command(BrowserScreen.cmdNext, list);
        // After cmdNext the list holds 11 items, and index 5 is o55, as the expected query shows.
        assertEquals(11, list.size());
        list.setSelectedIndex(5, true);
        command(List.SELECT_COMMAND, list);
        focus("go");
        PageTest.fire();
        // cb2 is absent once unchecked, the empty password still gives "pw=", and the multiple
        // select repeats "many".
        assertEquals("GET name=a&pw=&cb=1&r=y&one=2&many=A&many=C&long=o55&h=v&go=Go", answer(page));
    }

    /**
     * GET forms are the tests above; here a POST form, posted again on reload; a "javascript:" link
     * sends the controls of every form.
     */
    @Test
    public void formsAreSubmitted() throws Exception {
        Page page = PageTest.open(base + "b9");
        focus("p");
        PageTest.key(Canvas.KEY_NUM8);
        PageTest.fire();
        assertEquals("POST p=posted", answer(page));
        Page posted = PageTest.window().currentPage;
        // Reload must post the same body again, giving a POST page.
        BrowserHarness.onUiThread(() -> PageTest.window().reloadCurrent());
        assertEquals("POST p=posted", answer(posted));
        page = PageTest.open(base + "b9");
        PageTest.focus("javascript:go()");
        PageTest.fire();
        String title = answer(page);
        // The query holds controls of both forms, up to "p=posted", with their initial states.
        assertTrue(title, title.startsWith("GET name=a&pw=&cb2=2&r=x&one=1&long=o0&h=v&p=posted"));
    }

    /** The query of each control kind; a control without a name adds nothing (getQuery read its key first). */
    @Test
    public void queryStringOfEachControlKind() throws Exception {
        BrowserItem select = new BrowserItem('s', "s", null, null, 0, 100, true, 2);
        select.addPair("A", "a b", true);
        select.addPair("B", "b", true);
        BrowserItem other = new BrowserItem('x', "o", "1", null, (String) null, 0, 100);
        other.formId = 1;
        BrowserItem[] controls = {new BrowserItem('x', "t", "a&b", null, (String) null, 0, 100),
                new BrowserItem('p', "p", "", null, (String) null, 0, 100),
                new BrowserItem('h', "h", "v", null, (String) null, 0, 100),
                new BrowserItem('c', "c", "1", null, true, 0, 100), new BrowserItem('c', "d", "1", null, false, 0, 100),
                new BrowserItem('r', "r", "x", null, false, 0, 100), new BrowserItem('r', "r", "y", null, true, 0, 100),
                select, new BrowserItem('x', "cv", "%41", null, (String) null, 0, 100),
                new BrowserItem('u', "u", "U", null, (String) null, 0, 100),
                new BrowserItem('u', "v", "V", null, (String) null, 0, 100), other,
                new BrowserItem('x', null, "n", null, (String) null, 0, 100)};
        // '&' becomes %26 and a space %20, while "%41" arrives as "A". The unchecked box and the
        // unselected radio add nothing, and each selected option repeats "s". Of the two 'u'
        // controls only the one passed as second argument is sent. The control with formId 1 and
        // the nameless one are left out, and every pair ends with '&'.
        assertEquals("t=a%26b&p=&h=v&c=1&r=y&s=a%20b&s=b&cv=A&u=U&",
                PageWindow.buildQueryString(controls, controls[9]));
    }
}
