/*
 * A connection stream identifier compared by its integer value.
 */
package types;

public class StreamID extends ID {

	public StreamID(int value) {
		super();
		this.value = value;
	}

	public boolean equals(Object other) {
		if (!(other instanceof StreamID)) {
			return false;
		}
		StreamID otherStreamID = (StreamID) other;
		return value == otherStreamID.value();
	}
}
