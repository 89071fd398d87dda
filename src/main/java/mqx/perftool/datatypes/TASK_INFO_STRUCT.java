package mqx.perftool.datatypes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Mapping of TASK_INFO_STRUCT from MQX code (typedef TASK_INFO_STRUCT for C structure)
 */
public class TASK_INFO_STRUCT extends MqxTadStructReader {

	/*!** Id of task */
	public long task_id;
	
	/*** Pointer to the task descriptor */
	public long td;
	
	/*** internal */
	public long stack_base;

	/*** internal */
	public long stack_limit;
	
	/*** Size of the stack used by the task, valid only if TAD lib is active */
	public long stack_used;		

	/*** Assigned priority of the task */ 
	public short priority;	
	
	/*** First 25 characters of ASCIIZ name assigned by _task_create_... */
	protected byte[] bname = new byte[25]; 
	
	public String name;		//+ 1
	
	// load this structure from reference to stream data
	public static TASK_INFO_STRUCT loadFromStream(DataInputStream stream) throws IOException
	{
		TASK_INFO_STRUCT temp = new TASK_INFO_STRUCT();
		int strn, ib;
		byte[] buff = new byte[32];
		
		// parse the stream data
		temp.task_id = readUnsignedInt(stream);
		temp.td = readUnsignedInt(stream);
		
		temp.stack_base = readUnsignedInt(stream);
		temp.stack_limit = readUnsignedInt(stream);
		temp.stack_used = readUnsignedInt(stream);
		temp.priority = readShort(stream);
		
		// read the bname - string
		stream.read(buff, 0, 25);	
		for(strn=0; (strn<25) && (buff[strn] != 0); strn++ );
		byte[] tbuff = new byte[strn];
		for(ib=0; ib<strn; ib++)
		{
			tbuff[ib] = buff[ib];
		}
		temp.name = new String(tbuff);
		
		// Consumes the 26th byte, the string terminator, so the next structure starts aligned.
		stream.read(buff, 0, 1);	// last read is 0 of the string
	   
		return temp;
	}
}
