/* Stand-in for the debugger's object identifier, which a debug target adapts to (stubs/). */
package com.freescale.cdt.debug.cw.core.publicintf;

public interface IDebuggerObjectIdentifier
{
	String getOID();
}
