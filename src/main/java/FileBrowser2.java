/*
 * Shows a folder listing of FileEntry rows with icons, a cursor and multi-selection, and doubles
 * as a full-screen image preview. setEntries sorts the incoming array with entry 0 kept first as
 * the ".." parent row, then sets the title and the cursor. paint draws the rows from topIndex and,
 * after a return from a folder or opened item, pops the saved cursor from the history stack that
 * keyPressed pushes onto. keyPressed moves the cursor through moveCursor or hands opening, going
 * back and numbered actions to the ConnectionController host. When fullScreen is on, paint fits
 * previewImage to the canvas once and draws it, while keys go first to handlePanZoom and then step
 * to the next image entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser2 extends ScrollBar {
   /**
    * Sorted listing; entry 0's url holds the current path, and that row is drawn as "..". A null
    * array means no connection.
    */
   private FileEntry[] entries;
   private ConnectionController host;
   
   /**
    * Index into entries of the highlighted row. Row 1 is the first real entry after the parent
    * row.
    */
   private  int cursor;
   
   
   private int topIndex; //top visible on screen
   private Font normalFont;
   private Font boldFont;
   /**
    * Recomputed on every paint from the clip height, so it stays 0 until the first paint.
    */
   private int visibleRows;
   private int rowHeight;
   private int fontHeight;

   /**
    * Time of the last FIRE press, used to tell a second press within 600 ms from a single one.
    */
   private long lastClickTime;

   
   /**
    * Index of the next free slot in the history stack of cursor positions. Entering a folder or
    * opening an item pushes; paint pops when restoreCursor is set.
    */
   private int historyTop; 
   /**
    * Carried across paints by passing it into drawScrollBar and storing the result. It is reset to
    * 0 on each navigation.
    */
   private int scrollPos;
   
   /**
    * Offset of the zoomed image centre from the canvas centre. It moves in 20 px steps and is
    * clamped to half the image size.
    */
   private int panX;
   private int panY;
   public  Image previewImage;
   /**
    * Copy of previewImage fitted to the canvas, kept until the preview closes.
    */
   private Image scaledPreview;
   /**
    * When set, drawPreview draws the full-size previewImage shifted by panX/panY instead of the
    * fitted copy.
    */
   private boolean zoomed;

   private static int cancelKey;
   private static int menuKey;
   
   /**
    * Shared by all instances and reloaded by each constructor.
    */
   private static Image upIcon = null;
   private static Image closeIcon = null;
   /**
    * Slot 0 is the folder icon and slot 1 the generic file icon. Slots 2 to 5 match the type flags
    * 3 to 6 that getFileType returns, because drawIcon uses slot j-1 for flag j.
    */
   private static Image[] icons;
   private static Image[] highlightedIcons;

   /**
    * Set just before an item is opened. The next setEntries then keeps the cursor (unless
    * fileOpened is set) and clears this flag.
    */
   private boolean enteredFolder;
   private boolean fileOpened;
   
   /**
    * With the openInOpera setting, a double press builds a full URL for the entry and opens it in
    * the browser instead of opening the item.
    */
   public boolean pathMode;
   
   private boolean allSelected;
   
   /**
    * Tells the next paint to pop the saved cursor from history. paint clears it after that one
    * use.
    */
   private boolean restoreCursor = false;
   
   /**
    * Starts with no listing, so paint shows the disconnected screen until setEntries is called.
    */
   public FileBrowser2(CanvasHolder canvasHolder, ConnectionController host) {
   	  super(canvasHolder, "Нет соед.");
   	  pathMode=false;
   	  allSelected=false;
      this.host = host;
      lastClickTime = 0;
      cursor = 0;
      topIndex = 0;

      entries = null;
      visibleRows = 0;
      scrollPos = 0;

      try {
         cancelKey = PlatformDetector.keyClear;
         menuKey = PlatformDetector.keyBack;
         upIcon = Image.createImage("/pic/up.png");
         closeIcon = Image.createImage("/pic/fileclose.png");
         icons = new Image[6];
         icons[0] = Image.createImage("/pic/folder.png");
         icons[1] = Image.createImage("/pic/document.png");
         icons[2] = Image.createImage("/pic/web.png");
         icons[3] = Image.createImage("/pic/image.png");
         icons[4] = Image.createImage("/pic/zip.png");
         icons[5] = Image.createImage("/pic/rar.png");

         highlightedIcons = new Image[6];
         highlightedIcons[0] = Image.createImage("/pic/folder_h.png");
         highlightedIcons[1] = Image.createImage("/pic/document_h.png");
         highlightedIcons[2] = Image.createImage("/pic/web_h.png");
         highlightedIcons[3] = Image.createImage("/pic/image_h.png");
         highlightedIcons[4] = Image.createImage("/pic/zip_h.png");
         highlightedIcons[5] = Image.createImage("/pic/rar_h.png");

      } catch(Exception e) {}
      
      // Font.getFont takes face, style and size, and style 0 is plain while 1 is bold. Rows are
      // spaced by the plain font height.
      normalFont = Font.getFont(0, 0, PageWindow.fontSize);
      boldFont = Font.getFont(0, 1, PageWindow.fontSize);
      fontHeight = normalFont.getHeight();
      rowHeight = fontHeight;
      panY = 0;
      panX = 0;
   }

   /**
    * The array is sorted in place and the same reference is kept.
    */
   public final void setEntries(FileEntry[] entries, String title) {
	  this.entries=sortEntries(entries);
	  
      try {
         // A null title is taken from the last path segment of entry 0's url. A null or empty
         // array throws here, which selects the fallback title.
         if(title == null)  title = this.getLastSegment(this.entries[0].url);
      } catch(Exception e) {
         title = "Локально";
      }

      if(entries != null) {
         this.normalFont.stringWidth(entries[0].url);
         ((Displayable) super.canvas.getCanvas()).getWidth();
         icons[0].getWidth();
         super.title = title;
      } else {
         super.title = "Нет соед.";
      }
      
      // The cursor is kept only when the listing arrives after an item was opened that was not an
      // archive. Folder entry and going back land on row 1, and paint's history restore then fixes
      // the position after a return.
      if(!enteredFolder || fileOpened) {
         fileOpened = false;
         cursor = 1;
         topIndex = 0;
      }
      enteredFolder = false;
      this.repaint();
   }

   /**
    * Key -11 is still handled with an empty listing, because it maps to a host action.
    */
   public final void keyPressed(int keyCode) {
      if((this.entries == null || this.entries.length <= 0) && keyCode != -11) {
         return;
      }
      
      int gameAction = super.canvas.getCanvas().getGameAction(keyCode);
      // In preview mode a handled pan or zoom key only repaints. A false result means "show the
      // next image": the loop below moves until the cursor rests on an entry with flag 4, and that
      // entry is then opened.
      if(super.fullScreen) {
      	  if(handlePanZoom(keyCode)) {
      		  repaint();
      		  return;
      	  }
      	  
          // RIGHT and LEFT would page by visibleRows in moveCursor, so they become single steps to
          // the next or previous image.
          if (gameAction == Canvas.RIGHT) gameAction = Canvas.DOWN;
          else if (gameAction == Canvas.LEFT) gameAction = Canvas.UP;

          // move on until the cursor stands on the next image entry
          while(!moveCursor(gameAction) || !entries[cursor].hasFlag((byte)4));
              
          enteredFolder = true;
          host.openItem(false);
          return;
      }

      // Key 1 also equals '1', so this test wins over the '1' case in the switch below.
      if(keyCode == cancelKey || keyCode == Canvas.KEY_NUM1 || keyCode == -12) {
          restoreCursor = true;
          scrollPos=0;
          host.goBack(this);
          return;
      }

      // Each listed key maps to an (a, c) pair for host.handleAction. Keys not listed go on to the
      // menu key and navigation.
      int c=0;
      int a=0;
      boolean act=true;
      switch(keyCode) {
         case -11:
            c=6; a=0;break;
         case '#':
            c=1; a=0;break;
         case '0':
            c=2; a=2;break;
         case '1':
            c=1; a=2;break;
         case '2':
            c=3; a=2;break;
         case '3':
            c=3; a=1;break;
         case '4':
            c=1; a=1;break;
         case '5':
            c=2; a=4;break;
         case '6':
            c=2; a=1;break;
         case '7':
            c=1; a=1;break;
         case '8':
            c=3; a=3;break;
         case '9':
            c=3; a=5;break;
         default:
            act=false; break;
      }
      if(act) {
         host.handleAction(a,c);
         return;
      }
      if(keyCode == menuKey){
         host.deleteOrMark(true);
         return;
      }

      if(gameAction==Canvas.FIRE) {
         FileEntry entry=entries[cursor];
         allSelected=false;
         // The parent row (cursor 0) goes back instead of opening, with the cursor restored on the
         // next paint. Any other folder pushes the cursor first, so a later return can restore it.
         if(entry.isFolder()) {
            scrollPos=0;
            if(cursor>0) {
               // History is a stack of cursor positions capped at its 128 slots. Once full, the top
               // slot is overwritten instead of growing.
               history[historyTop<history.length-1?historyTop++:historyTop] = cursor;
               host.openPanelPath(entry.url, this);
            } else {
               restoreCursor=true;
               host.goBack(this);
            }

            return;}
         long now = System.currentTimeMillis();

         // a second press within 600 ms opens the entry
         if(now-lastClickTime < 600) {
            // The first press of the pair toggled the selection, so the selection is cleared
            // before opening.
            entry.selected=false;
            if(pathMode && host.engine.settings.openInOpera) {
               String pathPrefix=entries[0].url;

               // A root prefix "/" gets no extra slash. E.g. prefix "/sd" and entry "a.txt" give
               // "/sd/a.txt" after serverName.
               if(pathPrefix.length()>1) pathPrefix+="/"; 

               host.currentPath=host.serverName+pathPrefix+entry.url;
               lastClickTime = now;
               host.openInBrowser();
               return;
            }
            enteredFolder = true;

            // Types 5 and 6 set fileOpened, so the next setEntries resets the cursor. They also
            // set archiveShown, which holds off the cursor restore in paint.
            if(entry.hasFlag((byte)6) || entry.hasFlag((byte)5)) {
               fileOpened=true;
               super.archiveShown=true;
            }

            host.openItem(false);
            restoreCursor=true;

            // Saved after opening so that paint can put the cursor back on this entry when the
            // user returns.
            history[historyTop<history.length-1?historyTop++:historyTop] = cursor;
            return;
         }
         // A single press only toggles selection and starts the 600 ms window for a second press.
         lastClickTime=now;
         entry.selected = !entry.selected;
      }

      // Only the four direction actions make moveCursor return true, so FIRE and other keys end
      // here without a repaint.
      if(this.moveCursor(gameAction)) {
         this.repaint();
      }
   }

   /**
    * Outside preview mode, only UP and DOWN auto-repeat, through the same keyPressed path.
    */
   public final void keyRepeated(int keyCode) {
      if(this.entries != null) {
         if(!super.fullScreen) {
        	 int action=super.canvas.getCanvas().getGameAction(keyCode);
        	 if(action==Canvas.DOWN || action==Canvas.UP) this.keyPressed(keyCode);
            return;
         }
      }
   }

   /**
    * RIGHT/LEFT page by visibleRows and UP/DOWN step by one, with topIndex kept so the cursor
    * stays on screen. The method returns false for any other action. Example with 20 entries and 8
    * rows, cursor 3 and top 0: RIGHT gives cursor 11 and top 8. A second RIGHT gives cursor 19,
    * and top 16 is clamped to 12.
    */
   private boolean moveCursor(int gameAction) {
      int entriesLen = this.entries.length;
      boolean scrolled = true;

      if(gameAction == Canvas.RIGHT) {
         if(cursor < entriesLen - visibleRows) {
            cursor += visibleRows;
            if(topIndex <= cursor - visibleRows) {
               topIndex += visibleRows;
               if(topIndex > entriesLen - visibleRows) {
                  topIndex = entriesLen - visibleRows;
               }
            }
         } else if(cursor >= entriesLen - visibleRows) {
           // Near the end of the list, paging jumps to the last entry with the last full page
           // shown.
           cursor = entriesLen - 1;
            topIndex = entriesLen > visibleRows ? entriesLen - visibleRows : 0;
         } else if(cursor < visibleRows && entriesLen <= visibleRows) {
            topIndex = 0;
            cursor = entriesLen - 1;
         } else {
            topIndex = 0;
            cursor = 1;
         }
      } else if(gameAction == Canvas.DOWN) {
         if(cursor < entriesLen - 1) {
            ++cursor;
            // The cursor has moved past the bottom row, so the view scrolls by one.
            if(topIndex <= cursor - visibleRows) {
               ++topIndex;
            }
         } else {
            // Stepping down from the last entry wraps to row 1 and skips the parent row.
            topIndex = 0;
            cursor = 1;
         }
      } else if(gameAction == Canvas.LEFT) {
         // Example with 8 rows, cursor 11 and top 8: LEFT gives cursor 3, which is above top, so
         // top becomes 0.
         if(cursor > visibleRows) {
            cursor -= visibleRows;
            if(cursor < topIndex) {
               topIndex -= visibleRows;
               if(topIndex < 0) {
                  topIndex = 0;
               }
            }
         } else if(cursor > 0) {
            cursor = 0;
            topIndex = 0;
         } else {
            // From the parent row, paging up wraps to the last entry with the last page shown. Top
            // is clamped to 0 when all entries fit.
            cursor = entriesLen - 1;
            topIndex = cursor - visibleRows + 1;
            if(topIndex < 0) {
               topIndex = 0;
            }
         }
      } else if(gameAction == Canvas.UP) {
         if(cursor > 0) {
            --cursor;
            if(cursor < topIndex) {
               --topIndex;
               // A top of 1 is snapped to 0, so the parent row comes back into view as soon as
               // scrolling reaches it.
               if(topIndex == 1) {
                  topIndex = 0;
               }
            }
         } else {
            cursor = entriesLen - 1;
            topIndex = cursor - visibleRows + 1;
            if(topIndex < 0) {
               topIndex = 0;
            }
         }
      } else {
         scrolled = false;
      }

      return scrolled;
   }

   /**
    * Anchor 20 is TOP|LEFT. Row 0 gets the up icon.
    */
   private void drawIcon(int index, int x, int y, Graphics g) {
      if(index != 0) {
    	  Image[] iconSet = icons;
    	  boolean showHidden=host.engine.settings.showHidden; 
    	  
         	// With hidden/read-only shown, only entries with flag 1 and without flag 2 keep the
         	// plain set.
         	if(showHidden) {
	            if(!entries[index].hasFlag((byte)2) && entries[index].hasFlag((byte)1)) {
	            	iconSet =  icons;
	            } else {
	            	iconSet = highlightedIcons;
	            }
         	}
         
         // A file first gets the generic icon. The first type flag found from 3 to 6 then draws
         // its own icon on top, so a file without these flags keeps the generic one.
         if(!entries[index].isFolder()) {
            g.drawImage(iconSet[1], x, y, 20);
            
            for(int j = 3; j <= iconSet.length; ++j) {
               if(entries[index].hasFlag((byte)j)) {
                  g.drawImage(iconSet[j - 1], x, y, 20);
                  break;
               }
            }
         } else {
            g.drawImage(iconSet[0], x, y, 20);
         }
      } else {
         g.drawImage(upIcon, x, y, 20);
      }

   }

   /**
    * Maps an extension to the type code used as an entry flag: 3 for web pages, 4 for images, 5
    * for jar/zip-style archives and 6 for rar. Example: "Photo.JPG" gives ".jpg" and so 4. A name
    * without a dot makes substring(-1) throw, so it returns 0, as null does.
    */
   public static byte getFileType(String local) {
	  try {
	      String ext = local.toLowerCase().substring(local.lastIndexOf('.'));
	      if(ext.equals(".wml") || ext.equals(".html")) {
	         return 3;
	      } else if(ext.equals(".png") || ext.equals(".jpg") || ext.equals(".gif") || ext.equals(".bmp") || ext.equals(".ico")) {
	         return 4;
	      } else if(ext.equals(".jar") || ext.equals(".zip") || ext.equals(".sdt") || ext.equals(".scs")) {
	         return 5;
	      } else if(ext.equals(".rar")) {
	         return 6;
	      }
      } catch(Exception e) {}

      return 0;
   }

   /**
    * The icon is anchored HCENTER|BOTTOM on the clip centre and the text HCENTER|TOP just below
    * it. The cursor is reset so a new listing starts on row 1.
    */
   private void drawDisconnected(Graphics g) {
      int x = g.getClipX() + g.getClipWidth() / 2;
      int y = g.getClipY() + g.getClipHeight() / 2;
      g.drawImage(closeIcon, x, y, 33);
      y += 2;
      g.setFont(boldFont);
      g.setColor(0x565656);
      g.drawString("Не соединено", x, y, 17);
      this.cursor = 1;
      this.topIndex = 0;
   }

   public final void paint(Graphics g) {
      try {
         if(this.entries == null) {
            drawDisconnected(g);
            return;
         }
        
         if(super.fullScreen) {
         	// scalePreview returns false when no fitted copy was made (the image already fits, or
         	// memory ran out). The full image is then cached as the copy. With no image at all,
         	// preview mode ends and nothing is drawn this time.
         	if(!scalePreview()) {
         		scaledPreview=previewImage;
                
                if(scaledPreview==null) {
                	super.fullScreen = false;
                	return;
                }
         	}
         	// A false result from drawPreview means the preview failed and was closed, so the list
         	// is drawn instead.
         	if(drawPreview(g)) return;
            
         }

         int x = g.getClipX();
         int y = g.getClipY() + 3;
         // Text starts 7 px past the folder icon width. Icons are drawn at x+1.
         int xOffset = x + icons[0].getWidth() + 7;
         // A 3 px top margin is kept. Example: clip height 303 with a 15 px font gives 20 rows.
         this.visibleRows = (g.getClipHeight() - 3) / fontHeight;
         
         g.setFont(normalFont);

         
         // Returning from a folder or an opened item pops the saved cursor, unless archiveShown is set.
         // The current slot is cleared first. A position past the list end falls back to entry 1,
         // and the restored row is placed three rows below the top when possible.
         if(restoreCursor && !super.archiveShown) {
	         history[historyTop] = 0;
	         cursor = history[historyTop>0?--historyTop:historyTop];
	         if(cursor>=entries.length) cursor=1;
	         
	         topIndex = cursor - 3;
	         if(topIndex < 0) {
	            topIndex = 0;
	         }
         }
         
         // With only the parent row, it is the sole choice.
         if(entries.length==1) {
        	 cursor=0; 
         
         } else if(entries.length > visibleRows) {
            // The bar is shown only when rows overflow the screen. Its count leaves out the parent
            // row.
            scrollPos = drawScrollBar(g, entries.length - 1, restoreCursor?1:cursor, scrollPos, ConnectionController.textColor, 0x962828);
         }
         
         restoreCursor=false;

         for(int i = topIndex; i < topIndex + visibleRows && i < entries.length; ++i) {
            String label = entries[i].url;
            boolean truncate = false;

            // Drops two characters at a time until the label is at least 10 px narrower than the
            // text area, then marks the cut with "...".
            for(int textWidth=(g.getClipWidth() - xOffset);normalFont.stringWidth(label) >= textWidth-10;label=label.substring(0, label.length() - 2)) {
                truncate = true;
            }
            
            if(truncate) {
               label = label + "...";
            }

            g.setColor(ConnectionController.textColor);
            
            if(i==0)
            	label="..";

            // The cursor row's highlight is as wide as the label plus the icon area, and bold
            // marks a selected entry under the cursor. Other selected rows get a full-width fill.
            // Each branch sets the font again, so bold does not carry into later rows.
            if(cursor == i) {
               g.setColor(ConnectionController.highlightColor);
               g.fillRect(x, y, this.normalFont.stringWidth(label) + xOffset + 1, rowHeight);
               g.setColor(ConnectionController.selectionTextColor);
               if(entries[i].selected) g.setFont(boldFont);
            } else if(entries[i].selected) {
               g.setFont(normalFont);
               g.setColor(0x962828);
               g.fillRect(x, y, g.getClipWidth(), rowHeight);
               g.setColor(ConnectionController.textColor);
            } else {
            	g.setFont(normalFont);
            }
            
            g.drawString(label, xOffset, y, 20);
            drawIcon(i, x + 1, y, g);
            y += fontHeight;
         }
      } catch(ArrayIndexOutOfBoundsException e) { }
   }

   /**
    * With only the parent row, or a single entry, entry 0 is returned. Without a listing the
    * result is null.
    */
   public final FileEntry getSelectedEntry() {
      if(this.entries != null && this.entries.length > 1) {
         return this.entries[cursor];
      } else {
         return this.entries != null ? this.entries[0] : null;
      }
   }
   
   /**
    * Row 0 is the parent row and is never selected. Each call flips between selecting all and
    * clearing all.
    */
   public final void toggleSelectAll() {
	   if(this.entries != null) {
		   int i=1;
		   allSelected=!allSelected;
           for(; i <= this.entries.length - 1; ++i) 
        	   this.entries[i].selected=allSelected;
	   }
   }

   /**
    * Sorts in place by insertion sort over indices 1 and up: i starts at 2 and j stops at 1, so
    * entry 0 never moves. Keys are lowercased and folders get a "!" prefix, and '!' sorts below
    * letters and digits. Example: folder "Docs" becomes "!docs" and goes before file "a.txt". If
    * an exception occurs, the list is returned as far as it got.
    */
   private static FileEntry[] sortEntries(FileEntry[] list) {
      int len;
      int i;
      int j;
      if(list == null) {
         return null;
      } else {

         try {
            char[][] keyList = new char[list.length][];

            for(len = 0; len < list.length; ++len) {
               keyList[len] = (list[len].isFolder() ? "!" + list[len].url : list[len].url).toLowerCase().toCharArray();
            }

            for(i = 2; i < list.length; ++i) {
               for(j = i; j > 1; --j) {
                  // The loop compares up to the shorter length. changed starts true when the later
                  // key is shorter, which covers the prefix case.
                  len = keyList[j].length < keyList[j - 1].length ? keyList[j].length : keyList[j - 1].length;
                  boolean changed = keyList[j].length < keyList[j - 1].length;

                  for(int k = 0; k < len; ++k) {
                     if(keyList[j][k] < keyList[j - 1][k]) {
                        changed = true;
                        break;
                     }

                     if(keyList[j][k] > keyList[j - 1][k]) {
                        changed = false;
                        break;
                     }
                  }

                  // When no character differs, the shorter key (a prefix of the other) goes first
                  // and equal keys stay.
                  if(changed) {
                     char[] tmpKey = keyList[j - 1];
                     keyList[j - 1] = keyList[j];
                     keyList[j] = tmpKey;
                     FileEntry tmpEntry = list[j - 1];
                     list[j - 1] = list[j];
                     list[j] = tmpEntry;
                  }
               }
            }
         } catch(Exception exc) {
         }
         System.gc();
         return list;
      }
   }

   /**
    * Returns true when only a repaint is needed. A null image also returns true, leaving the list
    * to close the preview through drawPreview.
    */
   private boolean handlePanZoom(int keyCode) {
   	if(previewImage==null) return true;
      int maxPanX = previewImage.getWidth() / 2;
      int maxPanY = previewImage.getHeight() / 2;
      boolean changed = true;
      
      // Directions by game action, and '5' as 53, which toggles the zoom.
      switch(keyCode == Canvas.KEY_NUM5 ? 53 : super.canvas.getCanvas().getGameAction(keyCode)) {
      // Canvas.UP is 1, LEFT 2, RIGHT 5 and DOWN 6. UP raises panY, which moves the image down to
      // reveal its top, 20 px per press. Example: a 480 px high image gives maxPanY 240, reached
      // after 12 presses.
      case 1:
         if(zoomed) {
         	panY += 20;
            if(panY > maxPanY) panY = maxPanY;
         } else	changed=false;
         break;
      case 2:
         if(zoomed) {
            panX += 20;
            if(panX > maxPanX) panX = maxPanX;
         } else	changed=false;
         break;
      case 5:
         if(zoomed) {
            panX -= 20;
            // The negative side uses the absolute value, so panning left stops at -maxPanX.
            if(Math.abs(panX) > maxPanX) panX = -maxPanX;
         } else	changed=false;
         break;
      case 6:
         if(zoomed) {
            panY -= 20;
            if(Math.abs(panY) > maxPanY) panY = -maxPanY;
         } else	changed=false;
         break;
      case 53:
         panX = 0;
         panY = 0;
         zoomed = !zoomed;
         break;
      	// Any other key, such as FIRE, closes the preview. changed stays true, so the caller just
      	// repaints the list.
      	default:
            previewImage=null;
            scaledPreview=null;
            panX=panY=0;
            zoomed=false;
            super.fullScreen=false;
      }

      // A pan key outside zoom returns false but leaves preview mode on, so keyPressed goes on to
      // step to the next image entry. Any other action leaves preview mode and returns true, so
      // only a repaint follows.
      if(!changed) {
        previewImage = null;
        scaledPreview = null;
        panX = panY = 0;
        zoomed = false;
      }

      return changed;
   }

   /**
    * Fills the canvas with the current colour, then centres the image with anchor 3
    * (HCENTER|VCENTER). When zoomed, the full image is drawn shifted by the pan offset. Any
    * exception, for example a null image, ends preview mode and returns false.
    */
   private boolean drawPreview(Graphics g) {
	   try {
        int canvasWidth = ((Displayable) super.canvas.getCanvas()).getWidth();
        int canvasHeight = ((Displayable) super.canvas.getCanvas()).getHeight();
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(zoomed ? previewImage : scaledPreview, canvasWidth / 2 + (zoomed?panX:0), canvasHeight / 2 + (zoomed?panY:0), 3);
      } catch(Exception e) { 
      	scaledPreview = null;
        previewImage = null;
        super.fullScreen = false;
        panX = panY = 0;
        return false;
      }
      return true;
   }

   /**
    * A cached copy or a missing image returns true, and drawing is left to drawPreview. The image
    * is only ever shrunk, so a scale of 10000 or more returns false and paint uses the original.
    */
   private boolean scalePreview() {
      if(scaledPreview != null) {
      	return true;
      } else if(previewImage == null) {
      	return true;
      }

      int imgWidth = previewImage.getWidth();
      int imgHeight = previewImage.getHeight();
      // Fixed-point scale where 10000 means 100%. The image width is fitted to the canvas width
      // and its height to the canvas height. E.g. a 640x480 image on a 240x320 canvas gives 3750
      // and 6666, so 240x180.
      int scaleWidth = ((Displayable) super.canvas.getCanvas()).getWidth() * 10000 / imgWidth;
      int scaleHeight = ((Displayable) super.canvas.getCanvas()).getHeight() * 10000 / imgHeight;
      int scalePercent = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;

      if(scalePercent < 10000) {
         int newWidth = imgWidth * scalePercent / 10000;
         int newHeight = imgHeight * scalePercent / 10000;
         int[] newDimensions = new int[2];

         try {
            // The buffer must hold the whole source, because scaleRgb reads source pixels from it
            // while writing the smaller result in place.
            int bufWidth = newWidth >= imgWidth && newHeight >= imgHeight ? newWidth : imgWidth;
            int bufHeight = newWidth >= imgWidth && newHeight >= imgHeight ? newHeight : imgHeight;
            int[] pixelBuffer = new int[bufWidth * bufHeight];
            previewImage.getRGB(pixelBuffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            System.gc();
            if(scaleRgb(pixelBuffer, imgWidth, imgHeight, scalePercent, newDimensions)) {
               scaledPreview = Image.createRGBImage(pixelBuffer, newDimensions[0], newDimensions[1], false);
            }

            return true;
         } catch(OutOfMemoryError e) {
            System.gc();

            try {
               int[] smallBuffer = new int[newWidth * newHeight];
               if(scaleImage(previewImage, smallBuffer, imgWidth, imgHeight, scalePercent, newDimensions)) {
                  scaledPreview = Image.createRGBImage(smallBuffer, newDimensions[0], newDimensions[1], false);
               }

               return true;
            } catch(OutOfMemoryError | Exception innerEx) {}
         } catch(Exception outerEx) { }

         System.gc();
         // If both attempts fail, zoomed is set and false is returned, so paint shows the full
         // image unscaled and pannable.
         zoomed = true;
         return false;
      } else {
         return false;
     }
   }

   /**
    * Nearest-neighbour scaling in place: target pixel (col,row) takes source pixel
    * (col*10000/scale, row*10000/scale). Example: at 5000, target (1,1) reads source (2,2). When
    * shrinking, each read lies at or beyond the pixel being written, so a forward pass never reads
    * overwritten data. When growing, the pass runs backward for the same reason.
    */
   private static boolean scaleRgb(int[] pixels, int srcWidth, int srcHeight, int scalePercent, int[] outDimensions) {
      try {
         int dstWidth = srcWidth * scalePercent / 10000;
         int dstHeight = srcHeight * scalePercent / 10000;
         outDimensions[0] = dstWidth;
         outDimensions[1] = dstHeight;
         // An unchanged width means the buffer already holds the result.
         if(dstWidth == srcWidth) {
            return true;
         } else {
            int row;
            int col;
            if(dstWidth < srcWidth) {
               for(row = 0; row < dstHeight; ++row) {
                  for(col = 0; col < dstWidth; ++col) {
                     pixels[col + row * dstWidth] = pixels[(col * 10000 / scalePercent) + (row * 10000 / scalePercent) * srcWidth];
                  }
               }
            } else {
               for(row = dstHeight - 1; row >= 0; --row) {
                  for(col = dstWidth - 1; col >= 0; --col) {
                     pixels[col + row * dstWidth] = pixels[(col * 10000 / scalePercent) + (row * 10000 / scalePercent) * srcWidth];
                  }
               }
            }

            return true;
         }
      } catch(Exception exc) {
         return false;
      }
   }

   /**
    * Uses the same mapping as scaleRgb, but fetches each source pixel with a 1x1 getRGB. Memory
    * use is only the target buffer.
    */
   private static boolean scaleImage(Image srcImage, int[] outBuffer, int srcWidth, int srcHeight, int scalePercent, int[] outDimensions) {
      try {
         int dstWidth = srcWidth * scalePercent / 10000;
         int dstHeight = srcHeight * scalePercent / 10000;
         outDimensions[0] = dstWidth;
         outDimensions[1] = dstHeight;
         int[] singlePixel = new int[1];
         if(dstWidth == srcWidth) {
            return true;
         } else {
            for(int row = 0; row < dstHeight; ++row) {
               for(int col = 0; col < dstWidth; ++col) {
                  srcImage.getRGB(singlePixel, 0, 1, col * 10000 / scalePercent, row * 10000 / scalePercent, 1, 1);
                  outBuffer[col + row * dstWidth] = singlePixel[0];
               }
            }

            return true;
         }
      } catch(Exception exc) {
         return false;
      }
   }

   /**
    * Returns entry 0's url with a leading "/" removed, unless the url is just "/". Example:
    * "/sd/pics" gives "sd/pics". Without a listing the result is null.
    */
   public final String getCurrentPath() {
      String pathStr = null;
      if(this.getSelectedEntry() != null) {
         int len = (pathStr = this.entries[0].url).length();
         if(pathStr.indexOf("/") == 0 && len>1)
         	pathStr = pathStr.substring(1, len);
      }
      return pathStr;
   }

   /**
    * The last character is ignored when searching, so a trailing slash is kept in the result.
    * Example: "/sd/pics/" finds the slash at 3 and returns "pics/". A path with no earlier slash
    * is returned whole.
    */
   private static String getLastSegment(String path) {
      String trimmed = path.substring(0, path.length() - 1);
      int slashIndex;
      return (slashIndex = trimmed.lastIndexOf('/')) < path.length() - 1 ? path.substring(slashIndex + 1, path.length()) : path;
   }

   public final FileEntry[] getEntries() {
      return entries;
   }
}
