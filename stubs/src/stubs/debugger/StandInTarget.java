/*
 * Stand-in debugger (stubs/): the debug target of a stand-in session, named like an ARM board.
 * It adapts to the debugger's object identifier and CORBA services, and its registry holds the
 * MQX kernel-awareness servant.
 */
package stubs.debugger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;

import com.freescale.cdt.debug.cw.core.publicintf.ICorbaServices;
import com.freescale.cdt.debug.cw.core.publicintf.IDebuggerObjectIdentifier;

public class StandInTarget extends DebugElement implements IDebugTarget, IDebuggerObjectIdentifier, ICorbaServices
{
	private static final String SERVANT_PREFIX = "cwka::MqxOS";
	private final ILaunch launch;
	private final Map<String, org.omg.CORBA.Object> servants = new HashMap<String, org.omg.CORBA.Object>();
	private boolean suspended = false;
	private boolean terminated = false;

	public StandInTarget(ILaunch launch)
	{
		super(null);
		this.launch = launch;
		fireCreationEvent();
	}

	public String getName()
	{
		return "ARM Processors, stand-in board";
	}

	public String getOID()
	{
		return terminated ? null : "stand-in:" + System.identityHashCode(this);
	}

	public String checkRegistry(String servantName, String host)
	{
		if (terminated || servantName == null || !servantName.startsWith(SERVANT_PREFIX))
			return null;
		String ior = "IOR:" + getOID() + "/" + servantName;
		if (!servants.containsKey(ior))
			servants.put(ior, new StandInMqxOS());
		return ior;
	}

	public org.omg.CORBA.Object iorToObject(String ior)
	{
		return servants.get(ior);
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == IDebuggerObjectIdentifier.class || adapter == ICorbaServices.class)
			return (T) this;
		return super.getAdapter(adapter);
	}

	public String getModelIdentifier()
	{
		return "stubs.debugger";
	}

	public IDebugTarget getDebugTarget()
	{
		return this;
	}

	public ILaunch getLaunch()
	{
		return launch;
	}

	public IProcess getProcess()
	{
		return null;
	}

	public IThread[] getThreads()
	{
		return new IThread[0];
	}

	public boolean hasThreads()
	{
		return false;
	}

	public boolean supportsBreakpoint(IBreakpoint breakpoint)
	{
		return false;
	}

	public boolean canTerminate()
	{
		return !terminated;
	}

	public boolean isTerminated()
	{
		return terminated;
	}

	public void terminate()
	{
		terminated = true;
		servants.clear();
		fireTerminateEvent();
	}

	public boolean canResume()
	{
		return !terminated && suspended;
	}

	public boolean canSuspend()
	{
		return !terminated && !suspended;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void resume()
	{
		suspended = false;
		fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	public void suspend()
	{
		suspended = true;
		fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
	}

	public boolean canDisconnect()
	{
		return false;
	}

	public void disconnect()
	{
	}

	public boolean isDisconnected()
	{
		return false;
	}

	public boolean supportsStorageRetrieval()
	{
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length)
	{
		return null;
	}

	public void breakpointAdded(IBreakpoint breakpoint)
	{
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
	{
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
	}
}
