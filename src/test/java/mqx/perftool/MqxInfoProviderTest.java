/*
 * Checks the provider built from the mqx.tad of the install that MqxTestData registers: its
 * function groups and function names, that one provider is kept per version text, and the fallback
 * to the default install when a version is not registered.
 */
package mqx.perftool;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MqxInfoProviderTest
{
	@Before
	public void setUp() throws Exception
	{
		MqxTestData.install();
	}

	@Test
	public void loadsNamesAndGroupsOfRegisteredVersion()
	{
		MqxTestData.noDefaultInstall();
		MqxInfoProvider p = MqxInfoProvider.getMqxInfoProvider(MqxTestData.VERSION, false);
		List<MqxFunctionGroup> groups = p.getFunctionGroupsList();
		// The data file lists two groups and Semaphores sits at index 6, so six other groups come
		// ahead of the file's own.
		assertEquals(8, groups.size());
		assertEquals("Task switch", p.getContextSwitchFunctionGroup().name);
		assertEquals("Interrupt", p.getInterruptFunctionGroup().name);
		assertEquals("RTCS", p.getRTCSFunctionGroup().name);
		assertEquals("Semaphores", groups.get(6).name);
		// 0x14 is listed by both file groups: the first one wins
		assertSame(groups.get(6), p.getFunctionGroup(0x14));
		assertSame(groups.get(3), p.getFunctionGroup(0x101));
		assertNull(p.getFunctionGroup(0x99));
		// The name table takes 0x00000014 and 0x15 alike, so leading zeros in a key make no
		// difference.
		assertEquals("_lwsem_post", p.getFunctionName(0x14));
		assertEquals("_lwsem_wait", p.getFunctionName(0x15));
		// An unknown function number gives an empty name, not null.
		assertEquals("", p.getFunctionName(0x99));
	}

	@Test
	public void sameVersionTextKeepsLoadedGroups()
	{
		// new String makes a distinct object with equal text, so the kept provider must be matched
		// by equals, not by identity.
		MqxInfoProvider p = MqxInfoProvider.getMqxInfoProvider(new String(MqxTestData.VERSION), false);
		p.getContextSwitchFunctionGroup().visible = false;
		MqxInfoProvider again = MqxInfoProvider.getMqxInfoProvider(new String(MqxTestData.VERSION), false);
		assertSame(p, again);
		assertFalse(again.getContextSwitchFunctionGroup().visible);
		// 9.9 is not registered; with fallback it gives a provider for the default install, a
		// different object.
		assertNotSame(p, MqxInfoProvider.getMqxInfoProvider("9.9", true));
	}

	@Test
	public void unregisteredVersionFallsBackOnlyWhenAsked()
	{
		assertNull(RegistryReader.getMqxInstallPath("9.9"));
		assertNull(MqxInfoProvider.getMqxInfoProvider("9.9", false));
		assertEquals("_lwsem_post", MqxInfoProvider.getMqxInfoProvider("9.9", true).getFunctionName(0x14));
	}

	@Test
	public void missingTadFileGivesNoProvider()
	{
		MqxTestData.noDefaultInstall();
		// Even with fallback asked for, there is no provider when the default path holds no
		// mqx.tad.
		assertNull(MqxInfoProvider.getMqxInfoProvider("9.9", true));
	}

	@Test
	public void namesKernelLogEventTypes()
	{
		// Kernel log type 5 is a context switch and 1 a function entry; 10 is outside the named
		// types.
		assertEquals("Context switch", MqxInfoProvider.getKernelLogEventName(5));
		assertEquals("Function entry", MqxInfoProvider.getKernelLogEventName(1));
		assertEquals("Unknown", MqxInfoProvider.getKernelLogEventName(10));
	}
}
