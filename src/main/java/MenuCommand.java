/*
 * Soft-key command that knows its own pixel width in the owner's bottom bar and tests touch points
 * against it. It sits at the left edge, or at the right edge when alignment is 2.
 */
import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {

    public int alignment;
    public int width;
    public int padding;
    public boolean selected;
    private final BrowserScreen owner;

    public MenuCommand(BrowserScreen owner, final String name, final int alignment) {
        this(owner, name, Command.SCREEN, alignment, 1);
    }

    public MenuCommand(BrowserScreen owner, final String name, final int commandType, final int alignment) {
        this(owner, name, commandType, alignment, 1);
    }

    public MenuCommand(BrowserScreen owner, final String name, final int commandType, final int alignment, final int priority) {
        super(name, commandType, priority);
        this.owner = owner;
        padding = 2;
        selected = false;
        this.alignment = alignment;
        // The width is the bold text width plus padding on each side, so text of 40 px with
        // padding 2 gives 44.
        width = (BrowserScreen.measureText(BrowserScreen.boldFont, name,true) + (padding << 1));
        BrowserScreen.lineHeight(BrowserScreen.boldFont, true);
    }

    public final boolean hitTest(final int x, final int y) {
        int yPos = owner.getHeight() - owner.bottomBarHeight;
        int xPos = 0;
        // No hit is reported while the owner has no pagePanel, or for the shared empty command.
        if (owner.pagePanel == null || equals(BrowserScreen.cmdEmpty)) {
            return false;
        }
        switch (alignment) {
            case 2:
                xPos = owner.getWidth() - width;
                break;
        }
        // The comparisons are strict, so points on the box's edges miss.
        if (x > xPos && x < xPos + width && y > yPos && y < yPos + owner.bottomBarHeight) {
            return true;
        }
        return false;
    }
}
