import java.util.TimerTask;

/**
 * Deferred work of the browser canvas. Code 13 ends the tooltip of an image link, 14 shows the
 * pending select list once the canvas is ready, 7 hands a '^' link target to the platform, and 15
 * repaints the status line while a page loads.
 */
public final class CanvasTask extends TimerTask {
	public int link;
	private final BrowserScreen screen;
	private final int code;

	public CanvasTask(BrowserScreen screen, int code) {
		this.screen = screen;
		this.code = code;
	}

	public final void run() {
		switch (code) {
		case 13:
			// loadTask stays set, so the tooltip is not scheduled again for the same link.
			screen.keyDown = false;
			// The unchanged view is drawn again, over the tooltip.
			screen.pagePanel.scrollDirty = false;
			screen.repaintContent();
			break;
		case 14:
			if (screen.ready) {
				cancel();
				screen.listScreen.refreshItems();
				screen.display.setCurrent(screen.listScreen);
			}
			break;
		case 15:
			// Once the page is in (or failed), the soft keys are set again.
			if (!screen.pagePanel.isLoading()) {
				cancel();
				screen.updateCommands();
			}
			screen.repaintStatus();
			break;
		case 7:
			try {
				screen.host.platformRequest(screen.pendingValue);
			} catch (Exception e) {
			}
			break;
		}
	}
}
