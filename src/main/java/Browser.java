/*
 * MIDlet lifecycle for the browser. startApp refreshes the display, then sets up once through
 * shared PageWindow state: it loads settings, detects the platform, builds the BrowserScreen host
 * and queues it with callSerially. A resume after pauseApp returns early. destroyApp saves history
 * and sets needsInit again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	public Display display;
	public boolean paused;
	public Browser() {
	}

	public void startApp() {
		display = Display.getDisplay(this);
		if (paused) {
			paused = false;
			return;
		}
		// Setup runs only while needsInit is true, so later startApp calls skip it.
		if (PageWindow.needsInit == false) {
			return;
		}
		PageWindow.needsInit = false;
		PageWindow.isApplet = getAppProperty("applet") != null;
		PageWindow.loadSettingsHeader();
		BrowserScreen.detectPlatform(this);
		PageWindow.resetSettings();
		PageWindow.appHost = new BrowserScreen(this);
		PageWindow.appHost.repaint();
		if (PageWindow.syncRepaint) {
			PageWindow.appHost.serviceRepaints();
		}
		display.callSerially(PageWindow.appHost);
	}

	public void destroyApp(boolean forced) {
		if (PageWindow.appHost != null && PageWindow.appHost.pagePanel != null) {
			PageWindow.saveHistory(PageWindow.appHost.pagePanel.pageHistory);
		}
		PageWindow.destroyed = true;
		PageWindow.needsInit = true;
	}

	public void pauseApp() {
		paused = true;
	}
}
