package mqx.perftool.datatypes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Mapping of LOG_HEADER_STRUCT from MQX code (typedef LOG_HEADER_STRUCT_ for C structure)
 */
public class LOG_HEADER_STRUCT extends MqxTadStructReader {

	/* if non-zero, then valid data in this LOG */
	public long FLAGS;
	
	/* number of this LOG (lowest number = earliest) */
	public long NUMBER;


	/* list of LOGS with valid data, with earliest NUMBER and entry to be read */
	public long LOG_WRITE;
	public long LOG_READ;

	/* pointer to the last LOG_NEXT field in list */
	public long LAST_LOG;

	/* start of LOG, initial contents of LOG_WRITE */
	public long LOG_START;

	
	/* end of free space, initial contents of LOG_READ */
	public long LOG_END;

	/* pointer to next timestamp slot, initial contents of LAST_LOG */
	public long LOG_NEXT;

	/* initially, difference between LOG_WRITE and LOG_NEXT */
	public long SIZE;		

	/* max size of the LOG */
	public long MAX;

	
	// load this structure from reference to stream data
	public static LOG_HEADER_STRUCT loadFromStream(DataInputStream stream) throws IOException
	{
		LOG_HEADER_STRUCT temp = new LOG_HEADER_STRUCT();
		
		// parse the stream data
		temp.FLAGS = readUnsignedInt(stream);
		// A zero FLAGS word means no further log header follows, so null ends the read loop; the
		// other nine fields are never consumed from the stream.
		if( temp.FLAGS == 0 )
			return null; // no more data
		
		// Fields are read as unsigned 32-bit values, widened into long so values above 0x7FFFFFFF
		// stay positive, in the exact order of the C structure.
		temp.NUMBER = readUnsignedInt(stream);
		temp.LOG_WRITE = readUnsignedInt(stream);
		temp.LOG_READ = readUnsignedInt(stream);
		temp.LAST_LOG = readUnsignedInt(stream);
		temp.LOG_START = readUnsignedInt(stream);
		temp.LOG_END = readUnsignedInt(stream);
		temp.LOG_NEXT = readUnsignedInt(stream);
		temp.SIZE = readUnsignedInt(stream);
		temp.MAX = readUnsignedInt(stream);
		
		return temp;
	}
	
}
