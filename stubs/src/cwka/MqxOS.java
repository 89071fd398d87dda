/* Stand-in for the debugger's CORBA interface of its MQX kernel-awareness servant (stubs/). */
package cwka;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public interface MqxOS extends org.omg.CORBA.Object
{
	/* Has the target's performance data written to a new file; its path or an error code comes back. */
	boolean UpdatePerformanceDataFile(int cmd, StringHolder filePath, IntHolder errorCode);

	/* Runs a TAD command and fills the list with the attributes it answers. */
	boolean GetDataList(int cmd, String params, AttributeListHolder attributes);
}
