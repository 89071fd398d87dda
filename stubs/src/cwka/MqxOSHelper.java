/* Stand-in for the debugger's CORBA helper of MqxOS (stubs/). */
package cwka;

import org.omg.CORBA.BAD_PARAM;

public abstract class MqxOSHelper
{
	public static MqxOS narrow(org.omg.CORBA.Object obj)
	{
		if (obj == null)
			return null;
		if (obj instanceof MqxOS)
			return (MqxOS) obj;
		throw new BAD_PARAM("not an MqxOS");
	}
}
