package mqx.perftool;

import com.freescale.cdt.debug.cw.core.publicintf.ICorbaServices;
import com.freescale.cdt.debug.cw.core.publicintf.IDebuggerObjectIdentifier;

import cwka.AttributeListHolder;
import cwka.MqxOS;
import cwka.MqxOSHelper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/*
 * Class for methods related to communication with the TAD dll.
 */
public class MqxTadConnection
{
	// offset of TAD commands, used when sending TAD commands via corba
	protected final int GET_CMDSTATUS_OFFSET = 0xF00000;
	
	// offset for our custom, "special" commands which do things which are not implemented
	// by standard TAD commands; this offset prevents conflicts in case new standard TAD
	// commands used by TAD dll will be added in the future
	protected final int SPECIAL_COMMAND_OFFSET = GET_CMDSTATUS_OFFSET + 200;	
	
	// our special command which says debugger should store current perf data in a file for us
	protected final int UPDATE_PERFDATA_TMPFILE_CMD = SPECIAL_COMMAND_OFFSET + 1;
	
	private static boolean logErrors = true;		 	// should errors be sent to Error Log view?
	private static boolean logInformation = true;		// should extra information be sent to Error Log view?
	
	/*
	 * Causes the debugger to update its performance data in temparary file on disk.
	 */
	public String updatePerformanceDataFile()
	{
		// Callers get an empty string when no debugger is reachable, or "Error=<code>" when the
		// update fails, instead of a file path.
		String path = "";			// will be something like "C:\Documents and Settings\someuser\Local Settings\Temp\MCUX_Perf49e6.etd"
		
		MqxOS servantRef = getCorbaRef();
		if (servantRef == null)
		{
			logError("MqxTadConnection.updatePerformanceDataFile: failed to obtain corba reference. Debugger not running?");
			return path;
		}

		StringHolder filePathHolder = new StringHolder();
		IntHolder errIntHolder = new IntHolder();
		// The path and error code come back through CORBA holders filled in by the call.
		boolean success = servantRef.UpdatePerformanceDataFile(UPDATE_PERFDATA_TMPFILE_CMD, filePathHolder, errIntHolder);
		if (success)
		{
			path = filePathHolder.value;
			logInfo("Info: MqxTadConnection.updatePerformanceDataFile succeeded, path: " + path);
		}
		else
		{
			int errorCode = errIntHolder.value;
			path = "Error=" + errorCode;
			logError("Error: MqxTadConnection.updatePerformanceDataFile: failed to update performance data.");
		}
		return path;
	}
	
	/*
	 * Send specified command to the debugger via Corba.
	 */
	public boolean sendCommand(int cmd)
	{
		MqxOS servantRef = getCorbaRef();
		if (servantRef == null)
			return false;

		AttributeListHolder attrList = new AttributeListHolder();
		// Uses GetDataList only to send the command; the returned attribute list is ignored.
		boolean success = servantRef.GetDataList(cmd, "", attrList);
		
		if (success)
			return true;
		else
		{
			logError("MqxItemManager.sendCommand: sendCommand failed for command id: " + cmd);
			return false;
		}
	}

	/*
	 * Uses TAD commands to obtain TAD dll version information and returns it as
	 * a string.
	 */
	public String getDllVersionInformation()
	{
		String ver = "";
		MqxOS servantRef = getCorbaRef();
		if (servantRef == null)
			return ver;
			
		AttributeListHolder attrList = new AttributeListHolder();
		int cmd = PluginViewID.gAboutCmdID.ordinal();
		boolean success = servantRef.GetDataList(cmd, "", attrList);
		// The version is taken from the name of the first attribute; an empty list is treated as a
		// failure.
		if (success && attrList.value.length > 0)
		{
			ver = attrList.value[0].name;
		}
		else
		{
			logError("MqxItemManager.getDllVersionInformation: Failed to read version from TAD dll.");
		}
		
		return ver;
	}
	
	/*
	 * Gets CORBA reference for debugger process if the debugger is running,
	 * or null if something is wrong and CORBA reference cannot be obtained.
	 */
	private MqxOS getCorbaRef()
	{
		MqxOS servantRef = null;
		String Processor = "";
		String IOR_SERVANT = "";
		
		// obtain corba reference 
		Object cntxObj = DebugUITools.getDebugContext( );
		if ( cntxObj != null ) 
		{
			// Each step of the chain may give null; any null leaves servantRef null, so callers
			// treat it as "debugger not running".
			IDebugElement dbgElement = ((IAdaptable)cntxObj).getAdapter( IDebugElement.class );
			if ( dbgElement != null ) 
			{
				IDebugTarget dbgTarget = dbgElement.getDebugTarget( );
				if ( dbgTarget != null ) 
				{
					try {
						Processor = dbgTarget.getName();
					} catch (DebugException e1) {
						// processor name stays empty, so no servant is selected below
					}
					// The servant name is picked from the target name; targets that are neither
					// ARM nor ColdFire have no MQX servant and get null.
					if(Processor.contains("ARM Processors,"))
					{
						IOR_SERVANT = "cwka::MqxOSCORTEXM";
					}
					else if(Processor.contains("ColdFire,"))
					{
						IOR_SERVANT = "cwka::MqxOSCF";
					}
					else
					{
						return null;
					}
					
					IDebuggerObjectIdentifier dbgObjId = dbgTarget.getAdapter(IDebuggerObjectIdentifier.class); 
					if(null == dbgObjId) return null;
					String processOid = dbgObjId.getOID();
					if(null == processOid) return null;
					ICorbaServices corbaSVC = ((IAdaptable)cntxObj).getAdapter( ICorbaServices.class );
					if(null ==  corbaSVC) return null;
					String IOR_MQXOS = corbaSVC.checkRegistry(IOR_SERVANT, null);
					org.omg.CORBA.Object servantObject = corbaSVC.iorToObject(IOR_MQXOS);
					servantRef = MqxOSHelper.narrow(servantObject);
				}
			}
		}
		
		return servantRef;
	}
	
	public void logInfo(String msg)
	{
		if (logInformation)
			log(msg, IStatus.INFO);
	}

	public void logError(String msg)
	{
		if (logErrors)
			log(msg, IStatus.ERROR);
	}
	
	/*
	 * Writes a message to the Error Log view.
	 */
	protected void log(String msg, int severity)
	{
		IStatus st = new Status(severity, Activator.getPluginId(), msg);
		Activator.log(st);
	}

}
