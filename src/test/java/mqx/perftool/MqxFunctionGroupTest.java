/*
 * Checks how one group line of the form name=function numbers,icon is parsed, and which lines give
 * no group at all.
 */
package mqx.perftool;

import static org.junit.Assert.*;

import org.junit.Test;

public class MqxFunctionGroupTest
{
	@Test
	public void parsesNameIconAndFunctionNumbers()
	{
		// Numbers are hex with 0x and split on any run of spaces; 0xZZ is expected to be skipped
		// rather than to reject the whole line.
		MqxFunctionGroup g = MqxFunctionGroup.parseFromText("TASK SWITCH= 0x2 0x3  0x146 0xZZ,task_switch.gif");
		assertEquals("TASK SWITCH", g.name);
		assertEquals("task_switch.gif", g.icon);
		assertTrue(g.visible);
		assertTrue(g.belongsToGroup(2) && g.belongsToGroup(3) && g.belongsToGroup(0x146));
		assertFalse(g.belongsToGroup(0x146 + 1));
	}

	@Test
	public void rejectsLinesWithoutNameOrIcon()
	{
		assertNull(MqxFunctionGroup.parseFromText("=0x1,a.gif"));
		// A one-letter name is rejected just like an empty one, and so is a line with no icon
		// after a comma.
		assertNull(MqxFunctionGroup.parseFromText("A=0x1,a.gif"));
		assertNull(MqxFunctionGroup.parseFromText("Name= 0x1 0x2"));
		MqxFunctionGroup iconOnly = MqxFunctionGroup.parseFromText("Name=,icon.gif");
		assertEquals("icon.gif", iconOnly.icon);
		assertFalse(iconOnly.belongsToGroup(1));
	}
}
