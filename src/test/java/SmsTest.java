import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SMS from a message link, with the proxy and a site as PageTest starts them. */
public class SmsTest {
    static File record;

    @BeforeClass
    public static void start() throws Exception {
        record = File.createTempFile("sms", ".txt");
        record.deleteOnExit();
        System.setProperty("phone.sms", record.getPath());
        PageTest.pages.put("/sms.html", ("<title>SMS</title><a href=\"sms:+79001234567?body="
                + "%D0%9F%D1%80%D0%B8%D0%B2%D0%B5%D1%82%2C%20%D0%BC%D0%B8%D1%80\">Ivan</a>").getBytes("UTF-8"));
        PageTest.start();
    }

    @AfterClass
    public static void stop() {
        PageTest.stop();
    }

    static String lastSent() throws Exception {
        String text = new String(Files.readAllBytes(record.toPath()), "UTF-8");
        return text.substring(text.lastIndexOf('\n', text.length() - 2) + 1);
    }

    /** Waits for the popup with this text and closes it, until the display has left it. */
    static void closePopup(int text) throws Exception {
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() instanceof Alert
                && ((Alert) PageWindow.appHost.display.getCurrent()).getString()
                        .equals(BrowserScreen.lookupString(text)), 5000);
        Object popup = PageWindow.appHost.display.getCurrent();
        BrowserHarness.onUiThread(() -> PageWindow.appHost.display.setCurrent(PageWindow.appHost));
        BrowserHarness.waitFor(() -> PageWindow.appHost.display.getCurrent() != popup, 5000);
    }

    /** FIRE on the link opens the "o:i" form with its number and text; its submit sends them. */
    @Test
    public void messageLinkSendsTheSms() throws Exception {
        PageTest.open(PageTest.base + "sms.html");
        PageTest.focus("+79001234567\0Ivan\0Привет, мир");
        // SMS links are on only when the saved settings (store "s") hold debugEnabled.
        PageWindow.debugEnabled = true;
        try {
            PageTest.fire();
        } finally {
            PageWindow.debugEnabled = false;
        }
        Page form = PageTest.shown(BrowserScreen.commandKey(105));
        for (int i = 0; i < 10 && form.linkType(PageTest.window().cellWidth) != 'u'; i++)
            PageTest.key(Canvas.KEY_NUM8);
        PageTest.fire();
        closePopup(115);
        closePopup(77);
        assertEquals("+79001234567\t5000\tПривет, мир\n", lastSent());
    }

    /** Only digits and a leading '+' of the number are kept. */
    @Test
    public void numberKeepsDigitsAndALeadingPlus() throws Exception {
        new SmsSender(PageWindow.appHost, "+7 (900) 12-34+5", "x", false).start();
        closePopup(115);
        closePopup(77);
        assertEquals("+790012345\t5000\tx\n", lastSent());
    }
}
