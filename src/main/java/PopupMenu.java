/*
 * Draws a list of text items as a box above a given point on a canvas. It turns key presses into
 * moving the selection, scrolling, opening child menus and reporting the chosen item to a
 * ConnectionController. The owner calls keyPressed and keyHeld, polls isOpen and consumeDirty, and
 * calls paint. An open child menu receives the keys and is painted beside its row. Choosing an
 * item without a child closes the menu and calls handleAction with the item index and menuId.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A simple popup menu for MIDP.
 * Supports submenus and scrolling.
 */
public final class PopupMenu
{
  private int width = 0;
  private int height = 0;

  private String [] items = null;
  private PopupMenu [] subMenus = null;

  private Canvas canvas = null;

  private int selected = 0;

  private Font font;
  private int lineHeight;

  private ConnectionController listener = null;

  private boolean open = false;
  private boolean dirty = true;

  private int openIndex = -1;
  private final int menuId;

  private boolean scrollDown;
  private int scrollOffset = 0;

  /**
   * Static, so every construction resets these from PlatformDetector for all menus.
   */
  private static int KEY_SELECT;
  private static int KEY_BACK;
  private static int KEY_MENU;

  public PopupMenu(String [] items, Canvas canvas,
      ConnectionController listener, int menuId)
  {
    KEY_SELECT = PlatformDetector.keyLeft;
    KEY_BACK = PlatformDetector.keyClear;
    KEY_MENU = PlatformDetector.keyRight;
    this.items = items;
    this.canvas = canvas;
    this.listener = listener;
    this.menuId = menuId;
    subMenus = new PopupMenu[items.length];
    layout();
  }

  /**
   * Height is one line per item plus 6; width is the widest item, capped at canvas width minus 10,
   * plus 12. Three items with a 16-pixel font give a height of 54.
   */
  private void layout()
  {
    for(int i = 0; i < subMenus.length; i++) {
      subMenus[i] = null;
    }

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, PageWindow.fontSize);
    lineHeight = font.getHeight();

    height = lineHeight * items.length;
    height += 6;

    int widest = 0;
    int maxWidth = canvas.getWidth() - 10;

    for(int i = 0; i < items.length; i++) {
      int w = font.stringWidth(items[i]);
      if (w > widest) {
        if (w > maxWidth) w = maxWidth;
        widest = w;
      }
    }

    width = widest + 12;
  }

  /** Handles key presses to navigate the menu. */
  public final void keyPressed(int keyCode)
  {
    final int ga = canvas.getGameAction(keyCode);

    // While a child is open it gets the key first; this menu then only updates which child it
    // tracks, or closes too.
    if(openIndex != -1) {
      subMenus[openIndex].keyPressed(keyCode);

      if(ga == Canvas.LEFT || ga == Canvas.KEY_NUM4) {
        if(!subMenus[openIndex].isOpen()) {
          openIndex = -1;
        }

        dirty = true;

      } else if (ga == KEY_BACK || ga == KEY_MENU || ga == Canvas.KEY_NUM7) {
        openIndex = -1;
        close();
      }

      return;
    }

    if(ga == Canvas.LEFT || ga == Canvas.KEY_NUM4) {
      close();

    } else if(ga == Canvas.DOWN) {
      scrollDown = true;
      // Up and down wrap around, so down from the last item selects the first.
      selected = (selected < (items.length - 1)) ? (selected + 1) : 0;
      canvas.repaint();

    } else if(ga == Canvas.UP) {
      scrollDown = false;
      selected = (selected > 0) ? (selected - 1) : (items.length - 1);
      canvas.repaint();

    } else if(ga == Canvas.RIGHT) {
      if(subMenus[selected] != null) {
        openIndex = selected;
        subMenus[selected].open();
      }

    } else if((keyCode == KEY_BACK) || (keyCode == KEY_MENU) || ga == Canvas.GAME_A) {
      close();
      scrollOffset = 0;

    } else if((ga == Canvas.FIRE) || (keyCode == KEY_SELECT)) {
      if(subMenus[selected] != null) {
        openIndex = selected;
        subMenus[selected].open();

      } else {
        close();
        listener.handleAction(selected, menuId);
      }
    }
  }

  /**
   * Repeats only up and down, sending them to the open child if there is one.
   */
  public final void keyHeld(int keyCode)
  {
    final int ga = canvas.getGameAction(keyCode);
    if(ga == Canvas.DOWN || ga == Canvas.UP) {
      if(openIndex != -1)
        subMenus[openIndex].keyHeld(keyCode);
      else
        keyPressed(keyCode);
    }
  }

  /**
   * Also polls the open child: once it has closed, for example after a leaf was chosen, this menu
   * closes too, so a chain of menus shuts together.
   */
  public final boolean isOpen()
  {
    if(openIndex != -1) {
      if(!subMenus[openIndex].isOpen()) {
        open = false;
        openIndex = -1;
        dirty = true;
      }
    }

    return open;
  }

  /**
   * Returns true once per change since the last call, so the owner can repaint only when needed.
   */
  public final boolean consumeDirty()
  {
    if(dirty) {
      dirty = false;
      return true;
    }

    return false;
  }

  public final void open()
  {
    open = true;
    dirty = true;
    // The selection resets to the first item, but scrollOffset is kept.
    selected = 0;
    canvas.repaint();
  }

  public final void close()
  {
    open = false;
    dirty = true;
    canvas.repaint();
  }

  private int rowY(int rowFromBottom)
  {
    return ((items.length - rowFromBottom - 1) * lineHeight);
  }

  public final void paint(Graphics g, int x, int y)
  {
    // The box grows upward from y; if that would go above the screen top, it is placed at y 2.
    int yOpen = y - height;
    int xOpen = x;

    g.setColor(ConnectionController.selectionColor);

    // Flip left if the menu would go off-screen to the right
    if(x + width - 6 > g.getClipWidth()) {
      xOpen = canvas.getWidth() - width + 6;
    }

    // Flip top if the menu clips off the top of the screen
    if(yOpen < 0) {
      yOpen = 2;
    }

    final int ySpaceLeft = g.getClipHeight() - yOpen - lineHeight;
    // maxItems is how many rows fit below the box top; when the list is longer, the box is shifted
    // by scrollAdj and scrollOffset follows the selection.
    final int maxItems = (ySpaceLeft - 2) / lineHeight;

    int scrollAdj = 0, ty = yOpen;

    if ((items.length - 1) >= maxItems) {
      scrollAdj = ySpaceLeft - (maxItems * lineHeight) - 7;
      ty += scrollAdj;
    }

    g.fillRect(xOpen, ty, width, height);
    g.setColor(ConnectionController.textColor);
    g.drawRect(xOpen, ty, width - 1, height - 1);

    ty += 3;

    g.setFont(font);

    // scrollOffset moves one row when the selection leaves the visible range. After wrapping to
    // the last item it jumps so the last maxItems rows show, and it resets after wrapping to the
    // first. With 10 items and maxItems 4, wrapping up gives 9 - 3 = 6, showing rows 6 to 9.
    if (items.length -1 >= maxItems) {
      if(scrollDown && selected >= (maxItems + scrollOffset)) {
        if(scrollOffset + maxItems <= items.length -1) {
          scrollOffset++;
        }

      } else if(!scrollDown && selected < scrollOffset) {
        if(scrollOffset > 0) {
          scrollOffset --;
        }

      } else if(!scrollDown && selected == items.length - 1) {
        scrollOffset = selected - (maxItems - 1);

      } else if(selected == 0) {
        scrollOffset = 0;
      }
    }

    for(int i = scrollOffset; i < items.length; i++) {
      if(selected == i) {
        // Selected item: highlight bar with the selection text colour.
        g.setColor(0x962828);
        g.fillRect(xOpen, ty, width, lineHeight);
        g.setColor(ConnectionController.selectionTextColor);
        g.drawString(items[i], xOpen + 6, ty, Graphics.LEFT | Graphics.TOP);

        // Items that have a child menu get a right-pointing triangle at the row's right edge.
        if(subMenus[i] != null) {
          g.fillTriangle(xOpen + width - 6, ty + 4, xOpen + width - 6, ty + 10, xOpen + width, ty + 7);
        }

        g.setColor(ConnectionController.textColor);
      } else {
        g.drawString(items[i], xOpen + 6, ty, Graphics.LEFT | Graphics.TOP);

        if(subMenus[i] != null) {
          g.fillTriangle(xOpen + width - 6, ty + 4, xOpen + width - 6, ty + 10, xOpen + width, ty + 7);
        }
      }

      ty += lineHeight;
    }

    // Paint the open submenu, if any
    if(openIndex != -1) {
      // The child is drawn 30 pixels to the right, its base raised by the rows below the opened
      // item; with 5 items, 16-pixel lines and openIndex 1, that is 48 pixels.
      int ty2 = y - rowY(openIndex);
      subMenus[openIndex].paint(g, x + 30, ty2);
    }
  }

  public final void setSubMenu(PopupMenu menu, int index)
  {
    subMenus[index] = menu;
  }
}
