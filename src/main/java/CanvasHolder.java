import javax.microedition.lcdui.Canvas;

/** Gives access to a canvas and lets it be repainted. */
public interface CanvasHolder
{
  Canvas getCanvas();
  void repaint();
}
