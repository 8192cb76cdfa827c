package unnamed;

import java.math.BigInteger;

public class ByteUtils
{

	/**
	 * Method for convert a byte array of four elements to Integer.
	 *
	 * @return The Integer value given by the next four bytes in the array starting at idx position.
	 */
	public static final int readInt(byte[] buffer, int idx)
	{
		byte[] arrayInteger = new byte[]{buffer[idx], buffer[idx + 1], buffer[idx + 2], buffer[idx + 3]};
		BigInteger bigInt = new BigInteger(arrayInteger);
		return bigInt.intValue();
	}
}
