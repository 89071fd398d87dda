/* Stand-in for the debugger's CORBA services, which a debug context adapts to (stubs/). */
package com.freescale.cdt.debug.cw.core.publicintf;

public interface ICorbaServices
{
	/* Returns the IOR under which the debugger registered the named servant, or null. */
	String checkRegistry(String servantName, String host);

	/* Returns the object that the IOR names. */
	org.omg.CORBA.Object iorToObject(String ior);
}
