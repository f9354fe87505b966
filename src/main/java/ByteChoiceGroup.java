import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/** Vector-data-table supporting ChoiceGroup. */

final class ByteChoiceGroup extends ChoiceGroup {

	/** The underlying byte repository. */
	private Vector values = new Vector(16, 1);

	/** Construct an new set of selections. */
	public ByteChoiceGroup(String label, String[] elements, byte[] data) {
		super(label, Choice.EXCLUSIVE, elements, null);
		for (int scan = 0; scan < data.length; scan++)
			values.addElement(new Byte(data[scan]));
	}

	/** Return the byte value of the selected choice. */
	public final byte selectedValue() {
		return getSelectedIndex() < 0 ? -1 : ((Byte)values.elementAt(getSelectedIndex())).byteValue();
	}

	/** Insert a new choice. */
	public final int addChoice(String label, byte value) {
		// At most 16 values are kept; further additions return -1 and add no text.
		if (values.size() < 16) {
			values.addElement(new Byte(value));
			return super.append(label, null);
		}
		return -1;
	}

	/** Remove a choice. */
	public final void removeChoice(int choice) {
		// The value and its text share an index, so both must be removed together to stay aligned.
		values.removeElementAt(choice);
		//now the value's removed, remove the text
		super.delete(choice);
	}

	/** Update a choice. */
	public final void replaceChoice(int choice, String label, byte value) {
		values.setElementAt(new Byte(value), choice);
		//now change the text
		super.set(choice, label, null);
	}

	/** Return the underlying values. */
	public final Vector getValues() {
		return values;
	}

}
