/*
 * Keeps the attribute values a pattern canvas uses for notes (tick offset, duration, a pitch slot
 * and velocity) and draws them in the canvas's bottom toolbar. advance picks the field, and
 * increaseField, decreaseField, cycleDurationType and the velocity methods change the active
 * values. paint swaps the active array according to the owner's moving flag and builds the scan
 * note whose numbers it shows. Duration is never set directly but recomputed from the lengths
 * table and durationType. Edits are ignored while the owner has both a hovered and a pending note.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Edits the note fields in the bottom bar. fieldIndex selects the field (-1 for none, then 0 to 3).
 * Two value sets exist: normal values while idle, alternate values while the owner is moving.
 */
final class NoteEditor {

  /**
   * activeValues always points at one of these two arrays. Index 0 is tick offset, 1 duration, 2
   * is never changed by the edit methods, 3 velocity.
   */
  private int[] normalValues,altValues;
  private int[] activeValues;

  /**
   * fieldWidth is the pixel width of one field slot and barHeight the height of the lower strip of
   * the bar.
   */
  private int fieldWidth = 25,barHeight = 9;

  /**
   * durationType is 0 for plain, 1 for dotted and 2 for triplet.
   */
  private int fieldIndex,fieldCount = 4,lengthIndex,durationType;
  /**
   * paint shows these reversed as 1/n: lengthIndex 3 shows lengths[6-1-3] = 4, so the starting
   * note reads 1/4.
   */
  private byte[] lengths = new byte[] { 1,2,4,8,16,32 };

  private final PatternCanvas owner;

  public NoteEditor(PatternCanvas owner) {
    this.owner = owner;
    fieldIndex = -1;
    // A Keyboard owner starts on field 2, so its instrument name is shown at once.
    if (owner instanceof Keyboard) fieldIndex = 2;
    normalValues = new int[fieldCount];
    altValues = new int[fieldCount];
    activeValues = normalValues;
    activeValues[0] = 0;
    activeValues[1] = 10;
    activeValues[2] = 0;
    // Starting velocity is 0x5A (90). The upper limit is 0x7F.
    activeValues[3] = 0x5A;
    resetAltValues();
    // Index 3 is 8 in the lengths table, so the duration starts at Messages.ticksPerColumn*8.
    lengthIndex = 3;
    durationType = 0;
    // activeValues is normalValues here, so the starting duration lands in the normal set.
    recomputeDuration();
  }

  private void resetAltValues() {
    altValues[0] = 0;
    altValues[1] = 0;
    altValues[2] = 0;
    altValues[3] = 0;
  }

  /**
   * Past the last field the index wraps to -1. While alternate values are active, fields 1 and 2
   * are locked, so it steps again: from 0 it goes 1, 2, then stops at 3. The recursion ends
   * because -1, 0 and 3 are always editable.
   */
  public final void advance() {
    boolean doubleAdvance;

    fieldIndex++;
    if (fieldIndex>=fieldCount) fieldIndex = -1;
    doubleAdvance = (activeValues==altValues) && !isFieldEditable();
    if (doubleAdvance) advance();
  }

  /**
   * Only fields 1 and 2, and only while the alternate set is active, are locked.
   */
  private boolean isFieldEditable() {
    return !((activeValues==altValues) && ((fieldIndex==1) || (fieldIndex==2)));
  }

  /**
   * Only the active set is cleared; the other set keeps its offset.
   */
  public final void resetTickOffset() {
    activeValues[0] = 0;
  }

  public final void increaseField() {
    // With both a hovered and a pending note the values are locked.
    if ((PatternCanvas.getHoveredNote(owner)!=null) && (PatternCanvas.getPendingNote(owner)!=null)) return;
    switch (fieldIndex) {
      case 0:
       // Field 0 is kept within 0 to Messages.ticksPerColumn-1.
       if (activeValues[0]<Messages.ticksPerColumn-1) activeValues[0]++;
       break;
      case 1:
       // recomputeDuration runs even at the limit, which just rewrites the same value.
       if (lengthIndex<lengths.length-1) lengthIndex++;
       recomputeDuration();
       break;
      case 2:
       break;
      case 3:
       if (activeValues[3]<0x7F) activeValues[3]++;
       break;
    }
  }

  public final void decreaseField() {
    if ((PatternCanvas.getHoveredNote(owner)!=null) && (PatternCanvas.getPendingNote(owner)!=null)) return;
    switch (fieldIndex) {
      case 0:
       if (activeValues[fieldIndex]>0) activeValues[fieldIndex]--;
       break;
      case 1:
       if (lengthIndex>0) lengthIndex--;
       recomputeDuration();
       break;
      case 2:
       break;
      case 3:
       // Normal velocities stop at 1. Alternate values can go down to -0x7F, which still fits the byte
       // returned by getVelocity.
       if (activeValues==normalValues)
         { if (activeValues[fieldIndex]>1) activeValues[fieldIndex]--; }
       else
         if ((activeValues==altValues) && (activeValues[fieldIndex]>-0x7F))
           activeValues[fieldIndex]--;
       break;
    }
  }

  public final void increaseVelocity() {
    if ((PatternCanvas.getHoveredNote(owner)!=null) && (PatternCanvas.getPendingNote(owner)!=null)) return;
    if (activeValues[3]<0x7F) activeValues[3]++;
  }

  public final void decreaseVelocity() {
    if ((PatternCanvas.getHoveredNote(owner)!=null) && (PatternCanvas.getPendingNote(owner)!=null)) return;
    // Unlike field 3 in decreaseField, this stops at 0 in either value set.
    if (activeValues[3]>0) activeValues[3]--;
  }

  public final int getTickOffset() {
    return activeValues[0];
  }

  public final byte getVelocity() {
    // Values stay within -0x7F to 0x7F, so the cast keeps the sign and magnitude.
    return (byte) activeValues[3];
  }

  /**
   * The result goes into whichever set is active, not always the normal one.
   */
  private void recomputeDuration() {
    int base;

    // Integer math truncates. At 48 ticks a column, length 8 gives 384, dotted gives 576 and triplet
    // gives 256.
    base = Messages.ticksPerColumn*lengths[lengthIndex];
    switch (durationType) {
      case 0:
        ; // default duration
        break;
      case 1:
        base = (base*3)/2; // dotted
        break;
      case 2:
        base = (base<<1)/3; // triplets
        break;
    }
    activeValues[1] = base;
  }

  public final int getDuration() {
    return activeValues[1];
  }

  public final void cycleDurationType() {
    // Only acts when field 1 is selected, cycling 0, 1, 2 and back to 0.
    if (fieldIndex==1) { durationType = (durationType+1)%3; recomputeDuration(); }
  }

  public final void paint(Graphics g) {
    int xShift,barTicks;
    int numerator,denominator;
    boolean selectedArea;
    int highlight;

    // Resets any earlier translation, then moves the origin down by gridHeight so the bar's top is
    // at y = 0.
    g.translate(0-g.getTranslateX(),owner.gridHeight-g.getTranslateY());
    g.setClip(0,0,owner.canvasWidth,owner.bottomBarHeight);
    // Each idle paint clears the pending note and restores the normal set, so the next move starts
    // the switch again.
    if (!owner.moving) {
      PatternCanvas.setPendingNote(owner,null);
      activeValues = normalValues;
    }
    else {
      // The placeholder pending note marks that the switch to alternate values has been made. The
      // values are then zeroed only once per move, and a field they lock is left.
      if (PatternCanvas.getPendingNote(owner)==null) {
        PatternCanvas.setPendingNote(owner,new Cell(0,(byte) 0,(byte) 0,(byte) 0,0));
        activeValues = altValues;
        resetAltValues();
        if (!isFieldEditable()) advance();
      }
    }
    selectedArea = (PatternCanvas.getHoveredNote(owner)!=null) || (owner.moving);
    highlight = selectedArea ? 1 : 0;
    g.drawImage(PatternCanvas.attrIcon,0,owner.bottomBarHeight,Graphics.BOTTOM | Graphics.LEFT);
    // The coloured fills need room to the right of the icon, so they are skipped on a narrow
    // canvas.
    if (owner.canvasWidth>PatternCanvas.attrIcon.getWidth()) {
      if (selectedArea) g.setColor(224,160,128);
      else g.setColor(160,160,224);
      g.fillRect(PatternCanvas.attrIcon.getWidth(),0,owner.canvasWidth,owner.bottomBarHeight-barHeight);
      g.setColor(255,255,255);
      g.fillRect(PatternCanvas.attrIcon.getWidth(),owner.bottomBarHeight-barHeight,owner.canvasWidth,owner.bottomBarHeight);
      g.setColor(0,0,0);
      g.drawLine(PatternCanvas.attrIcon.getWidth(),owner.bottomBarHeight-barHeight,owner.canvasWidth,owner.bottomBarHeight-barHeight);
      g.drawRect(PatternCanvas.attrIcon.getWidth()-1,0,owner.canvasWidth-PatternCanvas.attrIcon.getWidth(),owner.bottomBarHeight-1);
    }
    if (fieldIndex!=-1) {
      xShift = fieldIndex*fieldWidth;
      // The highlighted icon is drawn whole at x = 0 but clipped to one slot, so only the selected
      // field's part shows; field 2 clips x 50 to 76.
      g.setClip(xShift,owner.bottomBarHeight-barHeight,fieldWidth+1,barHeight);
      if (selectedArea) g.drawImage(PatternCanvas.attrCurIcon,0,owner.bottomBarHeight,Graphics.BOTTOM | Graphics.LEFT);
      else g.drawImage(PatternCanvas.attractiveIcon,0,owner.bottomBarHeight,Graphics.BOTTOM | Graphics.LEFT);
      g.setClip(0,0,owner.canvasWidth,owner.bottomBarHeight-barHeight);
      if (selectedArea) g.setColor(224,160,128);
      else g.setColor(160,160,224);
      g.fillRect(0,0,owner.canvasWidth,owner.bottomBarHeight-barHeight);
      g.setColor(0x00);
      g.drawRect(0,0,owner.canvasWidth-1,owner.bottomBarHeight-barHeight);
    }
    else {
      g.setClip(0,0,owner.canvasWidth,owner.bottomBarHeight-barHeight);
      if (selectedArea) g.drawImage(PatternCanvas.attrDataCurIcon,0,0,Graphics.TOP | Graphics.LEFT);
      else g.drawImage(PatternCanvas.attrDataExtraIcon,0,0,Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0,0,owner.canvasWidth,owner.bottomBarHeight-barHeight);
    // Moving shows the alternate offset and velocity with zero pitch and duration; a hovered note
    // is shown as is; otherwise it previews a note at the cursor with the current values.
    if (owner.moving)
      PatternCanvas.setScanNote(owner,new Cell(activeValues[0],(byte) owner.trackIndex,(byte) 0,(byte) activeValues[3],0));
    else if (selectedArea) PatternCanvas.setScanNote(owner,PatternCanvas.getHoveredNote(owner));
    else
      PatternCanvas.setScanNote(owner,new Cell(owner.getTickPosition(),(byte) owner.trackIndex,(byte) owner.getCursorNote(),(byte) activeValues[3],activeValues[1]));
    numerator = owner.song.getNumerator();
    // The song stores the denominator as a power of two, so 2 gives 4.
    denominator = (1 << owner.song.getDenominator());
    // Bar length in ticks: resolution*4*numerator/2^denominator. 96 in 4/4 gives 96*4*4/4 = 384.
    // It must not be 0, because every division below uses it.
    barTicks = ((owner.song.getResolution() << 2) * numerator)/denominator;
    switch (fieldIndex) {
      case -1:
        // Position is shown in hundredths of a bar and duration in thousandths: position 192 in a
        // 384-tick bar shows 50, duration 96 shows 250.
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).position*100/barTicks,2,24,10,highlight);
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).duration*1000/barTicks,3,49,10,highlight);
        if (owner instanceof PianoRollCanvas) {
          // For PianoRollCanvas the value splits into a note within the octave and an octave number,
          // so 60 shows as note 0 and octave 5.
          DigitPainter.drawNote(g,PatternCanvas.getScanNote(owner).pitch%12,74,10,highlight);
          DigitPainter.draw(g,PatternCanvas.getScanNote(owner).pitch/12,0,62,10,highlight);
        }
        else DigitPainter.draw(g,PatternCanvas.getScanNote(owner).pitch,0,62,10,highlight);
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).velocity,0,99,10,highlight);
        break;
      case 0:
        // Shows bar, beat and tick, counting from 0. For 96 in 4/4, position 500 gives bar 500/384
        // = 1, beat (500*4/384)%4 = 1, tick 500%96 = 20.
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).position/barTicks,0,25,10,highlight);
        g.drawLine(26,6,26,6); g.drawLine(26,8,26,8);
        DigitPainter.draw(g,(PatternCanvas.getScanNote(owner).position*numerator/barTicks % numerator),0,38,10,highlight);
        g.drawLine(39,6,39,6); g.drawLine(39,8,39,8);
        // Remainder within one beat of (resolution*4)>>denominator ticks, which is 96 for 96 in
        // 4/4.
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).position % ((owner.song.getResolution() << 2) >> owner.song.getDenominator()),0,55,10,highlight);
        // The ticks per beat are drawn after the remainder as its scale.
        DigitPainter.draw(g,(owner.song.getResolution() << 2) >> owner.song.getDenominator(),0,70,10,highlight);
        break;
      case 1:
        if (!selectedArea) {
          // Draws "1" and a slash, followed by the note length from the reversed table.
          DigitPainter.draw(g,1,0,15,10,0); g.drawLine(16,10,18,5);
          DigitPainter.draw(g,lengths[lengths.length-1-lengthIndex],0,28,10,0);
          switch (durationType) {
            case 0:
              break;
            case 1:
              g.drawImage(PatternCanvas.dotIcon,41,11,Graphics.BOTTOM | Graphics.RIGHT);
              break;
            case 2:
              g.drawImage(PatternCanvas.tripletIcon,41,11,Graphics.BOTTOM | Graphics.RIGHT);
              break;
          }
        }
        // Duration shown as whole beats and leftover ticks, without wrapping at the bar: 576 ticks
        // at 96 in 4/4 gives 576*4/384 = 6 beats and 576%96 = 0.
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).duration*numerator/barTicks,0,58,10,highlight);
        g.drawLine(59,6,59,6); g.drawLine(59,8,59,8);
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).duration % ((owner.song.getResolution() << 2) >> owner.song.getDenominator()),0,75,10,highlight);
        DigitPainter.draw(g,(owner.song.getResolution() << 2) >> owner.song.getDenominator(),0,90,10,highlight);
        break;
      case 2:
        // The note within the octave, the octave number and the raw pitch are all shown.
        if (owner instanceof PianoRollCanvas) {
          DigitPainter.drawNote(g,PatternCanvas.getScanNote(owner).pitch%12,49,10,highlight);
          DigitPainter.draw(g,PatternCanvas.getScanNote(owner).pitch/12,0,37,10,highlight);
          DigitPainter.draw(g,PatternCanvas.getScanNote(owner).pitch,0,62,10,highlight);
        }
        else if (owner instanceof Keyboard) {
          g.setFont(MixerMain.smallFont);
          // Note 27 maps to instrument string 145, and each note after it to the next.
          g.drawString(""+owner.getCursorNote()+" "+Messages.getInstrumentString(owner.getCursorNote()-27+145),2,13,Graphics.BOTTOM | Graphics.LEFT);
        }
        break;
      case 3:
        if (owner.moving)
          g.drawString(Messages.getString(77),37,13,Graphics.BOTTOM | Graphics.RIGHT);
        DigitPainter.draw(g,PatternCanvas.getScanNote(owner).velocity,0,54,10,highlight);
        break;
    }
    PatternCanvas.clearToolbarDirty(owner,false);
  }
}
