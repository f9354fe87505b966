/*
 * Renders one track of a song as a scrolling piano-roll grid on a full-screen canvas, and turns
 * key presses into cursor moves, scrolling, note edits, playback and mark or move operations.
 * run() reschedules itself through Display.callSerially while running is true and requests a
 * repaint on each pass. keyPressed only changes state and sets gridDirty or toolbarDirty. paint
 * reads those flags, repeats held keys, rescans the song for the hovered note, redraws the
 * blinking cursor markers each frame, then clears the flags. While overlayActive is set, keys and
 * painting go to the MenuController instead, and subclasses supply the mapping between pitch and
 * row.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
	Abstract pattern view component that renders the note grid,
	handles cursor navigation, selection and edit operations
 */
public abstract class PatternCanvas extends Canvas implements Runnable
{
	protected Song song;
	protected int trackIndex;
	/**
	 * Takes over key handling and painting whenever overlayActive is true.
	 */
	private MenuController inputHandler;
	protected boolean overlayActive = false;

	/**
	 * True while notes of this track carry mark flags; commitMarkSelection sets it and
	 * clearMarkSelection resets it.
	 */
	private boolean markMode = false;
	/**
	 * While true, the notes in the event log's removed list are previewed shifted by the cursor's
	 * offset from anchorTick and anchorPitch, and confirmSelection re-inserts them there.
	 */
	protected boolean moving = false;
	/**
	 * The popup text is drawn in the bottom bar only by the next paint that also redraws the grid,
	 * and the flag is then cleared.
	 */
	private boolean popupPending = false;
	/**
	 * Read once at construction; it swaps which key of a direction jumps a bar or page and which
	 * moves one step.
	 */
	private boolean invertKeys = OptionsScreen.settings[4] == 1;

	private NoteEditor noteEditor;
	private MixerMain mixer;
	private EditModel model;
	private Display display = MixerMain.display;

	protected int anchorTick, anchorPitch;
	private int lastKeyCode = KEY_NUM1;
	/**
	 * Rows below the top of the view; with scrollRow it gives the pitch in getCursorPitch.
	 */
	protected int cursorRow;
	/**
	 * Lower bound that paging up keeps scrollRow at or above.
	 */
	protected int minScrollRow;
	protected int totalRows = 108 - 93;
	protected int scrollRow;
	protected int pageRows = 12;
	protected int leftMargin = 16;
	protected int topMargin = 5;
	/**
	 * Cell size comes from settings slots 1 (width) and 0 (height).
	 */
	protected int cellWidth;
	protected int cellHeight;

	protected int bottomBarHeight = 21;
	protected int canvasHeight;
	protected int canvasWidth;
	protected int gridHeight;
	private int visibleColumns;
	protected int visibleRowCount;
	protected int gridPixelWidth;
	protected int gridPixelHeight;

	/**
	 * getStatus overwrites this with errorText.
	 */
	protected String statusText = " Hello ";
	protected String errorText = " ";

/**
 * attr.png
 * attractive.png
 * attrcur.png
 * attrdata.png
 * attrdatacur.png
 * dot.png
 * triplet.png
 */
	protected static Image
		attrIcon,
		attractiveIcon,
		attrCurIcon,
		attrDataExtraIcon,
		attrDataCurIcon,
		dotIcon,
		tripletIcon;

	/**
	 * If one image fails to load, the exception ends the block, so that icon and every icon after
	 * it in this order stay null.
	 */
	static
	{
		try
		{
			attrIcon = Image.createImage("/img/attr.png");
			attractiveIcon = Image.createImage("/img/attractive.png");
			attrCurIcon = Image.createImage("/img/attrcur.png");
			attrDataCurIcon = Image.createImage("/img/attrdatacur.png");
			attrDataExtraIcon = Image.createImage("/img/attrdata.png");
			dotIcon = Image.createImage("/img/dot.png");
			tripletIcon = Image.createImage("/img/triplet.png");
		}
		catch (IOException ignored)
		{
		}
	}

	/**
	 * Both are static, so every PatternCanvas shares one horizontal position, and columnOf can be
	 * static.
	 */
	protected static int cursorColumn;
	protected static int scrollColumn;
	private String popupText = "";
	private boolean running;
	private boolean toolbarDirty;
	private boolean gridDirty;
	private boolean cursorBlink;
	/**
	 * Zero when no key is held. keyPressed sets it to 1, and paint counts it up to 25, after which
	 * held keys repeat on each frame.
	 */
	private int keyHoldFrames;
	/**
	 * Where the cursor markers were drawn on the last frame, so paint can erase them in the
	 * background colour.
	 */
	private int lastDrawnRow;

	private int lastDrawnColumn;

	/**
	 * Columns scrolled when the cursor steps past the left or right edge.
	 */
	private int pageColumns = 5;
	private int barStep = 32; private int frameCounter;
	/**
	 * Scratch coordinates shared by paint, drawNote and drawCursorMarkers; each writer overwrites
	 * them, so paint sets them again before each use.
	 */
	private int drawX, drawY;

	private int markerStep;
	private int capStep;
	/**
	 * Tick window scanned for notes during a grid redraw.
	 */
	private int clipStartTick;
	private int clipEndTick;

	private int cursorTick;
	private int gridRowY;

	/**
	 * -1000 means unset; commitMarkSelection acts only when both are set and start <= end.
	 */
	private int selectionStart = -1000, selectionEnd = -1000;
	private Cell scanNote;
	/**
	 * The note-on under the cursor found by the last grid redraw, or null.
	 */
	private Cell hoveredNote;
	private Cell pendingNote; 
	/**
	 * Grid size follows from screen and cell size. For example, width 240 with cellWidth 4 gives
	 * (240 - 16 - 5) / 4 = 54 columns and gridPixelWidth 217. The constructor ends by queuing the
	 * first run() call.
	 */
	public PatternCanvas(MixerMain mixer, Song song, int track)
	{
		setFullScreenMode(true);
		this.mixer = mixer;
		this.song = song;
		this.trackIndex = track;
		cellWidth = OptionsScreen.settings[1];
		cellHeight = OptionsScreen.settings[0];
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		gridHeight = canvasHeight - bottomBarHeight;
		visibleColumns = (canvasWidth - leftMargin - 5) / cellWidth;
		visibleRowCount = (canvasHeight - bottomBarHeight - 12) / cellHeight;
		gridPixelWidth = visibleColumns * cellWidth + 1;
		gridPixelHeight = visibleRowCount * cellHeight + 1;
		model = this.mixer.getModel();
		running = true;
		inputHandler = new MenuController(this);
		noteEditor = new NoteEditor(this);
		frameCounter = 0;

		showPopup("Edit Mode");
		display.callSerially(this);
	}

	protected abstract int getCursorNote();

	/**
	 * drawNote puts rows below 0 on row -1 and rows at or past visibleRowCount on row
	 * visibleRowCount, just outside the grid.
	 */
	protected abstract byte rowForPitch(int midiNote);


	/**
	 * Keys are routed in order: overlay first, then FIRE, then the four game-action directions,
	 * then raw key codes.
	 */
	protected void keyPressed(int code)
	{
		lastKeyCode = code;
		if (overlayActive) { inputHandler.keyPressed(lastKeyCode); return; }
		// Only a fresh press starts the hold count, so repeat calls from paint, made at 25, don't
		// reset it.
		if (keyHoldFrames == 0) keyHoldFrames = 1;
		int action = 0;
		// getGameAction may throw for codes that aren't valid keys; action then stays 0 and the
		// raw code is used.
		try { action = getGameAction(lastKeyCode); } catch (IllegalArgumentException ignored) { }
		// Codes -1 and -4 are excluded here so they reach the switch below, where -1 opens the
		// menu and -4 advances the editor.
		if (((action == FIRE) & (lastKeyCode != -1) & (lastKeyCode != -4)))
		{
			confirmSelection();
			gridDirty = toolbarDirty = true;
			return;
		}
		if (action == LEFT)
		{
			// A bar is numerator * (32 >> denominator) columns, e.g. 4 * (32 >> 2) = 32. The view
			// only jumps back when a whole bar fits, so scrollColumn never goes below 0.
			if (invertKeys ^ (lastKeyCode == KEY_NUM4))
			{ barStep = song.getNumerator() * (32 >> song.getDenominator()); if (scrollColumn >= barStep) { scrollColumn -= barStep; gridDirty = toolbarDirty = true; } }
			else
			{
				if (cursorColumn > 0) cursorColumn--;
				else
				{
					// Pages left while keeping the cursor one column left of where it was: scroll
					// 10, cursor 0 becomes scroll 5, cursor 4 (absolute 9). With scroll 3 it
					// becomes scroll 0, cursor 2.
					if (scrollColumn >= pageColumns) { scrollColumn -= pageColumns; cursorColumn += (pageColumns - 1); }
					else if (scrollColumn > 0) { cursorColumn += (scrollColumn - 1); scrollColumn = 0; }
					gridDirty = toolbarDirty = true;
				}
			}
			// Each horizontal move resets the editor's tick offset, which getTickPosition adds to
			// the column's first tick.
			noteEditor.resetTickOffset();
			return;
		}
		if (action == RIGHT)
		{
			if (invertKeys ^ (lastKeyCode == KEY_NUM6))
			{ barStep = song.getNumerator() * (32 >> song.getDenominator()); scrollColumn += barStep; gridDirty = toolbarDirty = true; }
			else
			{
				// At the right edge, the view pages right by 5 and the cursor moves back 4, one
				// column right in absolute terms: cursor 53 becomes 49.
				if (cursorColumn < (visibleColumns - 1)) cursorColumn++;
				else { scrollColumn += pageColumns; cursorColumn -= (pageColumns - 1); gridDirty = toolbarDirty = true; }
			}
			noteEditor.resetTickOffset();
			return;
		}
		if (action == UP)
		{
			if (invertKeys ^ (lastKeyCode == KEY_NUM2))
			{
				// Moves the cursor up a page if it can, otherwise scrolls the view up a page while
				// staying at or above minScrollRow.
				if (cursorRow >= pageRows) cursorRow -= pageRows;
				else if (scrollRow >= minScrollRow + pageRows) { scrollRow -= pageRows; gridDirty = true; }
				gridDirty = toolbarDirty = true;
			}
			else
			{
				if (cursorRow > 0) cursorRow--;
				else if (scrollRow >= pageRows + minScrollRow) { scrollRow -= pageRows; cursorRow += pageRows - 1; gridDirty = toolbarDirty = true; }
			}
			noteEditor.resetTickOffset();
			return;
		}
		if (action == DOWN)
		{
			if (invertKeys ^ (lastKeyCode == KEY_NUM8))
			{
				if (cursorRow < visibleRowCount - pageRows) cursorRow += pageRows;
				else if (scrollRow + cursorRow < totalRows - pageRows) { scrollRow += pageRows; gridDirty = true; }
				gridDirty = toolbarDirty = true;
			}
			else moveCursorDown();
			noteEditor.resetTickOffset();
			return;
		}
		switch (lastKeyCode)
		{
			case -6:
			case -1:
				overlayActive = true;
				inputHandler.resetToRoot();
				break;
			case KEY_NUM3:
				// Track 9 passes -10 in place of the track's instrument.
				model.previewNote((byte) (trackIndex != 9 ? song.getInstrument(trackIndex) : -10), (byte) getCursorNote());
				break;
			case KEY_POUND:
				noteEditor.increaseField();
				toolbarDirty = true;
				break;
			case KEY_STAR:
				noteEditor.decreaseField();
				toolbarDirty = true;
				break;
			case KEY_NUM0:
				noteEditor.cycleDurationType();
				toolbarDirty = true;
				break;
			case -10:
			case -4:
			case KEY_NUM7:
				noteEditor.advance();
				toolbarDirty = true;
				break;
			case -37:
				noteEditor.decreaseVelocity();
				toolbarDirty = true;
				break;
			case -36:
				noteEditor.increaseVelocity();
				toolbarDirty = true;
				break;
			case -7:
			case -12:
				MixerForm.instance.updatePosition();
				break;
			case -11: // undo
				song.getEventLog().undo();
				toolbarDirty = gridDirty = true;
				break;
			// Toggles playback on MixerForm.playing. Play starts at the first tick of the left
			// visible column, e.g. scrollColumn 10 with 4 ticks per column gives tick 40, and any
			// exception is shown through errorText.
			case KEY_NUM1:
				try
				{
					if (MixerForm.playing) model.stop();
					else model.play(song, scrollColumn * Messages.ticksPerColumn);
				}
				catch (Exception e) { errorText = "!" + e + "\n"; }
				break;
			case -8: // record note
			case KEY_NUM9:
				// In mark mode this clears all marks. Otherwise it deletes the hovered note with
				// its exact fields, or, with nothing hovered, a note at the cursor tick and pitch
				// with velocity 127.
				if (markMode) clearMarkSelection();
				else
				{
					if (hoveredNote != null) song.deleteNote(hoveredNote.position, hoveredNote.channel, hoveredNote.pitch, hoveredNote.velocity);
					else song.deleteNote(getTickPosition(), (byte) trackIndex, (byte) getCursorNote(), (byte) 127);
				}
				gridDirty = toolbarDirty = true;
				break;
			// Any other key opens the menu overlay, like -6 and -1.
			default:
				overlayActive = true;
				inputHandler.resetToRoot();
				break;
		}
	}

	/** Move cursor down one row, scrolling if needed */
	void moveCursorDown()
	{
		if (cursorRow < visibleRowCount - 1) { cursorRow++; return; }
		// At the bottom row, the view scrolls down a page and the cursor lands one row below its
		// old absolute row: cursor 46 becomes 35 with scrollRow + 12.
		if (scrollRow + cursorRow < totalRows) { scrollRow += pageRows; cursorRow -= pageRows - 1; gridDirty = toolbarDirty = true; }
	}

	/** Confirm mark selection or move operation.
	@return true if an action was performed */
	protected boolean confirmSelection()
	{
		// Fire on a note outside move and mark modes marks just the cursor tick, which enters mark
		// mode. The toggle below then marks the hovered note; it is unmarked first, since that
		// range has marked it already when it has no length and starts at the cursor.
		if (!moving && !markMode && hoveredNote != null)
		{
			selectionStart = getTickPosition();
			selectionEnd = getTickPosition();
			commitMarkSelection();
			hoveredNote.flag = 0;
		}
		if (moving)
		{
			// The Keyboard view flips the pitch offset's sign.
			int dy = getCursorPitch() - anchorPitch;
			if (this instanceof Keyboard) dy = -dy;
			byte track = (byte) trackIndex;
			int dt = getTickPosition() - anchorTick;
			// The editor velocity is added to each moved note, e.g. 100 + 40 = 140, which is
			// clamped to 127.
			byte dv = noteEditor.getVelocity();
			EditHistory log = song.getEventLog();
			log.pushOp((byte) 2);
			// Only removed notes on this track's channel are re-inserted, into song.channels at
			// trackIndex.
			EventTrack dest = song.channels[track];
			// re-insert the buffered notes shifted by the cursor offset
			for (Cell n = log.getRemoved().getFirst(); n != null; n = n.next)
			{
				// Velocity 0 marks a note-off, so only note-ons are copied; each copy recreates its
				// own note-off below.
				if (n.channel == track && n.velocity != 0)
				{
					int pos = n.position + dt;
					// A shift past the start clamps to tick 0: a note at 8 moved by -12 lands at
					// 0.
					if (pos < 0) pos = 0;
					byte newPitch = (byte) (n.pitch + dy);
					// The velocity is clamped to 1..127, so a shifted note-on can never become 0,
					// which would read as a note-off.
					int velocity = n.velocity + dv;
					if (velocity < 1) velocity = 1;
					else if (velocity > 127) velocity = 127;
					byte newVelocity = (byte) velocity;
					dest.insert(new Cell(pos, track, newPitch, newVelocity, n.duration));
					// A note with length gets a matching note-off, with velocity 0, at pos +
					// duration.
					if (n.duration > 0) dest.insert(new Cell(pos + n.duration, track, newPitch, (byte) 0, n.duration));
					if (log != null && n.velocity != 0) log.logAdded(pos, track, newPitch, newVelocity, n.duration);
				}
			}
			// Ending the move also clears marks, which resets the selection and shows the Edit
			// Mode popup.
			moving = false;
			clearMarkSelection();
			return true;
		}
		if (markMode)
		{
			// In mark mode, fire toggles the hovered note's mark, or clears every mark when
			// nothing is hovered.
			if (hoveredNote != null)
			{
				if (hoveredNote.duration > 0)
				{
					// find the matching note-off with velocity == 0
					Cell cand = hoveredNote.next;
					while (cand != null && (cand.channel != hoveredNote.channel || cand.pitch != hoveredNote.pitch || cand.velocity != 0)) cand = cand.next;
					// The note-off gets 1 - flag before the note-on flips, so both end with the
					// same new flag.
					if (cand != null && cand.channel == hoveredNote.channel && cand.pitch == hoveredNote.pitch) cand.flag = (byte) (1 - hoveredNote.flag);
				}
				hoveredNote.flag = (byte) (1 - hoveredNote.flag);
			}
			else clearMarkSelection();
			selectionStart = selectionEnd = -1000;
			return true;
		}
		return false;
	}

	/**
	 * Releasing a held direction, # or * key marks both grid and toolbar dirty, and zeroing
	 * keyHoldFrames stops auto-repeat.
	 */
	protected void keyReleased(int code)
	{
		if (keyHoldFrames > 0)
		{
			int action = 0;
			try { action = getGameAction(lastKeyCode); } catch (IllegalArgumentException ignored) { }
			if (lastKeyCode == KEY_NUM4 || lastKeyCode == KEY_NUM6 || lastKeyCode == KEY_NUM2 || lastKeyCode == KEY_NUM8 || lastKeyCode == KEY_POUND || lastKeyCode == KEY_STAR || action == LEFT || action == RIGHT || action == UP || action == DOWN) redraw();
		}
		keyHoldFrames = 0;
	}


	public void paint(Graphics g)
	{
		// reset translation and clip to the full canvas
		g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
		g.setClip(0, 0, canvasWidth, canvasHeight);
		// Setting running to false keeps run() from rescheduling, so frames stop until showNotify
		// or startRunning.
		if (overlayActive) { inputHandler.paint(g); running = false; return; }
		if (keyHoldFrames > 0)
		{
		// After 25 frames held, a direction, # or * key repeats once per frame, and cursorBlink is
		// set so the cursor shows red.
		if (keyHoldFrames < 25) keyHoldFrames++;
			else
			{
				int action = 0;
				try { action = getGameAction(lastKeyCode); } catch (IllegalArgumentException ignored) { }
				if (lastKeyCode == KEY_NUM4 || lastKeyCode == KEY_NUM6 || action == LEFT || action == RIGHT || action == UP || action == DOWN || lastKeyCode == KEY_NUM2 || lastKeyCode == KEY_NUM8 || lastKeyCode == KEY_POUND || lastKeyCode == KEY_STAR)
				{
					cursorBlink = true;
					keyPressed(lastKeyCode);
				}
			}
			getStatus();
		}

		g.setColor(0xe0c0e0);
		g.setGrayScale(0);
		g.setFont(MixerMain.smallFont);
		if (gridDirty)
		{
			int curVal = getCursorNote();
			// A cursor note outside 0..127 puts the cursor on row 4.
			if (curVal < 0 || curVal > 127) cursorRow = 4;


		
			g.setColor(0xc0c0e0);
			// Fills the whole area above the bottom bar, erasing the left key strip as well as the
			// grid.
			g.fillRect(0, 0, canvasWidth, gridHeight);
			g.setColor(0);

			g.drawRect(0, 0, canvasWidth - 1, gridHeight);

			// drawGrid runs before the translate, so it adds topMargin to its own coordinates.
			drawGrid(g);

			// From here on, (0, 0) is the top-left corner of the note grid.
			g.translate(leftMargin, topMargin);

			// Horizontal row lines
			g.setGrayScale(0x60);
			for (drawY = 0; drawY < gridPixelHeight; drawY += cellHeight)
				g.drawLine(0, drawY, gridPixelWidth - 1, drawY);

			// Cursor row highlight
			g.setColor(0xc0a0a0);
			drawY = cursorRow * cellHeight + 1;
			g.fillRect(0, drawY, gridPixelWidth - 1, cellHeight - 1);

			// Beat lines
			g.setGrayScale(0x60);
			// Columns per beat: denominator 2 gives 8 and 3 gives 4. It is forced to 1 when the
			// shift reaches 0.
			int beatStep = 32 >> song.getDenominator();
			if (beatStep == 0) beatStep = 1;
			// First beat line after the left edge: scrollColumn 10, beatStep 8 gives (8 - 2)
			// columns, absolute column 16. A line on the edge itself is left to the border.
			drawX = (beatStep - scrollColumn % beatStep) * cellWidth;
			while (drawX < gridPixelWidth) { g.drawLine(drawX, 0, drawX, gridPixelHeight - 1); drawX += beatStep * cellWidth; }

			// Bar lines
			int barStepLocal = beatStep * song.getNumerator();
			g.setColor(0);
			drawX = (barStepLocal - scrollColumn % barStepLocal) * cellWidth;
			while (drawX < gridPixelWidth) { g.drawLine(drawX, 0, drawX, gridPixelHeight - 1); drawX += barStepLocal * cellWidth; }

			// Draw notes
			// clip note rendering to the grid bounds
			g.setClip(1, -2, gridPixelWidth - 2, gridPixelHeight + 4);
			g.setColor(0);
			// Scans from 512 columns before the view to its right edge: scroll 10, 54 columns and
			// 4 ticks per column give -2008 to 256.
			clipStartTick = (scrollColumn - 512) * Messages.ticksPerColumn;
			clipEndTick = (scrollColumn + visibleColumns) * Messages.ticksPerColumn;
			cursorTick = getTickPosition();
			// The cursor covers every tick of its column.
			int cursorEndTick = cursorTick + Messages.ticksPerColumn - 1;
			int cursorNote = getCursorNote();
			hoveredNote = null;
			g.setGrayScale(0);
			for (scanNote = song.getNote(clipStartTick, trackIndex); scanNote != null && scanNote.position <= clipEndTick; scanNote = scanNote.next)
			{
				if (scanNote.channel == trackIndex && scanNote.velocity != 0)
				{
					// hovered note: matches cursor pitch AND tick range
					int noteDur = scanNote.duration == 0 ? 1 : scanNote.duration;
					if (scanNote.position <= cursorEndTick && scanNote.pitch == cursorNote && cursorTick < scanNote.position + noteDur)
					{
						// The loop keeps going, so the last matching note in list order becomes
						// hoveredNote.
						hoveredNote = scanNote;
						if (markMode && hoveredNote.flag == 0) g.setColor(0x800000);
						else g.setColor(0x960000);
						drawNote(g, scanNote, 0, 0);
						g.setColor(0);
					}
					else if (scanNote.flag == 1) { g.setColor(0x960000); drawNote(g, scanNote, 0, 0); g.setColor(0); }
					else { g.setColor(256 - scanNote.velocity, 0, 140); drawNote(g, scanNote, 0, 0); }
				}
			}
			if (moving)
			{
				int moveTickDelta = getTickPosition() - anchorTick;
				int movePitchDelta = getCursorPitch() - anchorPitch;
				if (this instanceof Keyboard) movePitchDelta = -movePitchDelta;
				for (scanNote = song.getEventLog().getRemoved().getFirst(); scanNote != null; scanNote = scanNote.next)
				{
					if (scanNote.channel == trackIndex && scanNote.velocity != 0)
					{
						g.setColor(0x800000);
						drawNote(g, scanNote, moveTickDelta, movePitchDelta);
						g.setColor(0);
					}
				}
			}
			// Restores a clip covering the whole area above the bottom bar, in grid-local
			// coordinates.
			g.setClip(-leftMargin, -topMargin, canvasWidth, gridHeight);

			g.setColor(0xc0a0a0);
			drawX = cursorColumn * cellWidth;
			g.drawLine(drawX, 0, drawX, gridPixelHeight - 1);

			// Grid border
			g.setGrayScale(0);
			g.drawRect(0, 0, gridPixelWidth - 1, gridPixelHeight - 1);

			// Marking mode indicator
			g.setColor(0x4020e0);
			// An unset -1000 gives a negative column, so no bracket is drawn. The start bracket
			// opens to the right, the end bracket opens to the left and is skipped at column 0.
			int selX = columnOf(selectionStart);
			drawX = selX * cellWidth;
			if (selX >= 0 && selX < visibleColumns)
			{
				g.drawLine(drawX, -1, drawX, gridPixelHeight);
				g.drawLine(drawX, -1, drawX + cellWidth, -1);
				g.drawLine(drawX, gridPixelHeight, drawX + cellWidth, gridPixelHeight);
			}
			int selEnd = columnOf(selectionEnd);
			drawX = selEnd * cellWidth;
			if (selEnd > 0 && selEnd < visibleColumns)
			{			g.drawLine(drawX, -1, drawX, gridPixelHeight);

				g.drawLine(drawX, -1, drawX - cellWidth, -1);
				g.drawLine(drawX, gridPixelHeight, drawX - cellWidth, gridPixelHeight);
			}

			// Translation and clip return to the whole canvas before the toolbar paints.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, getWidth(), getHeight());
		}


		if (toolbarDirty) noteEditor.paint(g);

		// Moves the origin back to the grid corner whatever the toolbar left in place.
		g.translate(leftMargin - g.getTranslateX(), topMargin - g.getTranslateY());
		g.setColor(0xc0c0e0);
		// The old markers are drawn in the background colour to erase them, then the new ones
		// alternate between red and background on each frame to blink.
		drawX = lastDrawnColumn * cellWidth;
		drawY = lastDrawnRow * cellHeight + 1;
		drawCursorMarkers(g, drawX, drawY);

		if (cursorBlink) g.setColor(0xc00000);
		else g.setColor(0xc0c0e0);
		drawX = cursorColumn * cellWidth;
		drawY = cursorRow * cellHeight + 1;
		drawCursorMarkers(g, drawX, drawY);

		lastDrawnColumn = cursorColumn;
		lastDrawnRow = cursorRow;
		cursorBlink = !cursorBlink;

		if (popupPending && gridDirty)
		{
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			int popupWidth = canvasWidth;
			int popupHeight = bottomBarHeight;
			int popupX = (canvasWidth - popupWidth) / 2;
			int popupY = gridHeight;
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setColor(0xa0a0e0);
			g.setClip(popupX, popupY, popupWidth, popupHeight);
			g.fillRect(popupX, popupY, popupWidth, popupHeight);
			g.setColor(0);
			g.drawRect(popupX, popupY, popupWidth - 1, popupHeight - 1);
			int textY;
			// textY first holds the newline's index. Text with a newline after its first character
			// gets two lines if the bar fits two font heights; otherwise newlines become spaces
			// and it is centred on one line.
			if ((textY = popupText.indexOf('\n')) > 0)
			{
				textY = popupY + (popupHeight - 2 * f.getBaselinePosition()) / 2;
				if (popupHeight < 2 * f.getHeight()) { popupText = popupText.replace('\n', ' '); textY = popupY + (popupHeight - f.getBaselinePosition()) / 2; }
			}
			else textY = popupY + (popupHeight - f.getBaselinePosition()) / 2;
			// x is the bar centre.
			g.drawString(popupText, popupX + popupWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
			popupPending = false;
		}
		// With both flags cleared, later frames redraw only the cursor markers until something
		// marks them dirty again.
		gridDirty = false;
		toolbarDirty = false;
	}

	/** Draw cursor position markers on the grid edges */
	private void drawCursorMarkers(Graphics g, int ox, int oy)
	{

		drawY = -2; capStep = 0;
		while (capStep < 3) { g.drawLine(ox - capStep, drawY - capStep, ox + capStep, drawY - capStep); capStep++; }
		drawY = gridPixelHeight + 1; capStep = 0;
		while (capStep < 3) { g.drawLine(ox - capStep, drawY + capStep, ox + capStep, drawY + capStep); capStep++; }
		drawX = -13; markerStep = 0;
		while (markerStep < 3) { g.drawLine(drawX - markerStep, oy - markerStep, drawX - markerStep, oy + markerStep); markerStep++; }
		drawX = gridPixelWidth; markerStep = 0;
		while (markerStep < 3) { g.drawLine(drawX + markerStep, oy - markerStep, drawX + markerStep, oy + markerStep); markerStep++; }
	}

	/**
	 * Only a 2 px bar at the note's start is drawn, and only when that start lies inside the grid;
	 * duration isn't drawn.
	 */
	protected void drawNote(Graphics g, Cell n, int tickOffset, int pitchOffset)
	{
		drawX = screenX(n.position + tickOffset);
		drawY = rowForPitch(n.pitch + pitchOffset);
		if (drawX >= 0 && drawX < gridPixelWidth)
		{
			if (drawY < 0) drawY = -1;
			else if (drawY >= visibleRowCount) drawY = visibleRowCount;
			g.fillRect(drawX + 1, drawY * cellHeight + 1, 2, cellHeight - 1);
		}
	}

	/**
	 * Draws the key strip left of the grid in canvas coordinates. Each 12-row group fills rows 1,
	 * 3, 5, 8 and 10, the black-key pattern of an octave, and draws separator lines.
	 */
	protected void drawGrid(Graphics g)
	{

		g.drawLine(4, topMargin, 4, topMargin + gridPixelHeight - 1);
		g.drawLine(leftMargin - 2, topMargin, leftMargin - 2, topMargin + gridPixelHeight - 1);

		int halfToneH = 1 + cellHeight;
		for (gridRowY = topMargin; gridRowY < topMargin + gridPixelHeight - 1; gridRowY += cellHeight * 12)
		{
			g.drawLine(3, gridRowY, leftMargin - 2, gridRowY);

			int rowTop = gridRowY + 1 - cellHeight / 2;
			g.fillRect(4, rowTop + cellHeight, leftMargin - 10, halfToneH);
			g.fillRect(4, rowTop + 3 * cellHeight, leftMargin - 10, halfToneH);
			g.fillRect(4, rowTop + 5 * cellHeight, leftMargin - 10, halfToneH);
			g.fillRect(4, rowTop + 8 * cellHeight, leftMargin - 10, halfToneH);
			g.fillRect(4, rowTop + 10 * cellHeight, leftMargin - 10, halfToneH);

			int ly;
			g.drawLine(4, ly = gridRowY + cellHeight + 1, leftMargin - 2, ly);
			g.drawLine(4, ly = gridRowY + 3 * cellHeight + 1, leftMargin - 2, ly);
			g.drawLine(4, ly = gridRowY + 5 * cellHeight + 1, leftMargin - 2, ly);
			g.drawLine(4, ly = gridRowY + 7 * cellHeight, leftMargin - 2, ly);
			g.drawLine(4, ly = gridRowY + 8 * cellHeight + 1, leftMargin - 2, ly);
			g.drawLine(4, ly = gridRowY + 10 * cellHeight + 1, leftMargin - 2, ly);
		}
		// Closes the strip at the first group line past the grid.
		g.drawLine(3, gridRowY, leftMargin - 2, gridRowY);
	}

	public final void redraw()
	{
		getStatus();
		gridDirty = toolbarDirty = true;
	}

	/**
	 * Each call is one frame: it repaints, sleeps 10 ms and queues itself again, but only while
	 * running. Every 200th frame it shows free memory in statusText and runs the garbage
	 * collector, and an exception ends the loop into errorText.
	 */
	public void run()
	{
		try
		{
			if (running)
			{
				repaint();
				frameCounter++;
				if (frameCounter % 200 == 0)
				{
					statusText = "<gc:" + Runtime.getRuntime().freeMemory() + ">  ";
					System.gc();
				}
				Thread.sleep(10);
				display.callSerially(this);
			}
		}
		catch (Exception e) { errorText = "" + e + "\n"; }
	}

	/**
	 * For example, with scrollColumn 10, cursorColumn 2, ticksPerColumn 4 and offset 1, this gives
	 * 12 * 4 + 1 = 49.
	 */
	protected final int getTickPosition() { return (scrollColumn + cursorColumn) * Messages.ticksPerColumn + noteEditor.getTickOffset(); }


	/**
	 * For example, tick 49 at 4 ticks per column with scroll 10 gives 12 - 10 = 2.
	 */
	private static int columnOf(int tick) { return tick / Messages.ticksPerColumn - scrollColumn; }

	/**
	 * For example, with ticksPerColumn 4, cellWidth 3, tick 10 and scrollColumn 1, this gives 30 / 4
	 * - 3 = 4 px. It is truncated before the scroll is subtracted.
	 */
	protected final int screenX(int tick) { return tick * cellWidth / Messages.ticksPerColumn - scrollColumn * cellWidth; }

	/**
	 * Absolute row 0 is pitch 131, and each row down is one lower: scrollRow 60 with cursorRow 7
	 * gives 64.
	 */
	protected final int getCursorPitch() { return 131 - (scrollRow + cursorRow); }


	protected final byte getEditVelocity() { return noteEditor.getVelocity(); }

	protected final int getEditDuration() { return noteEditor.getDuration(); }

	public String getStatus()
	{
		statusText = errorText;
		return statusText;
	}

	/**
	 * Marks everything dirty and requeues run(); hideNotify stops the loop and forgets the hovered
	 * note.
	 */
	protected void showNotify() { redraw(); running = true; display.callSerially(this); }

	protected void hideNotify() { running = false; hoveredNote = null; }

	/** Commit the mark selection range */
	protected final void commitMarkSelection()
	{
		// Marking again first clears the existing flags. After that, scanNote is set to the note
		// at selectionEnd even when nothing was marked.
		if (selectionStart != -1000 && selectionEnd != -1000 && selectionStart <= selectionEnd)
		{
			if (markMode) SelectionUtil.clearFlags(song, (byte) trackIndex);
			markMode = true;
			model.getSelection().copyChannel(song, (byte) trackIndex, selectionStart, selectionEnd, true);
			showPopup("Mark Mode");
		}
		scanNote = song.getNote(selectionEnd, trackIndex);
	}

	/** Clear all marked notes */
	protected final void clearMarkSelection()
	{
		SelectionUtil.clearFlags(song, (byte) trackIndex);
		markMode = false;

		selectionEnd = selectionStart = -1000;
		showPopup("Edit Mode");
	}

	private void showPopup(String msg) { popupPending = true; popupText = msg; }

	/**
	 * Static accessors let code holding a PatternCanvas read or set its private note pointers,
	 * selection, model and display.
	 */
	static Cell getHoveredNote(PatternCanvas p) { return p.hoveredNote; }

	static Cell getPendingNote(PatternCanvas p) { return p.pendingNote; }

	static Cell setPendingNote(PatternCanvas p, Cell n) { return (p.pendingNote = n); }

	static Cell setScanNote(PatternCanvas p, Cell n) { return (p.scanNote = n); }

	static Cell getScanNote(PatternCanvas p) { return p.scanNote; }

	static boolean clearToolbarDirty(PatternCanvas p, boolean v) { p.toolbarDirty = false; return false; }

	static EditModel getModel(PatternCanvas p) { return p.model; }

	static void showPopupOf(PatternCanvas p, String s) { p.showPopup(s); }

	static Display getDisplay(PatternCanvas p) { return p.display; }

	static int setSelectionStart(PatternCanvas p, int v) { return (p.selectionStart = v); }

	static int setSelectionEnd(PatternCanvas p, int v) { return (p.selectionEnd = v); }

	static int getSelectionStart(PatternCanvas p) { return p.selectionStart; }

	static int getSelectionEnd(PatternCanvas p) { return p.selectionEnd; }

	static boolean startRunning(PatternCanvas p, boolean v) { p.running = true; return true; }
}
