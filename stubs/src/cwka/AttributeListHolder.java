/* Stand-in for the debugger's CORBA holder of an attribute list (stubs/). */
package cwka;

public final class AttributeListHolder
{
	public Attribute[] value = null;
}
