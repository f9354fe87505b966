/*
 * Draws one cell of an icon grid on a Form: an image above a caption, sized from the width and
 * height of an empty Form, measured once, divided by the column and row counts. Each item knows
 * its position on the form, so arrow and digit keys move focus by index arithmetic and wrap at the
 * edges; the static focusedItem holds the item chosen last. Key 5 or the item's command passes its
 * index to the ActionListener, and keys 7, 9, 0, * and # pass 7. setListener must run before any
 * key or command reaches the item.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * An image with a caption, laid out in a grid of icons.
 * A nonzero grey level fills the background instead of using the display colors.
 */
public final class IconItem extends CustomItem implements ItemCommandListener {
	
	private static IconItem focusedItem;
	private Image icon;
	private String caption;
	private int index;
	private int columns;
	private int rows;
	private int grayLevel;
	private ActionListener listener;
	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final int fontHeight = font.getHeight(), 
		formHeight = (new Form(null).getHeight());
	static final int formWidth = (new Form(null).getWidth());
	protected final void paint(Graphics g, int w, int h) {
		if (grayLevel != 0) {
			g.setGrayScale(grayLevel);
			g.fillRect(0,0, getPrefContentWidth(0), getPrefContentHeight(0));
			// A grey level above 121 counts as light and gets black text; a darker one gets white
			// text.
			g.setGrayScale(grayLevel>121 ? 0 : 255);
		} else {
			// black or white text, whichever contrasts with the background
			int c = MixerMain.display.getColor(Display.COLOR_BACKGROUND); 
			// Brightness is red/3 plus twice green/3, and blue is ignored. For example, a white
			// background 0xFFFFFF gives 85 + 170 = 255, which is above 127, so the text is black.
			int i = ( (c>>16) & 0xff)/3 +  (((c>>8) & 0xff)/3<<1);
			g.setGrayScale( i > 127 ? 0 : 255);
		}
		// The icon's top sits one third of the way into the spare height, which is the preferred
		// height minus the minimum height.
		g.drawImage(icon, getPrefContentWidth(0)/2, (getPrefContentHeight(0)-getMinContentHeight())/3, Graphics.TOP | Graphics.HCENTER);
		g.setFont(font);
		// The caption's bottom sits at (2*pref + min)/3, so with no spare height it touches the
		// bottom edge.
		g.drawString(caption, getPrefContentWidth(0)/2, ((getPrefContentHeight(0)<<1)+getMinContentHeight())/3, Graphics.BOTTOM | Graphics.HCENTER);
	}

	final void setListener(ActionListener a) {
		listener = a;
		super.setItemCommandListener(this);
	}

    protected final int getMinContentHeight()
    {
        return icon.getHeight() + fontHeight;
    }

    protected final int getMinContentWidth()
    {
        return Math.max(icon.getWidth(), font.stringWidth(caption));
    }

    protected final int getPrefContentWidth(int width)
    {
		// For example, a 176-pixel form with 4 columns gives 176/4 - 4*3 = 32.
		return ( formWidth / columns) - columns*3;
    }

    protected final int getPrefContentHeight(int height)
    {
    	// For example, a 200-pixel form with 3 rows gives 56, unless the icon and caption need
    	// more.
    	return Math.max(formHeight/rows-10, getMinContentHeight());
    }
    
    public final void commandAction(Command c, Item item) {
		listener.actionPerformed(((IconItem)item).index);
    }

	private static boolean selectItem(IconItem i) {
		try {
			// setCurrentItem throws when the item cannot be focused; that case reports false.
			MixerMain.display.setCurrentItem(i);
		} catch (RuntimeException iae) {
			return false;
		}
		return true;
	}

    private boolean navigate(int k) {
    	Form f = (Form)MixerMain.display.getCurrent();
    	switch(k) {
	    	case Canvas.UP:
	    	case Canvas.KEY_NUM2:
	    		try {
		    		focusedItem = (IconItem)f.get(index-columns);
	    		} catch (Exception ex) {
		    		// Moving up from the top row throws on the negative index and wraps to the
		    		// same column in the last row. With 10 items and 3 columns, index 1 goes to 1
		    		// + (8/3)*3 = 7.
		    		focusedItem = (IconItem)f.get(index+(f.size()-1-index)/columns*columns);	    			
	    		}
	    		break;
	    	case Canvas.DOWN:
	    	case Canvas.KEY_NUM8:
	    		try {
		    		focusedItem = (IconItem)f.get(index+columns);
	    		} catch (Exception ex) {
		    		// Moving down from the last row wraps to the same column in the top row.
		    		focusedItem = (IconItem)f.get(index%columns);	    			
	    		}
	    		break;
	    	case Canvas.LEFT:
	    	case Canvas.KEY_NUM1:
	    	case Canvas.KEY_NUM4:
	    		try {
		    		focusedItem = (IconItem)f.get(index-1);
	    		} catch (Exception ex) {
		    		// Moving left from the first item wraps to the last one, and moving right from
		    		// the last wraps to the first.
		    		focusedItem = (IconItem)f.get(f.size()-1);	    			
	    		}
	    		break;
	    	case Canvas.RIGHT:
	    	case Canvas.KEY_NUM3:
	    	case Canvas.KEY_NUM6:
	    		try {
		    		focusedItem = (IconItem)f.get(index+1);
	    		} catch (Exception ex) {
		    		focusedItem = (IconItem)f.get(0);	    			
	    		}
	    		break;
	    	// getGameAction gives 0 for a key with no game action; the current focusedItem is then
	    	// selected again and the key counts as handled.
	    	case 0:
	    		break;
	    	default:
	    		return false;
    	}
    	selectItem(focusedItem);
    	return true;
    }
    
    protected final void keyPressed(int i) {
    	if (i == Canvas.KEY_NUM5) listener.actionPerformed(index);
    	if (i == Canvas.KEY_NUM7 || i == Canvas.KEY_NUM9 || i == Canvas.KEY_POUND || i == Canvas.KEY_NUM0 || i == Canvas.KEY_STAR) listener.actionPerformed(7);
    	// Digit keys are matched as they are, the arrows by their game action.
    	if (!navigate(i)) navigate(getGameAction(i));
    }

    /**
     * flags: bits 0-7 item index, bits 8-15 columns, bits 16-23 rows
     * (0 means same as columns), bits 24-31 background grey level (0 for none).
     */
    public IconItem(String caption, String imagePath, int flags) {
    	super(null);
		this.icon = MixerMain.createImage(imagePath);
		this.caption = caption;
		// For example, flags 0x00000403 give index 3, 4 columns, 4 rows (rows falls back to
		// columns) and no grey background.
		index = 0xff & flags;
		columns = 0xff & (flags >> 8);
		rows = 0xff & (flags >> 16);
		if (rows == 0) rows = columns;
		grayLevel = flags >>> 24;
    }        
}
