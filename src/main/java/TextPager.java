/*
 * Shows a char array as text lines on a canvas, one page at a time, with a scroll bar. A
 * background thread started by open or by the '#' key lays the text out, recording each line's
 * start offset in lineStarts. paint draws the lines from currentLine onward, and the key handlers
 * move currentLine. run and open are synchronized, so a layout waits for the open that started it.
 * The static pageCount and currentPage hold the page position that is reported to the listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager extends ScrollBar implements Runnable {
   private char[] text = null;
   private Font font;
   private int lineHeight;
   private int pageSize = 0;
   private int currentLine = 0;
   public AppSettings settings;
   private static int backKeyCode;
   public ConnectionController listener;
   /**
    * lineStarts[i] is the offset where line i begins. Entry 0 stays 0, and lineCount is the index
    * of the last line, so lines run from 0 to lineCount.
    */
   private int[] lineStarts;
   private int lineCount = 0;
   private int textWidth;
   private int screenLines;
   private int scrollPos = 0;
   public static int pageCount = 0;
   public static int currentPage = 0;

   public TextPager(CanvasHolder holder, ConnectionController listener, String title, AppSettings settings) {
      super(holder, title);
      this.textWidth = holder.getCanvas().getWidth();
      holder.getCanvas().getHeight();
      this.lineCount = 0;
      this.lineStarts = new int[100];
      this.settings = settings;
      this.listener = listener;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.settings.size);
      this.lineHeight = this.font.getHeight();
      // Lines that fit the full canvas height less a 2-pixel margin; paint uses the clip height
      // instead.
      this.screenLines = (holder.getCanvas().getHeight() - 2) / this.lineHeight;
      backKeyCode = PlatformDetector.keyClear;
   }

   /**
    * Lays the text out again from the current line's start and repaints, passing any failure's
    * message to the listener.
    */
   public final synchronized void run() {
      try {
         this.finishLayout(this.currentLineStart());
      } catch (Exception e) {
         this.listener.showAlertText(e.getMessage());
      }

      this.repaint();
   }

   public final synchronized void open(char[] content, int position) throws Exception {
      if(content == null) {
         throw new Exception("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043e\u0431\u0440\u0430\u0437\u0438\u0442\u044c \u0444\u0430\u0439\u043b");
      } else {
         this.text = content;
         if(position >= 0) {
            // A non-negative position selects the first line: position 25 with 12 screen lines
            // gives (25 - 2) * 12 = 276.
            this.currentLine = (position - position / 10) * this.screenLines;
         }

         (new Thread(this)).start();
         // The new layout waits for this method to end, and an earlier one has ended, so this
         // clamp uses the lines laid out.
         if(this.lineCount == 0) {
            this.currentLine = 0;
         } else if(this.currentLine >= this.lineCount) {
            this.currentLine = this.lineCount - 1;
         }
      }

   }

   /**
    * Offset of the first character shown, or 0 before any layout.
    */
   public final int currentLineStart() {
      return this.lineCount == 0?0:this.lineStarts[this.currentLine];
   }

   public final int currentLineEnd() {
      // When the page reaches the last line, the end is the text length; so also for a text of
      // one line.
      return this.lineCount == 0?this.text.length:(this.currentLine + this.pageSize > this.lineCount - 1?this.text.length:this.lineStarts[this.currentLine + this.pageSize]);
   }

   /**
    * Game actions DOWN, UP, RIGHT, LEFT or keys '8', '2', '6', '4' move one line or one page. '3'
    * jumps to the top, '9' to the end, and '#' toggles wrapLines and lays the text out again
    * from the current line.
    */
   public final void keyPressed(final int keyCode) {
      // Movement keeps currentLine between 0 and lineCount, the last line's index. Page moves use
      // pageSize from the last paint, so before the first paint they move nothing.
      final int action = super.canvas.getCanvas().getGameAction(keyCode);
      if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
         // An out-of-range step is undone, and the method returns without repainting; the RIGHT
         // clamp returns the same way.
         if(++this.currentLine > this.lineCount) {
            --this.currentLine;
            return;
         }
      } else if(action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
         if(--this.currentLine < 0) {
            ++this.currentLine;
            return;
         }
      } else if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
         if((this.currentLine += this.pageSize) > this.lineCount) {
            this.currentLine = this.lineCount;
            return;
         }
      } else if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
         if((this.currentLine -= this.pageSize) < 0) {
            this.currentLine = 0;
         }
      } else if(keyCode == backKeyCode || keyCode == Canvas.KEY_NUM1) {
         this.listener.askPosition(currentPage);
         return;
      } else if(keyCode == Canvas.KEY_NUM3) {
         this.currentLine = 0;
      } else if(keyCode == Canvas.KEY_NUM9) {
         this.currentLine = this.lineCount;
      } else if(keyCode == Canvas.KEY_POUND) {
         // Flipping the setting and laying out again from the current line changes the breaks only
         // from that line onward.
         this.settings.wrapLines = !this.settings.wrapLines;
         (new Thread(this)).start();
      } else if(keyCode == -12) {
         this.listener.updateEditorBounds();
         return;
      }

      this.repaint();
   }

   /**
    * Only the eight movement keys auto-repeat; the jumps, the wrap toggle and the back key act
    * once per press.
    */
   public final void keyRepeated(int keyCode) {
      int action = super.canvas.getCanvas().getGameAction(keyCode);
      if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8 || action == Canvas.UP || keyCode == Canvas.KEY_NUM2 || action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 || action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
         this.keyPressed(keyCode);
      }

   }

   /**
    * Appends a line start for each break found from start, growing lineStarts by 100 when full. It
    * then sets pageCount from the full-screen line count. Any failure is replaced by a fixed
    * message.
    */
   private void layoutLines(int start) throws Exception {
      int pos = start;

      try {
         if(this.text.length != 0) {
            do {
               pos = this.findLineBreak(pos);

               try {
                  if(pos != -1) {
                     ++this.lineCount;
                     this.lineStarts[this.lineCount] = pos;
                  }
               } catch (ArrayIndexOutOfBoundsException e) {
                  int[] grown = new int[this.lineStarts.length + 100];
                  System.arraycopy(this.lineStarts, 0, grown, 0, this.lineStarts.length);
                  this.lineStarts = grown;
                  this.lineStarts[this.lineCount] = pos;
               }
            } while(pos != -1);
         }

         pageCount = this.lineCount / this.screenLines;
      } catch (Exception e) {
         throw new Exception("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430.\n\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437.");
      }
   }

   // Returns the start of the line after the one beginning at start, or -1 at the end of the text.
   private int findLineBreak(int start) {
      int lastSpace = start;
      int width = 0;
      int last = this.text.length - 1;
      int maxWidth = this.textWidth - 4;
      int pos = start;

      char ch;
      try {
         while(pos <= last) {
            ch = this.text[pos++];
            // CR, LF and CR LF each end a line, and the next line starts after them.
            if(ch == '\r') {
               if(pos <= last && this.text[pos] == '\n') {
                  ++pos;
               }
               break;
            }

            if(ch == '\n') {
               break;
            }

            // Width matters only with wrapLines. Once the running width passes the canvas width
            // less 4, the line breaks after the last space seen. Without such a space, it breaks
            // before the overflowing character, so that character starts the next line.
            if((width += this.font.charWidth(ch)) > maxWidth && this.settings.wrapLines) {
               if(lastSpace != start && lastSpace != pos) {
                  pos = lastSpace + 1;
               } else {
                  --pos;
               }
               break;
            }

            // Records a space just after the current character as a break point. A space in the
            // last position is not recorded.
            if(pos < last && this.text[pos] == ' ') {
               lastSpace = pos;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Text after the last break needs no entry, since its end is the text length; a trailing
      // newline therefore adds no empty line.
      if(pos > last) {
         pos = -1;
      }

      return pos;
   }

   /**
    * Keeps the lines before currentLine by setting lineCount to currentLine, then lays out again
    * from start, the current line's offset. pageCount restarts from currentPage until layoutLines
    * recomputes it.
    */
   private void finishLayout(int start) throws Exception {
      if(start >= 0) {
         lineCount = currentLine;
         pageCount = currentPage;
      }

      layoutLines(start);
   }

   /**
    * Recomputes pageSize from the clip height on each paint and updates the static page counters.
    * It then draws lines currentLine through lastLine inclusive, up to pageSize + 1 lines.
    */
   public final void paint(final Graphics graphics) {
      int clipX = graphics.getClipX();
      final int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      graphics.setColor(5921370);
      graphics.fillRect(clipX, clipY, this.textWidth, clipHeight);
      graphics.setFont(this.font);
      graphics.setColor(11534160);
      if(this.text != null && this.text.length != 0) {
         this.pageSize = (clipHeight - 2) / this.lineHeight;
         int y = clipY + 1;
         int lastLine = this.currentLine + this.pageSize;
         if(lastLine > this.lineCount) {
            lastLine = this.lineCount;
         }

         int lastEnd = 0;
         currentPage = lastLine / this.pageSize;
         pageCount = this.lineCount / this.pageSize;

         try {
            if(this.currentLine > lastLine) {
               this.currentLine = lastLine - this.pageSize;
            }

            for(int line = this.currentLine; line <= lastLine; ++line) {
               int lineStart = this.lineStarts[line];
               int lineEnd;
               // The last line ends at the text length; every other line ends at the next line's
               // start.
               if(line + 1 > this.lineCount) {
                  lineEnd = this.text.length;
               } else {
                  lineEnd = this.lineStarts[line + 1];
               }

               lastEnd = lineEnd;
               graphics.drawString(new String(this.text, lineStart, lineEnd - lineStart), clipX, y, Graphics.TOP | Graphics.LEFT);
               y += this.lineHeight;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }

         // The scroll bar appears only when there are more lines than a page holds. It is placed
         // by the end offset of the last drawn line within the text length.
         if(this.lineCount > this.pageSize) {
            this.scrollPos = this.drawScrollBar(graphics, this.text.length, lastEnd, this.scrollPos, 11534160, 11534160);
         }

         System.gc();
      }

   }
}
