/** Receives menu option selections. */
public interface ActionListener {

	/** Called with the id of the selected option. */
	public abstract void actionPerformed(int id);

}
