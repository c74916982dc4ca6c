/*
 * Base for integer identifiers. Equality and hashCode use only the int value, so any two ID
 * objects with the same value compare equal, whatever their subclass.
 */
package types;

import auxiliary.Convert;

public abstract class ID {
	protected int value;

	public int value() { return value; }

	public byte[] getBytes() {
		return Convert.intToBytes(value);
	}

	@Override
	public String toString() { return value + ""; }
	@Override
	public boolean equals(Object other) {
		if (other instanceof ID)
			return value == ((ID)other).value;
		return false;
	}
	@Override
	public int hashCode() { return value; }

}
