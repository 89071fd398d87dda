/* Stand-in for the debugger's CORBA attribute, an element of an attribute list (stubs/). */
package cwka;

public final class Attribute
{
	public String name;

	public Attribute(String name)
	{
		this.name = name;
	}
}
