/** An event holding a sysex data packet. */

public final class SysexEvent extends Cell {

	/** The bytes making up the sysex event. */
	public byte[] data;

	/** Construct a new SysexEvent. */
	public SysexEvent(int when, byte[] data) {
		// Channel -2 marks a sysex cell; pitch, velocity and duration are unused.
		super(when, (byte)-2, (byte)0, (byte)0, 0);
		this.data = data;
	}

}
