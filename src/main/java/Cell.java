/**
 * A single event, linked to its neighbours in a list.
 */
public class Cell {
	public byte type;
	public byte channel;
	public byte velocity;
	/**
	 * Starts at 0; what it means is decided by the code that uses the cell.
	 */
	public byte flag;
	public int position;
	public int duration;
	public Cell next = null;
	public Cell previous = null;

	public Cell(int position, byte type, byte velocity, byte channel, int duration) {
		this.position = position;
		this.type = type;
		this.velocity = velocity;
		this.channel = channel;
		this.duration = duration;
		flag = 0;
	}
}
