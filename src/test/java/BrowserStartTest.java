/*
 * Checks that the browser starts with its canvas current and its Russian strings loaded, that
 * platform mode 2 on a phone with no platform name takes its key codes, and that strings, command
 * keys and messages come from the packaged resources. The first test starts both the proxy process
 * and the MIDlet; the AfterClass hook stops them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.Test;

public class BrowserStartTest {

    @AfterClass
    public static void stop() {
        BrowserHarness.stopServers();
    }

    @Test
    public void startMakesTheCanvasCurrentWithItsPageWindowAndStrings() throws Exception {
        // Waits until the proxy accepts connections, then starts the browser, so appHost is set on
        // return.
        BrowserHarness.startProxy();
        BrowserScreen screen = PageWindow.appHost;
        BrowserHarness.waitFor(() -> screen.pagePanel.currentPage != null, 20000);
        assertSame(screen, screen.display.getCurrent());
        // The page view starts right below the content top.
        assertEquals(screen.contentTop, screen.pagePanel.viewY);
        assertEquals("Меню", BrowserScreen.lookupString(29));
    }

    /** Mode 2 takes the first row's keys on a phone that names no platform; back stays -8. */
    @Test
    public void keysOfModeTwoWithoutAPlatformName() {
        String platform = System.getProperty("microedition.platform");
        System.clearProperty("microedition.platform");
        // The mode is forced before detectPlatform runs, since detection reads it.
        PageWindow.platformMode = 2;
        try {
            PlatformDetector.detectPlatform();
            assertEquals(-1, PlatformDetector.keyLeft);
            assertEquals(-8, PlatformDetector.keyBack);
        } finally {
            // Restores mode -1 and the platform property, then detects again, so later tests get
            // the default key codes.
            PageWindow.platformMode = -1;
            if (platform != null)
                System.setProperty("microedition.platform", platform);
            PlatformDetector.detectPlatform();
        }
    }

    @Test
    public void stringsCommandsAndMessagesComeFromTheShippedResources() {
        PageWindow.loadStrings();
        assertEquals("Ошибка загрузки страницы", BrowserScreen.lookupString(64));
        assertEquals("o:a", BrowserScreen.commandKey(97));
        // Message 102 has its placeholder filled with the argument.
        assertEquals("Загрузка остановлена: o:a", PageWindow.formatMessage(102, "o:a"));
    }
}
