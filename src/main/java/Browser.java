import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
	public Display DispBr;
	public boolean blBr;
	public Browser() {
	}

	public void startApp() {
		DispBr = Display.getDisplay(this);
		// Set by pauseApp, so a resume keeps the existing canvas instead of building a new one.
		if (blBr) {
			blBr = false;
			return;
		}
		// Cleared here and set again by destroyApp, so setup runs once per lifecycle.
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
		DispBr.callSerially(PageWindow.appHost);
	}

	public void destroyApp(boolean forced) {
		if (PageWindow.appHost != null && PageWindow.appHost.pagePanel != null) {
			PageWindow.saveHistory(PageWindow.appHost.pagePanel.pageHistory);
		}
		PageWindow.destroyed = true;
		PageWindow.needsInit = true;
	}

	public void pauseApp() {
		blBr = true;
	}
}
