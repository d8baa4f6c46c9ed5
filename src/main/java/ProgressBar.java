/*
 * Draws a transfer indicator on a canvas and turns key presses into cancel requests for the
 * ConnectionController. While shown is false, paint draws one of two hourglass images picked by
 * the blink state. Once shown, it draws a box with the message, a bar filled by progress over
 * total, the byte count in kilobytes and the subtitle. setProgress, show and hide repaint the
 * canvas, and handleKey hides the box and cancels the task.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar
{
  public long total;
  private long progress;
  public String message;
  public String subtitle;
  private Canvas canvas;
  public boolean visible;
  private Font font;
  private int fontHeight;
  private int width;
  private int height;
  private int barHeight;
  private int barWidth;
  private int filledWidth;
  private int inset;
  /**
   * Static, so each new ProgressBar overwrites it for all instances with the current right key.
   */
  private static int selectKey;
  private ConnectionController listener;
  public boolean shown;
  private boolean firstDraw;
  public static Image hourglass;
  public static Image hourglassRotated;
  public static boolean cancelable;
  private int backKey;
  private boolean armed;

  public ProgressBar(Canvas canvas, ConnectionController listener)
  {
    this.total = 0L;
    this.progress = 0L;
    this.message = "";
    this.subtitle = "";
    this.canvas = null;
    this.visible = false;
    this.width = 0;
    this.height = 0;
    this.barHeight = 0;
    this.barWidth = 0;
    this.filledWidth = 0;
    this.inset = 0;
    this.listener = null;
    this.shown = false;
    this.firstDraw = true;
    this.canvas = canvas;
    this.listener = listener;
    selectKey = PlatformDetector.keyRight;
    this.backKey = PlatformDetector.keyLeft;
    loadResources();
  }

  private void loadResources() {
    try {
      hourglass = Image.createImage("/pic/hourglass.png");
      hourglassRotated = Image.createImage("/pic/hourglass90.png");
    } catch (IOException e) {
      // missing images leave the fields null
    }
    this.font = Font.getFont(0, 0, PageWindow.fontSize);
    this.fontHeight = this.font.getHeight();
    this.width = (this.canvas.getWidth() - 12);
    this.barHeight = (this.font.getHeight() + 2);
    this.barWidth = (this.width - 6);
    // Three text rows and four 1-pixel gaps: with a bar of fontHeight + 2 this is 3 * fontHeight +
    // 6, e.g. 48 for a 14-pixel font. The bar is 6 narrower than the box, leaving the 3-pixel
    // inset on each side.
    this.height = (1 + this.fontHeight + 1 + this.barHeight + 1 + this.fontHeight + 1);
    this.inset = 3;
  }

  public final int getWidth(boolean expanded)
  {
    if (expanded) {
      return this.width;
    }
    return hourglass.getWidth();
  }

  public final int getHeight(boolean expanded) {
    if (expanded) {
      return this.height;
    }
    return hourglass.getHeight();
  }

  /**
   * Returns true once after each show or hide, then false until the next one.
   */
  public final boolean takeFirstDraw() {
    if (this.firstDraw) {
      this.firstDraw = false;
      return true;
    }
    return false;
  }

  /**
   * The clip origin is used as the top-left corner, so the caller places the indicator by setting
   * the clip.
   */
  public final void paint(Graphics g) {
    int i = g.getClipX();
    int j = g.getClipY();
    if (!this.shown) {
      if (ScreenCanvas.blinkState)
        g.drawImage(hourglass, i, j, 20);
      else {
        g.drawImage(hourglassRotated, i, j, 20);
      }
      return;
    }
    g.setFont(this.font);

    g.setColor(14803425);
    g.fillRect(i, j, this.width, this.height);

    g.setColor(ConnectionController.textColor);
    g.drawRect(i, j, this.width - 1, this.height - 1);

    j++;

    g.drawString(this.message, i + 3, j, 20);

    j += this.fontHeight + 1;

    g.setColor(16777215);
    g.fillRect(i + this.inset, j, this.barWidth, this.barHeight);

    g.setColor(11791570);
    g.fillRect(i + this.inset, j, this.filledWidth, this.barHeight);

    g.setColor(ConnectionController.textColor);
    g.drawRect(i + this.inset, j, this.barWidth - 1, this.barHeight - 1);

    i += this.width / 2;
    // Shifting by 10 divides by 1024 and truncates, so 5000 bytes shows as 4 kb, centred on the
    // bar row at the middle of the box.
    g.drawString(String.valueOf(this.progress >> 10) + " kb", i, j, 17);

    j += this.barHeight + 1;
    g.drawString(this.subtitle, i, j, 17);
  }

  public final void setProgress(long value) {
    this.progress = value;
    // Scales progress to the bar width: total 2000, progress 500 and barWidth 158 give 39. A zero
    // total, or progress above total, leaves the bar empty.
    this.filledWidth = ((this.progress <= this.total) && (this.total > 0L) ? (int)(this.progress * this.barWidth / this.total) : 0);
    if (this.visible) this.canvas.repaint();
  }

  public final void show()
  {
    this.visible = true;
    this.firstDraw = true;
    this.canvas.repaint();
  }

  public final void hide() {
    this.visible = false;
    this.firstDraw = true;
    this.canvas.repaint();
  }

  public final void handleKey(int keyCode)
  {
    int i = this.canvas.getGameAction(keyCode);
    // '#' followed by '9' jumps to the main screen
    if (keyCode == 35) {
      this.armed = true;
      return;
    }
    // A '#' stays armed until a '9' arrives; keys pressed in between do not clear it.
    if ((this.armed) && (keyCode == 57))
    {
      this.armed = false;
      this.listener.showMainScreen();
    }
    // The select key or game action 9 cancels whenever the box is shown, the back key only while
    // the static cancelable flag is set; both paths hide first, then ask the listener to cancel.
    if (((keyCode == selectKey) || (i == 9)) && (this.shown))
    {
      hide();
      this.listener.cancelTask();
      this.shown = false;
    }
    else if ((keyCode == this.backKey) && (cancelable) && (this.shown))
    {
      hide();
      this.listener.cancelTask();
      this.shown = false;
    }
  }
}
