/*
 * Paints each frame in layers: a background fill and the ScrollBar content, then the progress box
 * or the popup menu, then the soft-key bar and title bar on top. Positions are computed once in
 * initLayout from the bold font height and the progress box sizes. While an overlay is up, the
 * content is repainted only on demand, so later frames redraw just the overlay. Menus get ids from
 * menuCounter, which pushMenu and createMenu raise and resetMenu sets back to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that draws a title bar, a bottom soft-key bar and the current ScrollBar.
 * Keys go to the progress box first, then an open menu, and only otherwise to the canvas itself.
 */
public final class ScreenCanvas extends Canvas implements CanvasHolder {

    /**
     * Whether the title and soft-key bars are drawn; a toggle is also stored in
     * AppSettings.showBars.
     */
    private boolean showBar;
    /**
     * Forces one full content repaint while progress or the menu is showing. It is set on
     * construction and by showNotify, and cleared once used.
     */
    private boolean needsRepaint;
    /**
     * True while a blink thread sleeps, so tickBlink runs at most one at a time.
     */
    private boolean blinkPending;

    private String title = null;
    private PopupMenu activeMenu = null;
    public ScrollBar content = null;

    public ProgressBar progress = null;

    private int contentTop, contentBottom;
    /**
     * Top-left corner of the large progress box, used when progress.shown is true.
     */
    private int boxX, boxY;
    private int hourglassX, hourglassY;
    private int clipHeight, clipWidth;
    private int menuCounter = 0;
    private int titleBarHeight, softKeyBarHeight;
    private int selectKeyCode;
    private javax.microedition.lcdui.Font font = null;
    /**
     * True until setContent runs; until then the content clip starts at y 0 even with bars shown.
     */
    private boolean startup = true;
    /**
     * Shared flag flipped once per blink period by tickBlink.
     */
    public static boolean blinkState;

    /**
     * progress must exist before initLayout, which reads its widths. Full-screen mode is set first
     * so getWidth and getHeight already report the full-screen size.
     */
    private ScreenCanvas(String title, final String[] items, final ConnectionController parent) {
        needsRepaint = true;
        menuCounter = 0;
        showBar = AppSettings.showBars;

        PlatformDetector.detectPlatform();

        activeMenu = new PopupMenu(items, this, parent, menuCounter);
        progress = new ProgressBar(this, parent);
        this.setFullScreenMode(true);
        initLayout(title);
    }

    public ScreenCanvas(final String[] items, final ConnectionController parent) {
        this(null, items, parent);
    }

    private void initLayout(final String title) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD, PageWindow.fontSize);
        this.title = title;
        selectKeyCode = PlatformDetector.keyLeft;
        // Both bars are the font height plus 2 px tall, e.g. 18 px for a 16 px font.
        titleBarHeight = font.getHeight() + 2;
        softKeyBarHeight = font.getHeight() + 2;
        contentTop = 1;
        contentBottom = this.getHeight() - softKeyBarHeight;
        // Centers the box horizontally: a 240 px screen and a 200 px box give x 20.
        boxX = (this.getWidth() - progress.getWidth(true)) / 2;
        // The box's bottom edge sits 8 px above the soft-key bar.
        boxY = this.getHeight() - softKeyBarHeight - progress.getHeight(true) - 8;
        hourglassX = this.getWidth() - progress.getWidth(false) - 10;
        hourglassY = titleBarHeight + 10;
        // Content may use the whole height when bars are hidden; otherwise it ends at the soft-key
        // bar.
        clipHeight = showBar ? this.getHeight() - softKeyBarHeight : this.getHeight();
        clipWidth = this.getWidth();
    }

    /**
     * Draws only with bars on and a title set; setContent supplies the title.
     */
    private void paintTitle(final javax.microedition.lcdui.Graphics g) {
        if (showBar && title != null) {
            g.setColor(0x962828);
            g.fillRect(0, 0, this.getWidth(), titleBarHeight);
            g.setColor(ConnectionController.backgroundColor);
            g.drawString(title,
                    5,
                    1,
                    javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    private void paintSoftKeys(final javax.microedition.lcdui.Graphics g) {
        if (showBar || activeMenu.isOpen()) {
            g.setColor(0x962828);
            // The bottom bar uses titleBarHeight, which equals softKeyBarHeight because both come
            // from the font height.
            g.fillRect(0, this.getHeight() - titleBarHeight, this.getWidth(), titleBarHeight);
            g.setColor(ConnectionController.backgroundColor);
            // The labels depend on the mode: progress, an open menu, or normal browsing with a
            // page counter.
            if (progress.visible) {
                if (progress.shown) {
                    g.drawString(BrowserScreen.lookupString(1),
                            this.getWidth() - 5,
                            this.getHeight() - 1,
                            javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.BOTTOM);
                    if (BrowserController.loading) {
                        g.drawString(BrowserScreen.lookupString(3),
                                5,
                                this.getHeight() - 1,
                                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.BOTTOM);
                    }
                }
            } else {
                if (activeMenu.isOpen()) {
                    g.drawString(BrowserScreen.lookupString(47),
                            5,
                            this.getHeight() - 1,
                            javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.BOTTOM);
                    g.drawString(BrowserScreen.lookupString(1),
                            this.getWidth() - 5,
                            this.getHeight() - 1,
                            javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.BOTTOM);
                } else {
                    g.drawString(BrowserScreen.lookupString(29),
                            5,
                            this.getHeight() - 1,
                            javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.BOTTOM);
                    if (TextPager.pageCount > 0) {
                        // Shows the total first, then the current page, e.g. 5/2 for page 2 of 5.
                        g.drawString(String.valueOf(TextPager.pageCount) + "/" + String.valueOf(TextPager.currentPage),
                                this.getWidth() - 3,
                                this.getHeight() - 1,
                                javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.BOTTOM);
                    }
                }
            }
        }
    }

    private void paintContent(Graphics g) {
        g.setColor(ConnectionController.selectionTextColor);
        // The whole screen is cleared first, so content that paints less still gets a fresh
        // background.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (content != null) {
            // During startup or with bars hidden the clip starts at the top; otherwise it starts
            // below the title bar.
            g.setClip(0, (startup || !showBar ? 0 : titleBarHeight), clipWidth, clipHeight);
            content.paint(g);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }
    }

    public final void paint(final Graphics g) {
        if (progress.visible) {
            // While progress is visible, blinkState alternates once a second: a thread queues the
            // next paint a second after the one that flipped it.
            tickBlink();
            // Content is redrawn only on the progress box's first draw or when flagged; other
            // frames repaint just the box area over the old picture.
            if (progress.takeFirstDraw() || needsRepaint) {
                paintContent(g);
                needsRepaint = false;
            }
            // Limits drawing to the progress box: centered above the soft-key bar when shown,
            // otherwise at the right below the title bar.
            g.setClip((progress.shown ? boxX : hourglassX), (progress.shown ? boxY : hourglassY),
                    (progress.shown ? progress.getWidth(true) : progress.getWidth(false)),
                    progress.getHeight(progress.shown));
            progress.paint(g);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        } else {
            if (activeMenu.isOpen()) {
                // The menu follows the same rule: a full content redraw happens only when the menu
                // reports a change or a repaint is flagged.
                if (activeMenu.consumeDirty() || needsRepaint) {
                    paintContent(g);
                    needsRepaint = false;
                }
                activeMenu.paint(g, contentTop, contentBottom);
            } else {
                paintContent(g);
            }
        }

        g.setFont(font);
        paintSoftKeys(g);
        paintTitle(g);
    }

    public final void showNotify() {
        needsRepaint = true;
    }

    public final void keyPressed(final int keyCode) {
        if (progress.visible) {
            progress.handleKey(keyCode);
        } else if (activeMenu.isOpen()) {
            activeMenu.keyPressed(keyCode);
        } else {
            if (keyCode == KEY_STAR) {
                // '*' toggles the title and soft-key bars
                showBar = !showBar;
                AppSettings.showBars = showBar;
                // With bars on, only the soft-key bar is subtracted during startup and both bars
                // afterwards. E.g. height 320 with 18 px bars gives 302, then 284, or 320 with
                // bars off.
                clipHeight = showBar ?
                    startup ? this.getHeight() - softKeyBarHeight : this.getHeight() - softKeyBarHeight - titleBarHeight
                 : this.getHeight();
                repaint();
            } else if (keyCode == selectKeyCode) {
                if (activeMenu.isOpen()) {
                    activeMenu.close();
                } else {
                    activeMenu.open();
                }
            } else if (content != null) {
                // Other keys go to the content, if any is set.
                content.keyPressed(keyCode);
            }
        }
    }

    public final void keyRepeated(final int keyCode) {
        if (progress.visible) {
        } else if (activeMenu.isOpen()) {
            activeMenu.keyHeld(keyCode);
        } else {
            // Star and the select key are not repeated, so holding them toggles the bars or the
            // menu only once.
            if (keyCode == KEY_STAR || keyCode == selectKeyCode) {
            } else {
                if (content != null) {
                    content.keyRepeated(keyCode);
                }
            }
        }
    }

    public final Canvas getCanvas() {
        return this;
    }

    /**
     * Builds a child menu with the next id, hangs it under item parentItemIndex of the active menu
     * and returns that id.
     */
    public final int pushMenu(final int parentItemIndex, final String[] items, final ConnectionController parent) {
        menuCounter++;
        final PopupMenu child = new PopupMenu(items, this, parent, menuCounter);
        activeMenu.setSubMenu(child, parentItemIndex);
        return menuCounter;
    }

    public final int pushMenu(final PopupMenu child, final int childId) {
        activeMenu.setSubMenu(child, childId);
        return menuCounter;
    }

    /**
     * Replaces the root menu; later ids count up from 0 again even though this menu takes idBase.
     */
    public final void resetMenu(final String[] items, final ConnectionController c, final int idBase) {
        menuCounter = 0;
        activeMenu = new PopupMenu(items, this, c, idBase);
    }

    /**
     * Numbers a new menu but does not attach it; pass it to pushMenu(child, childId) to link it.
     */
    public final PopupMenu createMenu(final String[] items, final ConnectionController parentHolder) {
        menuCounter++;
        return new PopupMenu(items, this, parentHolder, menuCounter);
    }

	private void tickBlink() {
        if (progress.visible && !blinkPending) {
            if (blinkState) {
                blinkState = false;
            } else {
                blinkState = true;
            }
            // Blocks another flip until the thread below clears the flag a second later and asks
            // for a repaint.
            blinkPending = true;
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    blinkPending = false;
                    repaint();
                }
            }.start();
        } else {
            Thread.yield();
        }
    }

    public final void setContent(ScrollBar newContent) {
        content = newContent;
        // newContent must not be null; its title replaces the current one.
        title = newContent.title;
        // Ends startup, so the content clip now starts below the title bar when bars are shown.
        startup = false;
        showBar = AppSettings.showBars;
    }
}
