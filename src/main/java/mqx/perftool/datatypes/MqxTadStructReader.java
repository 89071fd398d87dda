package mqx.perftool.datatypes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base of the structures read from the performance data file, whose fields are stored
 * little-endian (low byte first).
 */
public class MqxTadStructReader {

	// reads an unsigned 32-bit field; the long keeps values above 0x7FFFFFFF positive
	protected static long readUnsignedInt(DataInputStream stream) throws IOException
	{
		// Bytes 01 00 00 80 read as 0x01000080, reverse to the negative int 0x80000001, and the
		// mask turns that into 2147483649.
		return Integer.reverseBytes(stream.readInt()) & 0xFFFFFFFFL;
	}

	// reads a signed 16-bit field
	protected static short readShort(DataInputStream stream) throws IOException
	{
		// There is no mask, so 0x8001 reads as -32767.
		return Short.reverseBytes(stream.readShort());
	}
}
