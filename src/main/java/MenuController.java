/*
 * Builds and drives the pop-up menu drawn over the pattern canvas. The constructor lays out a tree
 * of SubMenus sized to the screen, with tasks and MenuActions as entries; a MenuAction feeds its
 * key code back into handleKey. keyPressed sends each key to handleKey, which runs an editing
 * command directly, moves through the tree, or asks the highlighted entry to act. Its boolean
 * result decides whether the overlay closes. After every key the canvas is restarted, redrawn and
 * queued on the display thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final class MenuController implements CommandListener {
    private final PatternCanvas canvas;
    private SubMenu rootMenu;
    /**
     * Level being shown and driven; back-navigation follows parent links up to the root, whose
     * parent is null.
     */
    private SubMenu currentMenu;
    private int rowHeight;
    private int rowCount;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int padding;
    private int spacing;

    public MenuController(PatternCanvas canvas) {
        this.canvas = canvas;
        
        this.rowHeight = 18;
        this.rowCount = 5;
        this.menuX = 10;
        this.menuY = 10;
        this.menuWidth = 100;
        this.padding = 8;
        this.spacing = 4;
        
        // Screens taller than 240 pixels get taller rows and a wider menu.
        if (canvas.canvasHeight > 240) {
            this.rowHeight = 22;
            this.menuWidth = 120;
        }
        
        // Centers the menu across and puts it a quarter of the spare height down. On a 240 by 320
        // canvas, rows are 22 and width is 120, so menuX is (240-120)/2 = 60 and menuY is
        // (320-5*22)/4 = 52.
        this.menuX = (canvas.canvasWidth - this.menuWidth) / 2;
        this.menuY = (canvas.canvasHeight - this.rowCount * this.rowHeight) / 4;
        
        // Every level shares the same box, so only the current level is drawn, and each level
        // names its parent for going back.
        this.rootMenu = new SubMenu(this, Messages.getString(24), null,
                this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        
        SubMenu playSubmenu = new SubMenu(this, Messages.getString(78), this.rootMenu,
                this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        playSubmenu.addItem(new SendTask(this, Messages.getString(79), 0, canvas));
        playSubmenu.addItem(new SendValueTask(this, Messages.getString(80), 0, canvas));
        playSubmenu.addItem(new SendMessageTask(this, Messages.getString(81), 0, canvas));
        playSubmenu.addItem(new ExpressionTask(this, Messages.getString(82), 0, canvas));
        playSubmenu.addItem(new ClearTask(this, Messages.getString(35), 0, canvas));
        this.rootMenu.addItem(playSubmenu);
        
        SubMenu editSubmenu = new SubMenu(this, Messages.getString(51), this.rootMenu, this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        SubMenu markSubmenu = new SubMenu(this, Messages.getString(83), editSubmenu, this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        // The key codes passed to MenuAction are the ones that handleKey dispatches on, so a
        // menu entry behaves exactly like pressing that key.
        markSubmenu.addItem(new MenuAction(this, Messages.getString(84), Canvas.KEY_NUM1));
        markSubmenu.addItem(new MenuAction(this, Messages.getString(85), Canvas.KEY_NUM2));
        markSubmenu.addItem(new RefreshTask(this, Messages.getString(86), 0, canvas));
        editSubmenu.addItem(markSubmenu);
        
        editSubmenu.addItem(new ResetTask(this, Messages.getString(87), 0, canvas));
        editSubmenu.addItem(new MenuAction(this, Messages.getString(89), Canvas.KEY_NUM3));
        
        SubMenu pasteSubmenu = new SubMenu(this, Messages.getString(90), editSubmenu,
                this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        pasteSubmenu.addItem(new MenuAction(this, Messages.getString(91), Canvas.KEY_NUM4));
        pasteSubmenu.addItem(new MenuAction(this, Messages.getString(92), Canvas.KEY_NUM5));
        pasteSubmenu.addItem(new MenuAction(this, Messages.getString(93), Canvas.KEY_NUM6));
        editSubmenu.addItem(pasteSubmenu);
        
        editSubmenu.addItem(new MenuAction(this, Messages.getString(94), Canvas.KEY_NUM8));
        editSubmenu.addItem(new MenuAction(this, Messages.getString(61), Canvas.KEY_NUM7));
        this.rootMenu.addItem(editSubmenu);
        
        SubMenu undoSubmenu = new SubMenu(this, Messages.getString(29), this.rootMenu,
                this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        // These entries send '*' and '#', which handleKey maps to undo and redo.
        undoSubmenu.addItem(new MenuAction(this, Messages.getString(29), Canvas.KEY_STAR));
        undoSubmenu.addItem(new MenuAction(this, Messages.getString(95), Canvas.KEY_POUND));
        this.rootMenu.addItem(undoSubmenu);
        
        SubMenu helpSubmenu = new SubMenu(this, Messages.getString(96), this.rootMenu,
                this.menuX, this.menuY, this.menuWidth, this.rowCount, this.rowHeight);
        helpSubmenu.addItem(new OpenFormTask(this, Messages.getString(97), 0, canvas));
        helpSubmenu.addItem(new InfoForm(this, Messages.getString(98), 0, canvas));
        this.rootMenu.addItem(helpSubmenu);
        
        VolumeUpdateTask exitAction = new VolumeUpdateTask(this, Messages.getString(25), 0, canvas);
        this.rootMenu.addItem(exitAction);
        
        this.currentMenu = this.rootMenu;
    }

    /**
     * Returns to the top level and calls reset on the root menu.
     */
    public final void resetToRoot() {
        this.currentMenu = this.rootMenu;
        this.currentMenu.reset();
    }

    /**
     * Any command on another screen brings the canvas back to the display.
     */
    public final void commandAction(Command command, Displayable displayable) {
        PatternCanvas.getDisplay(this.canvas).setCurrent(this.canvas);
    }

    protected final void paint(Graphics graphics) {
        this.currentMenu.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        boolean dismiss = handleKey(keyCode);
        if (dismiss) {
            this.canvas.overlayActive = false;
        }
        PatternCanvas.startRunning(this.canvas, true);
        this.canvas.redraw();
        PatternCanvas.getDisplay(this.canvas).callSerially(this.canvas);
    }

    /**
     * Returns true when the menu should close. Edit and playback keys keep the default of true, so
     * the command runs and the menu goes away, while moves within the tree return false.
     */
    private boolean handleKey(int keyCode) {
        boolean dismiss = true;
        switch (keyCode) {
            // The keys '#' and '*' are bound to the two directions of the edit history.
            case Canvas.KEY_POUND:
                this.canvas.song.getEventLog().redo();
                break;
            case Canvas.KEY_STAR:
                this.canvas.song.getEventLog().undo();
                break;
            // The keys '0' and '9' play from the start or from the current scroll
            // column. A playback failure is shown as error text rather than thrown.
            case Canvas.KEY_NUM0:
                try {
                    PatternCanvas.getModel(this.canvas).play(this.canvas.song, 3, 0, this.canvas.trackIndex);
                } catch (Exception ex) {
                    this.canvas.errorText = "!" + ex + "\n";
                }
                break;
            // Keys 1 and 2 mark the current tick as the selection start or end, then commit the
            // selection.
            case Canvas.KEY_NUM1:
                PatternCanvas.setSelectionStart(this.canvas, this.canvas.getTickPosition());
                this.canvas.commitMarkSelection();
                break;
            case Canvas.KEY_NUM2:
                PatternCanvas.setSelectionEnd(this.canvas, this.canvas.getTickPosition());
                this.canvas.commitMarkSelection();
                break;
            // Copies the marked range of the current track into the clipboard.
            case Canvas.KEY_NUM3:
                PatternCanvas.getModel(this.canvas).getClipboard().copyChannel(
                        this.canvas.song,
                        (byte) this.canvas.trackIndex,
                        PatternCanvas.getSelectionStart(this.canvas),
                        PatternCanvas.getSelectionEnd(this.canvas),
                        false);
                break;
            // Key code -10 goes back one level like LEFT; at the root, dismiss stays true and the
            // menu closes.
            case -10:
                if (this.currentMenu.getParent() != null) {
                    this.currentMenu = this.currentMenu.getParent();
                    dismiss = false;
                }
                break;
            // Keys 4, 5 and 6 paste the clipboard into the current track at the current tick,
            // passing modes 2, 1 and 0 in that order, then drop the marks.
            case Canvas.KEY_NUM4:
                PatternCanvas.getModel(this.canvas).getClipboard()
                        .paste(this.canvas.song, (byte) this.canvas.trackIndex, this.canvas.getTickPosition(), 2);
                this.canvas.clearMarkSelection();
                break;
            case Canvas.KEY_NUM5:
                PatternCanvas.getModel(this.canvas).getClipboard()
                        .paste(this.canvas.song, (byte) this.canvas.trackIndex, this.canvas.getTickPosition(), 1);
                this.canvas.clearMarkSelection();
                break;
            case Canvas.KEY_NUM6:
                PatternCanvas.getModel(this.canvas).getClipboard()
                        .paste(this.canvas.song, (byte) this.canvas.trackIndex, this.canvas.getTickPosition(), 0);
                this.canvas.clearMarkSelection();
                break;
            case Canvas.KEY_NUM7:
                // Only a selection whose start is before its end is cut; an empty or reversed one
                // changes nothing but still closes the menu.
                if (PatternCanvas.getSelectionStart(this.canvas) < PatternCanvas.getSelectionEnd(this.canvas)) {
                    Song song = this.canvas.song;
                    byte track = (byte) this.canvas.trackIndex;
                    int start = PatternCanvas.getSelectionStart(this.canvas);
                    int end = PatternCanvas.getSelectionEnd(this.canvas);
                    EventTrack channel = song.channels[track];
                    // record the cut in the edit history so it can be undone
                    EditHistory history = song.getEventLog();
                    history.init();
                    // The ops are pushed as 1, 3, 2, so undo runs them as 2, 3, 1: it removes the
                    // notes logged as added, shifts back, then restores the removed notes. Three
                    // pushes fill the history's op array exactly.
                    history.pushOp((byte) 1);
                    channel.removeRange(start, end, (byte) -1, (byte) -1, (byte) 127, history);
                    history.pushOp((byte) 3);
                    history.pushOp((byte) 2);
                    // Moves later events left by the selection length; start 96 and end 192 give a
                    // shift of -96.
                    SelectionUtil.shiftEvents(channel, start, start - end, history);
                    this.canvas.clearMarkSelection();
                }
                break;
            // Deletes the marked notes of the current track through SelectionUtil, then drops the
            // marks.
            case Canvas.KEY_NUM8:
                SelectionUtil.deleteMarked(this.canvas.song, (byte) this.canvas.trackIndex);
                this.canvas.clearMarkSelection();
                break;
            // Plays from the first visible column; scrollColumn 4 with 24 ticks a column starts at
            // tick 96.
            case Canvas.KEY_NUM9:
                try {
                    PatternCanvas.getModel(this.canvas).play(this.canvas.song, 3, PatternCanvas.scrollColumn * Messages.ticksPerColumn, this.canvas.trackIndex);
                } catch (Exception ex) {
                    this.canvas.errorText = "!" + ex + "\n";
                }
                break;
            default:
                // getGameAction throws for a key code with no game meaning; gameAction then stays
                // 0 and the key acts as back.
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                    // ignore
                }
                switch (gameAction) {
                    // No game action (0) and LEFT go back one level.
                    case 0:
                    case Canvas.LEFT:
                        if (this.currentMenu.getParent() != null) {
                            this.currentMenu = this.currentMenu.getParent();
                            dismiss = false;
                        }
                        break;
                    // FIRE and RIGHT activate the highlighted entry, which decides whether
                    // the menu closes.
                    case Canvas.RIGHT:
                    case Canvas.FIRE:
                        dismiss = this.currentMenu.dispatchAction();
                        break;
                    case Canvas.DOWN:
                        this.currentMenu.moveDown();
                        dismiss = false;
                        break;
                    case Canvas.UP:
                        this.currentMenu.moveUp();
                        dismiss = false;
                        break;
                    // Any other action leaves the menu open and shows the key code and its game
                    // action in the error text.
                    default:
                        this.canvas.errorText = "Def:" + keyCode + "  " + this.canvas.getGameAction(keyCode);
                        dismiss = false;
                }
        }
        return dismiss;
    }

    /**
     * Turns label/text pairs into small-font hyperlink StringItems, one per pair; a trailing odd
     * string is dropped, so 5 strings give 2 items.
     */
    public static Item[] buildItems(String[] itemPairs) {
        Item[] items = new StringItem[itemPairs.length / 2];
        int i = 0;
        while (i < itemPairs.length / 2) {
            items[i] = new StringItem(itemPairs[(i << 1)], itemPairs[((i << 1) + 1)], Item.HYPERLINK);
            ((StringItem) items[i]).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            i++;
        }
        return items;
    }

    /**
     * These static accessors let menu entries reach the canvas, change the shown level and run a
     * key through handleKey.
     */
    static PatternCanvas getCanvas(MenuController controller) {
        return controller.canvas;
    }

    /**
     * Returns the menu it sets, so a caller can use it in the same expression.
     */
    static SubMenu setCurrentMenu(MenuController controller, SubMenu menu) {
        controller.currentMenu = menu;
        return menu;
    }

    static boolean dispatchKey(MenuController controller, int keyCode) {
        return controller.handleKey(keyCode);
    }
}
