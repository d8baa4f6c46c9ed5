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
		if (AppState.needsInit == false) {
			return;
		}
		AppState.needsInit = false;
		AppState.isApplet = getAppProperty("applet") != null;
		AppState.loadSettingsHeader();
		BrowserCanvas.detectPlatform(this);
		AppState.resetSettings();
		AppState.appHost = new BrowserCanvas(this);
		AppState.appHost.repaint();
		if (AppState.syncRepaint) {
			AppState.appHost.serviceRepaints();
		}
		DispBr.callSerially(AppState.appHost);
	}

	public void destroyApp(boolean forced) {
		if (AppState.appHost != null && AppState.appHost.pagePanel != null) {
			AppState.saveHistory(AppState.appHost.pagePanel.pageHistory);
		}
		AppState.destroyed = true;
		AppState.needsInit = true;
	}

	public void pauseApp() {
		blBr = true;
	}
}
