/*
 * Draws a strip of two tab headers and passes painting and keys on to the selected ScrollBar.
 * addTab fills the first empty slot. paint reads the title of every slot, so both tabs must be
 * added before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabPanel extends ScrollBar implements CanvasHolder {
    private ScrollBar[] tabs = new ScrollBar[2];
    public int selectedIndex = 0;
    private Font font;
    private int tabHeight = 0;

    public TabPanel(CanvasHolder parent)
    {
	super(parent, "");

	for (int i = 0; i < tabs.length; i++)
	    tabs[i] = null;

	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
			    PageWindow.fontSize);
	// Three pixels are added to the font height. The result sets both the header box height and
	// how far content is pushed down.
	tabHeight = font.getHeight() + 3;
    }
    
    public final void paint(Graphics g) {
	int x = g.getClipX();
	int y = g.getClipY();
	int width = g.getClipWidth();
	int height = g.getClipHeight();

	// The clip width is split evenly between the tabs: a 240-pixel clip gives two 120-pixel boxes.
	// Each box starts 4 pixels above the clip, so its top corners fall outside it.
	int boxWidth = width / tabs.length;

	int boxX = x;
	
	g.setFont(font);

	for (int i = 0; i < tabs.length; i++) {
	    if (i == selectedIndex)
		g.setColor(0xd62828);
	    else
		g.setColor(0x962828);
	    
	    g.fillRoundRect(boxX, y - 4, boxWidth, tabHeight + 4, 10, 6);
	    g.setColor(ConnectionController.backgroundColor);
	    g.drawString(tabs[i].title, boxX + 3, y + 1, 
			 Graphics.TOP | Graphics.LEFT);

	    // Only the selected header gets a darker outline, which is one pixel narrower so it stays
	    // inside its box.
	    if (i == selectedIndex) {
		g.setColor(0x781e1e);
		g.drawRoundRect(boxX, y - 4, boxWidth - 1, 
				tabHeight + 4, 10, 6);
	    }
	    
	    boxX += boxWidth;
	}
    
	int heightShift = 0;
	// While the selected tab is not full screen, its content is clipped below the header strip.
	// When it is, the content may cover the headers.
	if (!tabs[selectedIndex].fullScreen)
	    heightShift = tabHeight;

	g.clipRect(x, y + heightShift, width, height - heightShift);		
	tabs[selectedIndex].paint(g);
    }
    
    public final void addTab(ScrollBar tab) {
	for (int i = 0; i < tabs.length; i++)
	    if (tabs[i] == null) {
		tabs[i] = tab;
		break;
	    }
    }
    
    public final Canvas getCanvas() {
	return super.canvas.getCanvas();
    }
    public final void keyPressed(int value) {
	// A full-screen tab takes every key. Otherwise 6 and 4 cycle through the tabs with wraparound,
	// and any other key is forwarded.
	if (tabs[selectedIndex].fullScreen) {
	    tabs[selectedIndex].keyPressed(value);
	    return;
	}
	
	if (value == Canvas.KEY_NUM6) {
	    if (selectedIndex < tabs.length - 1)
		selectedIndex++;
	    else
		selectedIndex = 0;
	} else if (value == Canvas.KEY_NUM4) {
	    if (selectedIndex == 0)
		selectedIndex = tabs.length - 1;
	    else
		selectedIndex--;
	} else {
	    // Key code -11 jumps straight to the second tab and repaints before the key is forwarded
	    // to that tab.
	    if (value == -11) {
		selectedIndex = 1;
		repaint();
	    }
	    tabs[selectedIndex].keyPressed(value);

	    return;
	}
	
	repaint();
    }

    /**
     * Repeated keys always go to the selected tab, full screen or not, and never switch tabs.
     */
    public final void keyRepeated(int value) {
	tabs[selectedIndex].keyRepeated(value);
    }
}
