package mqx.perftool.datatypes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Java mapping of one TAD log record, read field by field in the order of the C structure.
 */
public class TAD_LOG_ENTRY_STRUCT extends MqxTadStructReader {
	/*
	uint32_t seq;       /* Sequential number of this record 
	uint32_t size;      /* Size of this record 
	uint32_t sec;		/* Seconds part of the timestamp 
	uint16_t msec;      /* Milliseconds part of the timestamp 
	uint16_t usec;      /* Microseconds part of the timestamp (1000*ms) 
	uint32_t type;      /* Type of the record 
	uint32_t fn_num;    /* Function number 
	uint32_t parms[3];  /* Parameters 
	 */
	
	public long 	seq;
	public long 	size;
	public long 	sec;
	public short 	msec;
	public short 	usec;
	public long 	type;
	public long 	fn_num;
	public long[]	parms = new long[3];
	
	// load this structure from reference to stream data
	public static TAD_LOG_ENTRY_STRUCT loadFromStream(DataInputStream stream) throws IOException
	{
		TAD_LOG_ENTRY_STRUCT temp = new TAD_LOG_ENTRY_STRUCT();
		// parse the stream data
		temp.seq = readUnsignedInt(stream);
		temp.size = readUnsignedInt(stream);
		temp.sec = readUnsignedInt(stream);
		// msec and usec are read as signed 16-bit values, so readings of 0x8000 and above come out
		// negative.
		temp.msec = readShort(stream);
		temp.usec = readShort(stream);
		temp.type = readUnsignedInt(stream);
		temp.fn_num = readUnsignedInt(stream);
		// The three parameters are read in order into a fixed array of length 3.
		temp.parms[0] = readUnsignedInt(stream);
		temp.parms[1] = readUnsignedInt(stream);
		temp.parms[2] = readUnsignedInt(stream);
		
		return temp;
	}
}
