/**
 * A single event, linked to its neighbours in a list.
 */
public class Cell {
	public byte channel;
	public byte velocity;
	public byte pitch;
	/**
	 * Starts at 0; what it means is decided by the code that uses the cell.
	 */
	public byte flag;
	public int position;
	public int duration;
	public Cell next = null;
	public Cell previous = null;

	public Cell(int position, byte channel, byte pitch, byte velocity, int duration) {
		this.position = position;
		this.channel = channel;
		this.pitch = pitch;
		this.velocity = velocity;
		this.duration = duration;
		flag = 0;
	}
}
