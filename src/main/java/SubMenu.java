import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A MenuAction representing a collection of items. */

final class SubMenu extends MenuAction {

	/** The MenuController that holds this structure. */
	private final MenuController owner;

	/** The items to be shown under this one. */
	private Vector items = null;

	/** This menu's parent within the hierarchy, or null if it's the root. */
	private SubMenu parent;

	/** The position of this menu, irrespective of scrolling. */
	private int offsetX, offsetY;

	/** The width of this menu. */
	private int width;
	
	/** The constant size occupied by each selection. */
	private int rowHeight;
	
	/** Whether there are more items than fit in the visible rows. */
	private boolean scrollable;

	/** The number of meseages visible on one screen. */
	private int rowCount, visibleCount;

	/** The absolute index of the first message displayed,
   * and the currently highlighted index under this. */
	private int topIndex, selectedIndex;
	
	/** The physical dimensions of the menu content. */
	private int contentHeight, scrollExtent; 

	/** Construct a new SubMenu. */
	public SubMenu(MenuController owner, String label, SubMenu parent,
							int offsetX, int offsetY, int width, int rows, int rowHeight) {
		super(owner, label, 0);
		this.owner = owner;
		items = new Vector(); 
		this.parent = parent; 
		this.offsetX = offsetX; 
		this.offsetY = offsetY;
		this.width = width;
		this.rowHeight = rowHeight;
		rowCount = rows;
		visibleCount = 0;
		//set maximum height and limit if it exceeds this
		scrollExtent = rowCount * rowHeight;
		// The extra pixel leaves room for the bottom border line.
		contentHeight = scrollExtent + 1;
		reset();
	}

	/** Insert a MenuAction into the collection. */
	public final void addItem(MenuAction item) {
		items.addElement(item);
		// Visible rows are recomputed on each add and capped at the item count; scrolling is only
		// needed when items exceed the rows.
		visibleCount = contentHeight / rowHeight;
		if (visibleCount >= items.size()) {
			visibleCount = items.size();
			scrollable = false;
		}
		else scrollable = true;
		// scrollExtent shrinks to the height actually occupied by visible rows.
		scrollExtent = visibleCount * rowHeight;	//scrollExtent should be real height
	}

	/** Draw the title and actions items. */
	protected final void paint(Graphics g) {
		//the title area's displayed in black at the origin
		g.translate(offsetX, offsetY);
		g.setColor(96, 64, 128);
		// Fill starts at y=1, so row one of the title band stays unpainted.
		g.fillRect(0, 1, width, rowHeight - 1);
		g.setColor(0);
		g.drawRect(0, 1, width - 1, rowHeight - 1);
		g.setClip(0, 1, width - 1, rowHeight - 1);
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString(getLabel(), (width - 4) / 2, 3, Graphics.TOP | Graphics.HCENTER);
		//the item area's drawn below the title
		g.setFont(Font.getDefaultFont());
		// The clip is reset to the full display before drawing rows, undoing the title clip.
		g.setClip(0, 0, MenuController.getCanvas(owner).getWidth(), MenuController.getCanvas(owner).getHeight());
		g.translate(0, rowHeight);
		g.setColor(0);	//border of area
		g.fillRect(0, 0, width, contentHeight);
		g.setClip(1, 1, width - 1, contentHeight - 1);	//clip inside the border
		// All rowCount rows get a background, even rows with no item.
		for (int scan = 0; scan < rowCount; scan++) {
			//paint row background
			if (scan == selectedIndex) g.setColor(160, 160, 224);
			else g.setGrayScale(255);
			g.fillRect(0, scan * rowHeight + 1, width - 1, rowHeight - 1);

			g.setGrayScale(0);
			if (scan + topIndex < items.size()) {
				MenuAction item = (MenuAction)items.elementAt(topIndex + scan);
				g.drawString(item.getLabel(), 5, scan * rowHeight + 2, Graphics.TOP | Graphics.LEFT);
				//add sub indicator
				if (item instanceof SubMenu) {
					//clear a 3 pixel wide strip to hide label behind
					if (scan == selectedIndex) g.setColor(160, 160, 224);
					else g.setGrayScale(255);
					// The strip clears the end of long labels so the arrow stays readable.
					g.fillRect(width - 6, scan * rowHeight + 1, 3, rowHeight - 1);
					//draw tiny inverted 3 pixel triangle to indicate submenu
					g.setColor(0);
					int x1 = width - 3;	//pointed part
					int y1 = scan * rowHeight + rowHeight / 2;	//pointed part
					// Each column is one pixel shorter on both sides, forming a right-pointing
					// triangle.
					for (int k = 0; k < 3; k++)
						g.drawLine(x1 - k, y1 - k, x1 - k, y1 + k);
				}
			}
		}
	}

	/** Perform the action represented by the highlighted MenuAction. */
	public final boolean dispatchAction() {
		// The selected item's absolute index is topIndex plus selectedIndex.
		MenuAction selection = (MenuAction)items.elementAt(topIndex + selectedIndex);
		if (selection instanceof SubMenu) {
			((SubMenu)selection).reset();
			// Entering a submenu returns false so the caller keeps the menu open.
			MenuController.setCurrentMenu(owner, (SubMenu)selection);	//go down one level
			return false;
		}
		else return selection.dispatchAction();
	}

	/** Move up. */
	public final void moveUp() {
		if (topIndex + selectedIndex > 0) {
			// Scrolling starts when the selection reaches the second row, so one row of context
			// stays above it.
			if (scrollable && selectedIndex <= 1 && topIndex > 0) topIndex--;
			else selectedIndex--;
		}
		else if (scrollable) {
			// From the first item, upward wraps to the last item.
			selectedIndex = visibleCount - 1;
			topIndex = items.size() - visibleCount;
		}
		else selectedIndex = items.size() - 1;
	}

	/** Move down. */
	public final void moveDown() {
		if (topIndex + selectedIndex < items.size() - 1) {
			// Scrolling starts when the selection reaches the second-to-last visible row, unless
			// the list end is already shown.
			if (scrollable && selectedIndex >= visibleCount - 2
					 && topIndex + visibleCount < items.size()) topIndex++;
			else selectedIndex++;
		}
		else reset();	//wrap to the top
	}

	/** Reset to the top of the list. */
	public final void reset() {
		topIndex = 0;
		selectedIndex = 0;
	}

	/** Get this component's parent. */
	public final SubMenu getParent() {
		return parent;
	}

}
