/*
 * Runs the performance data reader on the two-task file from MqxTestData: its text lines per item
 * type, the kernel log, the stack figures, the refusal of bad files, and the tree content provider
 * built on it. setUp installs the test MQX and writes a fresh version 4 file before each test,
 * since one test rewrites the file in place.
 */
package mqx.perftool.model;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mqx.perftool.MqxTestData;
import mqx.perftool.model.MqxPerformanceDataReader.ItemTypes;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.junit.Before;
import org.junit.Test;

public class MqxPerformanceDataReaderTest
{
	private File file;

	@Before
	public void setUp() throws Exception
	{
		MqxTestData.install();
		file = MqxTestData.standardFile(4);
	}

	private static MqxPerformanceDataReader read(File f)
	{
		MqxPerformanceDataReader reader = MqxPerformanceDataReader.getReader();
		reader.setFilePath(f.getPath());
		return reader;
	}

	@Test
	public void listsOverviewTasksAndKernelLog() throws Exception
	{
		MqxPerformanceDataReader reader = read(file);
		// File version 4 reads as 4.0, the bytes 2 then 4 near the end as MQX 4.2, and the final
		// 0x80000000 as an unsigned elf size.
		assertArrayEquals(new String[] { "File version: 4.0", "MQX Version: 4.2", "Saved elf file size: 2147483648" },
				reader.LoadItems(ItemTypes.Overview));
		assertArrayEquals(new String[] { "Task ID: 0x10001, name: main", "Task ID: 0x10002, name: worker" },
				reader.LoadItems(ItemTypes.TaskInfo));
		String[] klog = reader.LoadItems(ItemTypes.KernelLog);
		// Six lines: the log header followed by its five entries.
		assertEquals(6, klog.length);
		assertEquals("Log number: 0, Flags: 0x1, Size (entries): 5", klog[0]);
		// Entry 2 is the function entry at 12 ms for 0x14, named from the test mqx.tad; its three
		// parameters print in hex.
		assertEquals("Seq#: 2, Time: 0.12.0, Type: 1 (Function entry), fn_num: 0x14 (_lwsem_post) Params: (0x0,0x10001,0x0)", klog[2]);
		// The file holds only log 0, so LwLogs reports log 1 as missing and getLog(1) gives null.
		assertEquals("Log 1 does not exist", reader.LoadItems(ItemTypes.LwLogs)[0]);
		assertEquals(5, reader.getLog(0).getEntries().size());
		assertNull(reader.getLog(1));
		// getTaskIndex gives the position in the task list, or -1 for an id that is not there.
		assertEquals(1, reader.getTaskIndex(0x10002));
		assertEquals(-1, reader.getTaskIndex(0x10003));

		// MQX 9.2 is not registered and there is no default install: no function names, no failure
		byte[] bytes = Files.readAllBytes(file.toPath());
		// bytes.length - 5 is the byte just ahead of the four-byte elf size, the major number of
		// the MQX version, so 4.2 becomes 9.2.
		bytes[bytes.length - 5] = 9;
		Files.write(file.toPath(), bytes);
		MqxTestData.noDefaultInstall();
		// Closes the reader's message dialog of this title once the event loop runs, so the test
		// does not block on it.
		MqxTestData.answerDialog("MQX Performance Data Reader");
		klog = read(file).LoadItems(ItemTypes.KernelLog);
		assertEquals("Seq#: 2, Time: 0.12.0, Type: 1 (Function entry), fn_num: 0x14 () Params: (0x0,0x10001,0x0)", klog[2]);
	}

	@Test
	public void measuresStacksGrowingDownAndUp()
	{
		MqxPerformanceDataReader reader = read(file);
		MqxPerformanceDataReader.TaskStackInformation info = new MqxPerformanceDataReader.TaskStackInformation();
		// main grows down: base 0x2000 above limit 0x1000 gives 4096 bytes, and from base down to
		// 0x1C00 is 1024 used.
		assertTrue(reader.getTaskStackInformation(0, info));
		assertEquals(4096, info.size);
		assertEquals(1024, info.used);
		// worker grows up: base 0x1000 to limit 0x1400 gives 1024 bytes, and 0x1200 - 0x1000 gives
		// 512 used.
		assertTrue(reader.getTaskStackInformation(1, info));
		assertEquals(1024, info.size);
		assertEquals(512, info.used);
		// Index 2 is past the two tasks, so the call gives false.
		assertFalse(reader.getTaskStackInformation(2, info));
	}

	@Test
	public void rejectsOldVersionAndCutShortFile() throws Exception
	{
		// A version 3 file is refused; so is the file cut to 70 bytes, which ends inside the
		// second 48-byte task record, and a file that does not exist.
		assertFalse(read(MqxTestData.standardFile(3)).refresh());
		byte[] bytes = Files.readAllBytes(file.toPath());
		Files.write(file.toPath(), Arrays.copyOf(bytes, 70));
		assertFalse(read(file).refresh());
		assertFalse(read(new File("/nonexistent.dat")).refresh());
	}

	@Test
	public void contentProviderGivesPathAndCategoryRows()
	{
		MqxPerformanceDataReader reader = read(file);
		MqxPerfDataContentProvider provider = new MqxPerfDataContentProvider();
		// The reader goes in as new input; the viewer needs no widget for this call.
		provider.inputChanged(new NoViewer(), null, reader);
		Object[] rows = provider.getElements(reader);
		// Six rows with the file path first; the path row has no children, while the Tasks row has
		// one child per task.
		assertEquals(6, rows.length);
		assertEquals(file.getPath(), rows[0].toString());
		assertFalse(provider.hasChildren(rows[0]));
		assertEquals("Tasks", rows[2].toString());
		assertTrue(provider.hasChildren(rows[2]));
		Object[] tasks = provider.getChildren(rows[2]);
		assertEquals("Task ID: 0x10002, name: worker", tasks[1].toString());
		// A task row points back to the very category row object the provider returned.
		assertSame(rows[2], provider.getParent(tasks[1]));

		// A reader with no file set gives a single row with the no-file message.
		MqxPerformanceDataReader empty = MqxPerformanceDataReader.getReader();
		provider.inputChanged(new NoViewer(), reader, empty);
		rows = provider.getElements(empty);
		assertEquals(1, rows.length);
		assertEquals(">> no performance data file is selected <<", rows[0].toString());
	}

	/* A viewer with no widget, enough for the content provider */
	private static class NoViewer extends Viewer
	{
		/**
		 * Returns no widget, input or selection; the test only hands the viewer to inputChanged.
		 */
		public Control getControl() { return null; }
		public Object getInput() { return null; }
		public ISelection getSelection() { return null; }
		public void refresh() { }
		public void setInput(Object input) { }
		public void setSelection(ISelection selection, boolean reveal) { }
	}
}
