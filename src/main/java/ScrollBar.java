/*
 * Abstract base for canvas views. It keeps the canvas, a title and a 128-int history array;
 * subclasses paint and may handle keys, and drawScrollBar draws a 4-pixel-wide bar.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ScrollBar {
   public CanvasHolder canvas;
   public String title = null;
   public int[] history;
   private int lastPos;
   public boolean fullScreen;
   public boolean archiveShown;

   public ScrollBar(CanvasHolder canvas, String title) {
      this.canvas = canvas;
      this.title = title;
      this.lastPos = 0;
      this.history = new int[128];
   }

   public final void repaint() {
      this.canvas.repaint();
   }

   public abstract void paint(Graphics g);

   public void keyPressed(int keyCode) {
   }

   // Draws the bar along the right clip edge and returns the thumb height used.
   public final int drawScrollBar(Graphics g, int total, int position, int thumbSize, int frameColor, int thumbColor) {
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int clipY = g.getClipY();
      g.setColor(frameColor);
      g.drawRect(clipWidth - 4, clipY, 3, clipHeight - 1);
      int divisor;
      if ((divisor = total) != 0) {
         // thumbPos scales position to the clip height. Example: total 100, position 50,
         // clipHeight 201 gives 100. A thumbSize of 0 sets the height and lastPos to 100, so the
         // thumb fills from clipY down to the position; below 3 the height becomes 4. A total of 0
         // draws only the frame.
         int thumbPos = position * (clipHeight - 1) / divisor;

         if (thumbSize == 0) {
            thumbSize = thumbPos;
            this.lastPos = thumbPos;
            if (thumbSize < 3) {
               thumbSize = 4;
            }
         }

         g.setColor(thumbColor);
         g.fillRect(clipWidth - 4, clipY + thumbPos - this.lastPos, 4, thumbSize);
      }

      return thumbSize;
   }

   public void keyRepeated(int keyCode) {
   }
}
