/** A collection of events from any number of homogeneous channels, 
   * stored in time-sorted sequence. */

public final class EventTrack {

	/** The first Cell in the collection. */
	private Cell first = null;

	/** The Cell most recently returned to the caller. It should be positioned
   * at or near a specified parameter by the next method call, to act as the
   * starting point for the linear scan. */
	private Cell cursor = null;

	/** The number of elements in the collection. */
	private int count = 0;

	/** The position of the last removed note-off Cell, as returned by removeRange. */
	private int removedTime;

	/** The start of the last pitch-mode removal executed by removeRange. */
	private int lastGap = -1;

	/** Used within loops in the collecction's methods to traverse
   * the linked Cells. */
	private Cell visitor;

	/** Used to pass an object to insert or find a position in the collection. */
	private Cell temp;

	/** The position of the most recently inserted Cell. */
	private int insertPos;

	/** Place a new Cell in time-position order. If one or more Cells in the
   * collection are in the same position, the parameter is inserted either
   * before or after this group, depending on its velocity. */
	public final Cell insert(Cell sample) {
		// Cache the insert position so later removeNode calls can stop scanning once past it.
		insertPos = sample.position;
		count++;
		if (first == null) first = (cursor = sample);
		else {
			temp = sample;
			if (cursor == null) cursor = first;
			// Start from the cursor rather than the head, so inserts near the previous one need
			// only a short scan.
			if (cursor.position != insertPos) {
				if (insertPos < cursor.position) {
					//work backwards
					visitor = cursor;
					while (visitor != null && insertPos < visitor.position)
							visitor = visitor.previous;
					// Every cell is later than the new one, so it becomes the new head.
					if (visitor == null) {	//if beyond the start, add the new cell at the front
						link(null, temp, first);
						return temp;
					}
					else cursor = visitor;
				}
				else {
					//work forwards
					visitor = cursor;
					// Stop on the last cell earlier than the new position; the new cell goes after
					// it.
					while (visitor.next != null && visitor.next.position < insertPos)
							visitor = visitor.next;
					cursor = visitor;
				}
			}
			//begin insertion; skip over any cells with the same position
			if (sample.velocity != 0) {
				// Note-ons go after any existing cells at the same position.
				while (cursor.next != null && insertPos == cursor.next.position)
						cursor = cursor.next;
			}
			else {
				// Note-off cells back up past cells at the same position so they land ahead of
				// them; at the head the loop stops early and the cell still goes after the head.
				while (cursor.previous != null && insertPos == cursor.position)
						cursor = cursor.previous;
			}
			//cursor now points to the correct position
			link(cursor, temp, cursor.next);
			// Leave the cursor on the new cell so the next nearby insert starts there.
			cursor = temp;
		}
		return cursor;
	}

	/**
	 * Splice now between before and after; a null before means now becomes the head.
	 */
	private void link(Cell before, Cell now, Cell after) {
		now.next = after;
		if (after != null) after.previous = now;
		now.previous = before;
		if (before != null) before.next = now;
		else first = now;
	}

	/** Remove a note-on/note-off pair of Cells. */
	public final void removeNote(int pos, byte channel, byte pitch, byte velocity) {
		//find pitch
		cursor = seek(pos);
		// Cells are sorted, so scanning stops once past pos.
		while (cursor != null && cursor.position <= pos) {
			//check input
			if (pos == cursor.position && channel == cursor.channel && pitch == cursor.pitch
					 && ((velocity != 0) ^ (cursor.velocity == 0))) {
				// The first match wins and only one cell is unlinked per call.
				if (cursor.next != null) cursor.next.previous = cursor.previous;
				if (cursor.previous != null) cursor.previous.next = cursor.next;
				else first = cursor.next;
				// Move the cursor to a neighbour so later seeks have a live starting point.
				cursor = cursor.next != null ? cursor.next : cursor.previous;
				count--;
				return;
			}
			cursor = cursor.next;
		}
	}

	/** Remove the specified Cell, searching no further than the position
   * of the most recently inserted Cell. */
	public final void removeNode(Cell target) {
		cursor = getFirst();
		// Cells after the last insert position are never checked, so a target beyond it stays
		// linked.
		while (cursor != null && cursor.position <= insertPos) {
			//check input
			if (cursor == target) {
				if (cursor.next != null) cursor.next.previous = cursor.previous;
				if (cursor.previous != null) cursor.previous.next = cursor.next;
				else first = cursor.next;
				cursor = cursor.next != null ? cursor.next : cursor.previous;
				count--;
				return;
			}
			cursor = cursor.next;
		}
	}

	/** Delete any events marked for removal. */
	public final void removeMarked(EditHistory history) {
		cursor = getFirst();
		while (cursor != null) {
			// Only flag value 1 marks a cell for deletion; the cursor still follows the removed
			// cell's next link.
			if (cursor.flag == 1) {
				if (cursor.next != null) cursor.next.previous = cursor.previous;
				if (cursor.previous != null) cursor.previous.next = cursor.next;
				else first = cursor.next;
				//don't need to store info on overlapping notes
				if (history != null && cursor.velocity != 0)
					history.logRemoved(cursor.position, cursor.channel, cursor.pitch,
										cursor.velocity, cursor.duration);
				count--;
			}
			cursor = cursor.next;
		}
	}

	/** Remove the matching Cells in the frame (a channel or pitch of -1 matches
   * any) and return the position of the last removed note-off Cell, or -2
   * if nothing was removed. If start and end are the same, the end is moved
   * one further. Notes that are interrupted by the removal region are deleted
   * too. Also checks for contiguous touching of notes to determine what to
   * delete in pitch mode. */
	public final int removeRange(int off, int end, byte channel, byte pitch, byte flag, EditHistory history) {
		boolean gotOne = false;
		// An empty range is widened by one so a single position can be removed.
		if (off == end) end++;
		// leftOver grows to the latest end of any removed note, e.g. a note at 10 with duration 8
		// sets it to 18.
		int leftOver = end;
		removedTime = -1;	//reply not-set value
		cursor = seek(off);
		// The end position is visited because a zero flag includes it.
		while (cursor != null && cursor.position <= end) {
			//check input
			if ((cursor.channel == channel || channel == -1) && (cursor.position > off
					 || flag != 0 && cursor.position == off)
					 && (cursor.position < end || flag == 0 && cursor.position == end)
					 && (cursor.pitch == pitch || pitch == -1)) {
				//check note touching in pitch mode (ie not flag, not channel mode)
				if (flag != 0 && (cursor.velocity != 0 || cursor.position - cursor.duration >= off)
						 || flag == 0 && cursor.velocity == 0
						 && lastGap <= cursor.position - cursor.duration
						 && cursor.position - cursor.duration < off) {
					// In pitch mode a note-off cell is removed only if its span starts at or
					// after off; in the follow-up pass it must start before off and not before
					// lastGap.
					if (cursor.next != null) cursor.next.previous = cursor.previous;
					if (cursor.previous != null) cursor.previous.next = cursor.next;
					else first = cursor.next;
					count--;
					//if a note, check whether we need to delete later overlaps
					if (flag != 0) {
						// Track how far removed notes extend so their overlaps can be caught in a
						// second pass.
						if (leftOver < cursor.position + cursor.duration)
							leftOver = cursor.position + cursor.duration;
						//don't need to store info on overlapping notes
						if (history != null && cursor.velocity != 0)
							history.logRemoved(cursor.position, cursor.channel, cursor.pitch,
												cursor.velocity, cursor.duration);
					}
					// Later note-off removals overwrite earlier ones, so the last one is
					// reported.
					if (cursor.velocity == 0) removedTime = cursor.position;
					gotOne = true;
				}
			}
			cursor = cursor.next;
		}
		//do another delete call to catch overlaps in pitch mode
		if (flag != 0 && leftOver > end) {
			// The recursive call reads lastGap to limit which later cells it removes, and passes
			// no recorder so overlaps aren't recorded.
			lastGap = off;		//record this for the check above
			removeRange(end, leftOver, channel, pitch, (byte)0, null);
		}
		else lastGap = -1;
		// -2 distinguishes no removal from -1, which means only note-ons were removed.
		if (!gotOne) return -2;	//nothing was removed
		return removedTime;
	}

	/** Locate the Cell in the collection with the specified channel and pitch. */
	public final Cell find(byte channel, byte pitch) {
		// Searches backwards from the cursor only; cells after it are never matched.
		if (cursor == null) return null;
		visitor = cursor;
		while (visitor != null && (visitor.channel != channel || visitor.pitch != pitch)) 
				visitor = visitor.previous;
		return visitor;
	}

	/** Locate the Cell in the collection at the specified time. */
	public final Cell seek(int pos) {
		if (cursor == null) {
			if (first == null) return null;
			else cursor = first;
		}
		// Walk back past every cell at or after pos, then step forward once so the result is the
		// first cell at or after pos.
		if (pos <= cursor.position) {
			visitor = cursor;
			while (visitor.previous != null && pos <= visitor.position) visitor = visitor.previous;
			if (visitor.position < pos && visitor.next != null) visitor = visitor.next;
			cursor = visitor;
		}
		else {
			visitor = cursor;
			while (visitor.next != null && visitor.position < pos) visitor = visitor.next;
			cursor = visitor;
		}
		return cursor;
	}

	/** Return the number of Cells in the collection. */
	public final int size() {
		return count;
	}

	/** Return the first Cell in the collection. */
	public final Cell getFirst() {
		// Resets the cursor to the head as a side effect.
		return cursor = first;
	}

}
