/*
 * Runs the chart views' dataset and chart builders directly on the standard two-task file,
 * reaching private methods and the private Chart field by reflection. Each view gets the reader
 * through its perfDataReader field instead of the workbench, and a dialog the code may open is
 * closed ahead of time by answerDialog. The checks cover CPU shares between context switches, used
 * and free stack bytes, timeline steps and icons, out-of-date titles after a notify job runs, and
 * the text of error codes.
 */
package mqx.perftool.views;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import mqx.perftool.MqxInfoProvider;
import mqx.perftool.MqxTestData;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.Before;
import org.junit.Test;

/* The views' own computations, run on a data file without the workbench around them */
public class ChartViewsTest
{
	private MqxPerformanceDataReader reader;

	@Before
	public void setUp() throws Exception
	{
		MqxTestData.install();
		reader = MqxPerformanceDataReader.getReader();
		reader.setFilePath(MqxTestData.standardFile(4).getPath());
	}

	private static Object call(Object target, String name, Object... args) throws Exception
	{
		// Walks up the class chain so inherited private methods are found too; the first method
		// with that name wins whatever its parameters, so overloads are not told apart.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name))
				{
					m.setAccessible(true);
					// An exception thrown by the called method arrives wrapped in
					// InvocationTargetException.
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/* the view's private chart */
	private static Field chartField(Object view) throws Exception
	{
		// getDeclaredField sees only fields declared by the view's own class, not by its
		// superclasses.
		Field f = view.getClass().getDeclaredField("Chart");
		f.setAccessible(true);
		return f;
	}

	private static JFreeChart chartOf(MqxPerfToolViewParent view, String title) throws Exception
	{
		// An empty pie chart with the given title goes into the view's Chart field; createDataset
		// is then expected to rewrite that title.
		JFreeChart chart = new JFreeChart(title, new PiePlot());
		chartField(view).set(view, chart);
		return chart;
	}

	private TaskUtilizationView cpuView() throws Exception
	{
		TaskUtilizationView view = new TaskUtilizationView();
		view.perfDataReader = reader;
		chartOf(view, "CPU Usage");
		return view;
	}

	@Test
	public void cpuUsageSharesTimeBetweenContextSwitches() throws Exception
	{
		TaskUtilizationView view = cpuView();
		PieDataset pie = (PieDataset) call(view, "createDataset");
		// Switches at 10, 40 and 50 ms: main runs 10 to 40 and worker 40 to 50, so of 40 ms main
		// has 30 (75%) and worker 10 (25%).
		assertEquals(75.0, pie.getValue("main (75.00%)").doubleValue(), 1e-9);
		assertEquals(25.0, pie.getValue("worker (25.00%)").doubleValue(), 1e-9);
		assertEquals("CPU Usage (0.010000 - 0.050000 secs)", ((JFreeChart) chartField(view).get(view)).getTitle().getText());

		// the first chart, built before the view has one, from a reader that holds data
		view = new TaskUtilizationView();
		view.perfDataReader = reader;
		// The cast to Object passes null as one argument instead of as a null varargs array.
		pie = ((PiePlot) ((JFreeChart) call(view, "createChart", (Object) null)).getPlot()).getDataset();
		assertEquals(75.0, pie.getValue("main (75.00%)").doubleValue(), 1e-9);
	}

	@Test
	public void stackUsageSplitsUsedAndFreeBytes() throws Exception
	{
		StackUsageView view = new StackUsageView();
		view.perfDataReader = reader;
		CategoryDataset bars = (CategoryDataset) call(view, "createDataset");
		// main's 4096-byte stack with 1024 used leaves 3072 free at 25%; worker's 1024 with 512
		// used leaves 512 free at 50%.
		assertEquals(1024, bars.getValue("Used", "main (25 %)").intValue());
		assertEquals(3072, bars.getValue("Free", "main (25 %)").intValue());
		assertEquals(512, bars.getValue("Used", "worker (50 %)").intValue());
		assertEquals(512, bars.getValue("Free", "worker (50 %)").intValue());
	}

	@Test
	public void timelineStepsThroughTasksWithIconsOfVisibleGroups() throws Exception
	{
		TimelineView view = new TimelineView();
		view.perfDataReader = reader;
		// true asks for the default-install fallback; the file's 4.2 is registered in any case.
		view.infoProvider = MqxInfoProvider.getMqxInfoProvider(reader.getMqxVersion(), true);
		ArrayList<XYImageAnnotation> icons = new ArrayList<XYImageAnnotation>();
		// The icons list is filled as a side effect, one annotation per marked event.
		XYDataset steps = (XYDataset) call(view, "createTimelineDataset", icons);
		// One step per context switch, three in all; the second, at 40 ms, moves to task index 1,
		// worker.
		assertEquals(3, steps.getItemCount(0));
		assertEquals(40.0, steps.getXValue(0, 1), 1e-9);
		assertEquals(1.0, steps.getYValue(0, 1), 1e-9);
		// Five icons: three context switches, the function entry at 12 ms and the interrupt at 45
		// ms, in time order, so index 2 is the switch at 40 ms.
		assertEquals(5, icons.size());
		assertEquals("Task active [10.000 ms]", icons.get(0).getToolTipText());
		// 0x14 is in both test groups; the tooltip names Semaphores, the first, as
		// getFunctionGroup does.
		assertEquals("Semaphores: _lwsem_post [12.000 ms]", icons.get(1).getToolTipText());
		assertEquals("Interrupt [45.000 ms]", icons.get(3).getToolTipText());
		assertEquals("worker", view.new MqxTaskNameFormat().format(1));
		// A task index outside the list prints as empty text.
		assertEquals("", view.new MqxTaskNameFormat().format(2));

		// Hiding the group of 0x14 and the task switch group drops four icons, leaving only the
		// interrupt, while the steps stay at three.
		view.infoProvider.getFunctionGroup(0x14).visible = false;
		view.infoProvider.getContextSwitchFunctionGroup().visible = false;
		icons.clear();
		steps = (XYDataset) call(view, "createTimelineDataset", icons);
		assertEquals(3, steps.getItemCount(0));
		assertEquals(1, icons.size());

		// the first chart, built from a reader that holds data, before any input is set
		view = new TimelineView();
		Shell shell = new Shell(Display.getDefault());
		// The proxy site answers getShell with the test shell and every other call with null.
		view.init((IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class<?>[] { IViewSite.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? shell : null));
		view.perfDataReader = reader;
		Field annotations = TimelineView.class.getDeclaredField("Annotations");
		annotations.setAccessible(true);
		// The private Annotations list is set by reflection so the chart builder has a list to
		// fill.
		annotations.set(view, new ArrayList<XYImageAnnotation>());
		call(view, "makeActions");
		// Queued before the chart is built, since building may open this dialog and run its event
		// loop, which is when the queued close runs.
		MqxTestData.answerDialog("Performance Data View");
		JFreeChart chart = (JFreeChart) call(view, "createTimelineChart");
		assertEquals(3, ((XYPlot) chart.getPlot()).getDataset().getItemCount(0));
	}

	@Test
	public void suspendMarksEveryOpenChartOutOfDate() throws Exception
	{
		TaskUtilizationView cpu = cpuView();
		StackUsageView stack = new StackUsageView();
		stack.perfDataReader = reader;
		JFreeChart stackChart = chartOf(stack, "Stack Usage");
		// Each view gets its own notify job; running it directly on the test thread is expected to
		// append Out-of-date to that view's chart title.
		cpu.notifyJob = cpu.new NotifyJob("cpu");
		stack.notifyJob = stack.new NotifyJob("stack");

		cpu.notifyJob.runInUIThread(new NullProgressMonitor());
		stack.notifyJob.runInUIThread(new NullProgressMonitor());
		assertEquals("CPU Usage (Out-of-date)", ((JFreeChart) chartField(cpu).get(cpu)).getTitle().getText());
		assertEquals("Stack Usage (Out-of-date)", stackChart.getTitle().getText());

		// Clearing the flag restores the plain title.
		stack.setContentOutOfDate(false);
		assertEquals("Stack Usage", stackChart.getTitle().getText());
		MqxPerformanceDataReader none = MqxPerformanceDataReader.getReader();
		stack.perfDataReader = none;
		// With a reader that holds no data the title is left as it is, so that view is not marked.
		stack.setContentOutOfDate(true);
		assertEquals("Stack Usage", stackChart.getTitle().getText());
	}

	@Test
	public void translatesTadErrorCodes() throws Exception
	{
		TaskUtilizationView view = new TaskUtilizationView();
		// Codes 2 and 8 have their own messages; another number gives lower-case unknown error,
		// and text that is not a number gives Unknown error.
		assertEquals("Failed to obtain MQX data from target.", call(view, "translateUpdateError", "Error=2"));
		assertEquals("The debugged application does not have kernel logging enabled.", call(view, "translateUpdateError", "Error=8"));
		assertEquals("unknown error", call(view, "translateUpdateError", "Error=5"));
		assertEquals("Unknown error", call(view, "translateUpdateError", "Error=x"));
	}
}
