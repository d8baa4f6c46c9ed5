import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Represents a visual object for presentation on BrowserScreen canvas.
 * Contains generic information for many different kind of objects.
 *
 */
public final class BrowserItem {

  /**
   * Item type.
   */
  public char kind;

  public String key;

  public String value;

  /**
   * Action to perform in case of click on element.
   */
  public String url;

  public String[][] keys;

  public String[][] values;

  public boolean[][] checked;

  public int filled;

  public boolean visible;

  public int columns;

  public int page;

  /**
   * True - in case of multiple selection.
   */
  public boolean multi;

  public int count;

  /**
   * Sum of the option label lengths of a multi object, each counted twice.
   */
  public int totalLength;

  /**
   * Vertical offset for placing a check box into its line.
   */
  public int offsetY;

  /**
   * Left element coordinate for drawing.
   */
  public int x;

  /**
   * Width of an 'i' kind element.
   */
  public int width;

  /**
   * Maximal width of this drawing area.
   */
  private int maxWidth;

  /**
   * Height of an 'i' kind element.
   */
  public int height;

  /**
   * Display string for this object.
   */
  public String label = null;

  /**
   * Special screen for list items proceed.
   */
  public ItemList screen;

  /**
   * True for a search field without a stored search entry; its box is drawn
   * with the grey background.
   */
  public boolean active;

  /**
   * Optional icon for special kind objects such as image button.
   */
  public Image icon;

  /**
   * Placeholder text drawn while the field value is empty.
   */
  private String hint;

  /**
   * Optional caption returned by getText().
   */
  public String text;

  /**
   * Form the control belongs to; a submit sends the controls of its form.
   */
  public int formId;

  /**
   * True when a change submits the form.
   */
  public boolean hasScript;

  /**
   * Number of the page link that this control's tag starts.
   */
  public int linkIndex;

  /**
   * True for a text field that cannot be edited.
   */
  public boolean readOnly;

  /**
   * Visible rows of a select list or text area.
   */
  public int rows;

  public BrowserItem(final char type, final String key, final String value,
      final String url, final String icon, final int x, final int maxWidth) {
    this.columns = 13;
    this.filled = 0;
    this.visible = false;
    this.page = 0;
    this.count = 0;
    this.totalLength = 0;
    this.keys = null;
    this.values = null;
    this.checked = null;
    this.active = false;
    this.focus = -1;
    this.kind = type;
    this.key = key;
    this.value = value;
    this.url = url;
    this.selected = false;
    this.multi = false;
    this.x = x;
    this.maxWidth = maxWidth;
    this.label = null;
    if (icon != null) this.icon = PageWindow.loadImageResource(icon);
    if (url != null) {
      if (url.equals("goto:///")) {
        this.hint = "www.";
        return;
      }
      // The search code is read from the URL suffix. -1 gives the default hint and text, -2 marks
      // the box active, and any other code loads the stored entry text and icon.
      if (url.startsWith("search:///") && type == 'x') {
        final int code = PageWindow.parseSuffixInt(url);
        if (code != -1) {
          if (code == -2) active = true;
          else {
            active = false;
            this.text = this.hint = (String) PageWindow.getSessionField(code, 1);
            final byte[] d = (byte[]) PageWindow.getSessionField(code, 2);
            if (d != null) {
              this.icon = PageWindow.getOrLoadImage(
                  "setsrh:///" + code, d);
            }
          }
          // Runs after the icon is set, because getHeight for 'x' grows with the icon height. This
          // keeps room for a square box beside the field.
          this.maxWidth -= getHeight() + 1;
        } else {
          this.hint = BrowserScreen.lookupString(97);
          this.text = BrowserScreen.lookupString(51);
        }
      } else if (url.equals(BrowserScreen.commandKey(101))
          && key.equals("t")
          && PageWindow.iconData != null
          && PageWindow.iconData.length > 0) {
        // A button on command 101 with key "t" takes its icon from the bytes in iconData.
        this.icon = Image.createImage(PageWindow.iconData, 0,
            PageWindow.iconData.length);
      }
    }
  }

  /**
   * Checked state of check box and radio button items.
   */
  public boolean selected;

  public int focus;

  public BrowserItem(final char type, final String key, final String value,
      final String url, final boolean selected, final int x, final int maxWidth) {
    this(type, key, value, url, (String) null, x, maxWidth);
    this.selected = selected;
  }

  /**
   * Creates a selection element with room for count options.
   */
  public BrowserItem(final char type, final String key, final String value,
      final String url, final int x, final int maxWidth, final boolean multi,
      final int count) {
    this(type, key, value, url, (String) null, x, maxWidth);
    this.multi = multi;
    this.count = count;
    // Options are stored in pages of 50. A count of 120 gives three pages of 50, 50 and 20, and a
    // count of 100 gives two full pages.
    int size = count / 50;
    int rest = count % 50;
    this.keys = new String[size + (rest > 0 ? 1 : 0)][];
    this.values = new String[size + (rest > 0 ? 1 : 0)][];
    this.checked = new boolean[size + (rest > 0 ? 1 : 0)][];
    for (int i = 0; i < size + (rest > 0 ? 1 : 0); i++) {
      keys[i] = new String[i != size ? 50 : rest];
      values[i] = new String[i != size ? 50 : rest];
      checked[i] = new boolean[i != size ? 50 : rest];
    }
  }

  /**
   * Returns the caption, or the default string when none is set.
   */
  public final String getText() {
    if (text != null) return text;
    return BrowserScreen.lookupString(44);
  }

  /**
   * Returns icon to draw as the object own state.
   */
  private Image getStateIcon() {
    // State icons are used only while hideStateIcons is off. Odd indexes are the checked images.
    if (kind == 'c' && !PageWindow.hideStateIcons) return selected ? BrowserScreen.stateImages[1]
        : BrowserScreen.stateImages[0];
    else if (kind == 'r' && !PageWindow.hideStateIcons) return selected ? BrowserScreen.stateImages[3]
        : BrowserScreen.stateImages[2];
    return null;
  }

  /**
   * Returns height in pixels of drawable element. Depends on type.
   */
  public final int getHeight() {
    if (kind == 'h') return 0;
    if (kind == 'i') return height;
    if (kind == 'c' || kind == 'r') {
      Image img;
      if ((img = getStateIcon()) != null) return (short) (img.getHeight() + 2);
      return BrowserScreen.lineHeight(BrowserScreen.smallFont, false);
    }
    short h = BrowserScreen.lineHeight(BrowserScreen.smallFont, false);
    if (kind == 'x' && icon != null) h = (short) Math.max(icon.getHeight(), h);
    if (kind == '%') h = (short) Math.max(12, h);
    // Leaves 8 px for the border and the 3 px text inset on each side.
    h += 8;
    return h;
  }

  /**
   * Returns width in pixels of drawable element. Depends on type and size of
   * drawing label.
   */
  public final int getWidth(final boolean border) {
    if (kind == 'h') return 0;
    if (kind == 'i') return width;
    if (kind == '%') return getHeight();
    if (kind == 'x' || kind == 'p' || kind == 'a') return maxWidth;
    if (kind == 'c' || kind == 'r') {
      Image img;
      if ((img = getStateIcon()) != null) return img.getWidth() + (border ? 1 : 5);
      return BrowserScreen.lineHeight(BrowserScreen.smallFont, false);
    }
    // Selection lists are sized by the width of "x" times columns plus room for the arrow box.
    // With a 5 px "x" and a height of 21 this is 95 px plus padding, capped at maxWidth.
    final String s = kind != 's' ? value : "x";
    int width = BrowserScreen.measureText(BrowserScreen.smallFont, s, false);
    if (kind == 's') width = width * columns + getHeight();
    width += 9;
    return Math.min(width, maxWidth);
  }

  /**
   * Renders element on specified 'g' graphics context.
   * @param line height of the line the element is placed in.
   */
  public final void draw(final Graphics g, final int sx, final int sy,
      final int line) {
    if (kind == 'h' || kind == 'i') return;
    int currWidth = getWidth(false) - 1;
    final int currHeight = getHeight() - 1;
    int x = sx + 1;
    int y = sy + 1;
    currWidth -= 1 + 1; // substract border width
    int h = currHeight - 2;
    String value;
    int fColor = 0;
    final int itemColor = 0xf8f8f8;
    final int activeColor = 0xcccccc;
    int textColor = 0x222222;
    int color = itemColor;
    if ((kind == 'b' || kind == 'u' || kind == 'e')) color = 0xffffff;
    final boolean disabled = (kind == 's' || kind == '%');
    if (disabled) fColor = 0x555555;
    if (kind == 'c') {
      // Shift binds looser than minus, so this is (line - height) / 2. For a line of 30 and a
      // height of 20 it is 5, which centers the box vertically.
      offsetY = line - getHeight() >> 1;
      int n = y + offsetY;
      Image img;
      if ((img = getStateIcon()) != null) {
        g.setColor(color);
        g.fillRect(x, n, currWidth, h);
        g.drawImage(img, x, n, Graphics.TOP | Graphics.LEFT);
        return;
      }
      BrowserScreen.drawButton(g, color, x, n, currWidth, h, icon);
      if (selected) {
        g.setColor(textColor);
        g.drawLine(x + 2, n + 2, x + 2 + (currWidth - 4), n + 2
            + (h - 4));
        g.drawLine(x + 2 + (currWidth - 4), n + 2, x + 2, n + 2
            + (h - 4));
      }
      return;
    }
    if (kind == 'r') {
      Image img;
      if ((img = getStateIcon()) != null) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        return;
      }
      // Centers the 8 px circle in the item width.
      final int off = currWidth - 8 >> 1;
      g.setColor(color);
      g.fillArc(x + off, y + off, 8, 8, 0, 360);
      g.setColor(fColor);
      g.drawArc(x + off, y + off, 8, 8, 0, 360);
      if (selected) {
        g.setColor(textColor);
        g.fillArc(x + off + 1, y + off + 1, 8 - 2, 8 - 2, 0, 360);
      }
      return;
    }
    value = this.value;
    // placeholder text for an empty edit field
    if (hint != null) {
      if (value == null || value.length() == 0) {
        value = hint;
        textColor = 0x888888;
      } else textColor = 0x000000;
    }
    // Masks the text with one '*' per character, which needs value to be non-null.
    if (kind == 'p') {
      value = "";
      for (int i = 0; i < this.value.length(); i++)
        value += "*";
    }
    if (kind == 'x' || kind == 'p' || kind == 'a' || kind == 's' || kind == '%') {
      if ((kind != '%'))
        BrowserScreen.drawButton(g, active ? activeColor : color, x, y, currWidth,
            h, icon);
      if (kind == 's' || kind == '%') {
        if (kind == '%') {
          PageWindow.drawBeveledBox(g, x + currWidth - h, y, h + 1, h);
        } else {
          PageWindow.drawBeveledBox(g, x + currWidth - h + 1, y, h, h);
        }
        g.setColor(0x000000);
        // Lines of length 6, 4, 2 and 0, each one pixel lower and further right, draw a downward
        // arrow.
        int listx = x + currWidth - h / 2 - 3;
        int listy = y + h / 2 - 1;
        for (int i = 6; i >= 0; i -= 2) {
          g.drawLine(listx, listy, listx + i, listy);
          listx++;
          listy++;
        }
        // Keeps the text out of the arrow box.
        currWidth -= h;
      }
      x += 3;
      y += 3;
      currWidth -= 6;
      h -= 6;
    }
    if ((kind == 'b' || kind == 'u' || kind == 'e')) {
      PageWindow.drawBeveledBox(g, x, y, currWidth + 1, h);
      x += 3;
      y += 3;
      currWidth -= 6;
      h -= 6;
    }
    g.setColor(textColor);
    // Save the clip to restore it after drawing the text.
    final int clipX = g.getClipX();
    final int clipY = g.getClipY();
    final int clipW = g.getClipWidth();
    final int clipH = g.getClipHeight();
    // Keeps text inside the field box. The saved clip is restored at the end.
    g.clipRect(x, y, currWidth + 1, h + 1);
    // Drawing multi-select text values.
    if (kind == 's' && checked != null && keys != null) {
      boolean picked = false;
      for (int i = 0; i < count; i++) {
        // Shows the first checked option, or "..." once a second one is found.
        if (checked[i / 50][i % 50] && keys[i / 50][i % 50] != null) {
          if (picked) {
            value = "...";
            break;
          }
          picked = true;
          value = keys[i / 50][i % 50];
        }
      }
    }

    if (value != null) {
      // The label is truncated once and cached. Later changes to value or width show only after
      // label is set back to null.
      if (label == null)
        label = BrowserScreen.truncateText(BrowserScreen.smallFont, value, currWidth, false);
      int tX = x, tY = y;
      // Text starts after the icon, with a 3 px gap.
      if (icon != null) tX += icon.getWidth() + 3;
      BrowserScreen.drawText(g, BrowserScreen.smallFont, label, tX, tY, Graphics.TOP
          | Graphics.LEFT, color, false);
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public final void selectIndex(final int index) {
    // Single selection clears every page, then checks the index on the current page only.
    if (kind != 's' || checked == null || index < 0
        || index >= checked[page].length) return;
    for (int i = 0; i < checked.length; i++)
      checked[i] = new boolean[checked[i].length];
    if (values[page][index] != null) checked[page][index] = true;
  }

  public final void setChecked(boolean[] checked) {
    // Ignored when the array is longer than the filled count or the current page. Slots with no
    // value are forced false, and the given array becomes the page itself.
    if (kind != 's' || this.checked == null || checked.length > filled
        || values.length <= page || checked.length > this.checked[page].length)
      return;
    for (int i = 0; i < checked.length; i++)
      if (checked[i] && values[page][i] == null) checked[i] = false;
    this.checked[page] = checked;
  }

  public final String getQuery() {
    String query = "";
    // Emits key=value for each checked option, joined by "&". Plain values "1" and "3" under key
    // "c" give "c=1&c=3".
    if (kind == 's') {
      boolean empty = true;
      for (int i = 0; i < count; i++) {
        String value = values[i / 50][i % 50];
        if (!checked[i / 50][i % 50]) continue;
        if (empty == false) query += "&";
        empty = false;
        query += PageWindow.urlEncode(key, true, true) + "=" + PageWindow.urlEncode(value, true, true);
      }
      return query;
    }
    // Values of the "cv" key are encoded with both encoding flags off.
    boolean free = !"cv".equals(key);
    if (key != null && value != null && kind != 'o') {
      query = PageWindow.urlEncode(key, true, true) + "=" + PageWindow.urlEncode(value, free, free);
    }
    return query != null ? query : "";
  }

  public final void addPair(final String key, final String value, final boolean checked) {
    if (key == null || value == null) return;
    // Ignored once count options are filled. In single selection, page follows the page of a
    // checked option.
    if (this.kind == 's' && keys != null &&
        values != null && this.checked != null && this.filled < this.count) {
      int j = filled / 50;
      int k = filled % 50;
      keys[j][k] = key;
      values[j][k] = value;
      this.checked[j][k] = checked;
      if (multi == false && checked) page = j;
      totalLength += key.length() << 1;
      filled++;
      columns = 13;
    }
  }

  /**
   * Only page 0 is shifted, and its arrays keep the old length. Removing index 1 from [a,b,c]
   * leaves [a,c,null] with count 2.
   */
  public final void removeAt(final int index) {
    if (index == -1) return;
    final String[] keys = new String[this.count];
    final String[] values = new String[this.count];
    final boolean[] checks = new boolean[this.count];
    int j = 0;
    for (int i = 0; i < count; i++) {
      if (i != index) {
        keys[j] = this.keys[0][i];
        values[j] = this.values[0][i];
        checks[j++] = this.checked[0][i];
      }
    }
    this.keys[0] = keys;
    this.values[0] = values;
    this.checked[0] = checks;
    this.count--;
  }

  /**
   * Grows page 0 by one option whose value is its own index: with count 2 the new value is "2".
   */
  public final void appendKey(final String value) {
    final String[] keys = new String[++this.count];
    final String[] values = new String[this.count];
    final boolean[] checks = new boolean[this.count];
    int j = 0;
    for (int i = 0; i < keys.length - 1; i++) {
      keys[j] = this.keys[0][i];
      values[j] = this.values[0][i];
      checks[j++] = this.checked[0][i];
    }
    keys[j] = value;
    values[j] = String.valueOf(keys.length - 1);
    checks[j] = false;
    this.keys[0] = keys;
    this.values[0] = values;
    this.checked[0] = checks;
  }

  public final void show(final BrowserScreen browser, final int key) {
    if (PageWindow.fullScreenEnabled) browser.setFullScreenMode(false);
    // The list screen is built once and reused on later calls.
    if (screen == null) {
      if (kind == 's' && multi)
        screen = new ItemList(BrowserScreen.lookupString(45), List.MULTIPLE,
            this);
      else if (PageWindow.platformMode != 1 && PageWindow.platformMode != 3)
        screen = new ItemList(BrowserScreen.lookupString(45), List.IMPLICIT,
            this);
      else screen = new ItemList(BrowserScreen.lookupString(45), List.EXCLUSIVE,
            this);
      screen.addCommand(PageWindow.cmdOk);
      screen.addCommand(BrowserScreen.cmdCancel);
      if (this.key.equals("cv")) {
        screen.addCommand(BrowserScreen.cmdNew);
        screen.addCommand(PageWindow.cmdDelete);
      }
      // The next command appears only when there is more than one page of options.
      if (count > 50) screen.addCommand(BrowserScreen.cmdNext);
      PageWindow.addBackCommand(screen);
      screen.setCommandListener(browser);
    }
    browser.ignoreCommand = PageWindow.slowDevice && key == Canvas.FIRE;
    browser.listScreen = screen;
    browser.ready = false;
    browser.display.setCurrent(browser);
    // The canvas task starts after 10 ms and repeats every 50 ms.
    browser.timer.schedule(new CanvasTask(browser, 14), 10,
        50);
  }
}
