/*
 * Draws each task's share of CPU time as a pie chart, built from the context-switch entries in log
 * 0. createDataset credits the time between consecutive switches to the task that was running and
 * titles the chart with the covered time span. updatePlot builds the PiePlot, or swaps the dataset
 * of the existing one. setInput refreshes the plot and then strips the out-of-date suffix that the
 * parent's notifyJob adds; the title set while the data is rebuilt already lacks it.
 */
package mqx.perftool.views;

import java.awt.Font;

import mqx.perftool.MqxInfoProvider;
import mqx.perftool.datatypes.TAD_LOG_ENTRY_STRUCT;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.experimental.chart.swt.ChartComposite;

/* Display percentage of CPU utilization per task as a pie chart.
 * 
 * Data are obtained from the context switches recorded in log 0.
*/


public class TaskUtilizationView extends MqxPerfToolViewParent {

	public static final String ID = "mqx.perftool.views.TaskUtilizationView"; //$NON-NLS-1$
	private JFreeChart Chart;
	protected MqxPerformanceDataReader perfDataReader;
	protected MqxInfoProvider infoProvider;
	protected final String chartTitleBase = "CPU Usage"; //$NON-NLS-1$
	

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// Create data reader
		perfDataReader = MqxPerformanceDataReader.getReader();

		// Create chart
		Chart = createChart(createDataset());
		new ChartComposite(parent, SWT.NONE, Chart, true);
		
	}

	public void setInput(MqxPerformanceDataReader reader) {
		super.setInput(reader);
		perfDataReader = reader;
		infoProvider = MqxInfoProvider.getMqxInfoProvider(perfDataReader.getMqxVersion(), true);
		
		// Update the plot's dataset
		PiePlot plot = (PiePlot) Chart.getPlot();
		updatePlot(plot);
		this.setContentOutOfDate(false);
	}

	private PieDataset createDataset() {

		if( perfDataReader == null)
			return null;
		
		// With no tasks, a null dataset is returned and the plot shows the no-data message.
		int nTasks = perfDataReader.getTasks().size();
		if( nTasks == 0)
			return null;

		// Time stamps are kept in milliseconds
		double [] tasktimes = new double[nTasks];
		for( int i = 0; i < nTasks; i++) {
			tasktimes[i] = 0.0;
		}
		
		// Only log 0 is read. A missing, invalid or empty log leaves every task time at 0, so
		// every share is 0.
		MqxPerformanceDataReader.LogStruct log = perfDataReader.getLog(0);
		
		int lastTaskIndex = -1;
		double lastTime = -1.0;
		double startTime = -1.0;
		
		if( log != null && log.valid && log.getEntries().size() > 0 ) {
			for( TAD_LOG_ENTRY_STRUCT log_data: log.getEntries() ) {
				if( log_data != null) {
					// Converts the entry to milliseconds; for example, sec 2, msec 5 and usec 250
					// give 2005.25.
					double time = log_data.sec * 1000 + log_data.msec + log_data.usec/1000.;
					int taskIndex = perfDataReader.getTaskIndex(log_data.parms[1]);
					MqxInfoProvider.KernelLogEventTypes type = MqxInfoProvider.getKernelLogEventType(log_data.type);
						
					if( type == MqxInfoProvider.KernelLogEventTypes.KLOG_CONTEXT_SWITCH ) {
						// Worked example: switches at 10 ms to A, 14 ms to B and 20 ms to A give A
						// 4 ms and B 6 ms, with startTime 10 and lastTime 20. The total of 10 ms
						// then yields A 40% and B 60%.
						if( lastTaskIndex >= 0) {
							tasktimes[lastTaskIndex] += (time - lastTime);
							}
						else { // first context switch
							startTime = time;
						}
						lastTaskIndex = taskIndex;
						lastTime = time;
					}
				}
			}
		}

		// Now recalculate percentages and value
		
        DefaultPieDataset dataset = new DefaultPieDataset();
        
        String chartTitle;
        // The span is shown only when it exceeds 1 ms, printed in seconds with six decimals, for
        // example 0.010000 - 0.020000 secs.
        if( Math.abs(lastTime-startTime) > 1 )
        	chartTitle = String.format(chartTitleBase + " (%1$.6f - %2$.6f secs)", startTime/1000,lastTime/1000); //$NON-NLS-1$
        else
        	chartTitle = chartTitleBase;
        
        // Chart is still null during the first build from createPartControl; the chart made
        // there starts with the plain title.
        if( Chart != null )
        	Chart.setTitle(chartTitle);
        
		// With fewer than two switches this is 0 and every share is 0. Time after the last switch
		// counts for no task.
		double totalTime = lastTime - startTime;
		for( int i = 0; i < nTasks; i++) {
			double percentage = (totalTime > 0) ? tasktimes[i]/totalTime*100 : 0;
			String percentStr = String.format("%1$.2f", percentage); //$NON-NLS-1$
			// Each slice key carries the task name and its two-decimal percentage, for example "A
			// (40.00%)".
			dataset.setValue(perfDataReader.getTaskNameFromIndex(i)+" (" + percentStr + "%)", percentage); //$NON-NLS-1$ //$NON-NLS-2$
		}
        return dataset;
    }
	
	private JFreeChart createChart(PieDataset dataset) {
		// updatePlot(null) calls createDataset itself. Chart is still null at this point, so no
		// title is changed there, and the title starts as the plain base.
		PiePlot plot = updatePlot(null);

		JFreeChart chart = new JFreeChart(chartTitleBase, plot);

		LegendTitle legend = chart.getLegend();
		// The legend is hidden because the slice labels already carry task names and percentages.
		legend.setVisible(false);
		
		TextTitle title = chart.getTitle();
		title.setVisible(true);
        
		
    	return chart;
	}
	
	private PiePlot updatePlot(PiePlot plot) {
		
		PieDataset dataset = null;
		boolean nodata = false;
		if( perfDataReader.hasValidData() ) {
			dataset = createDataset();
		}
		else {
			nodata = true;
			// With no valid data, the title falls back to the plain base and drops any earlier
			// time span.
			if( Chart != null )
				Chart.setTitle(chartTitleBase);
			}
		
		if( nodata )
			dataset = null;
		
		if( plot == null ) {
			plot = new PiePlot(dataset);
			plot.setNoDataMessage(MqxInfoProvider.getNoDataMessage());
			plot.setSectionOutlinesVisible(true);
			plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
			plot.setCircular(false);
			plot.setLabelGap(0.02);
	    	}
		else
			plot.setDataset(dataset);
		return plot;
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see mqx.perftool.views.MqxPerfToolViewParent#setContentOutOfDate(boolean)
	 */
	protected void setContentOutOfDate(boolean outOfDate) {
		
		// Both fields are null until createPartControl has built them, so an early notifyJob run
		// does nothing.
		if( Chart == null || perfDataReader == null)
			return;
		
		if (outOfDate) {
			if( !perfDataReader.hasValidData() )
				return; // cannot mark data that does not exist
			TextTitle title = Chart.getTitle();
			String text = title.getText();
			if( !text.contains(OUT_OF_DATE_LABEL) )
				Chart.setTitle(text+OUT_OF_DATE_LABEL);
		}
		else {
			TextTitle title = Chart.getTitle();
			String text = title.getText();
			if( text.contains(OUT_OF_DATE_LABEL) ) {
				int index = text.indexOf(OUT_OF_DATE_LABEL);
				// index > 0 keeps a title that would consist of the suffix alone.
				if( index > 0 ) {
					Chart.setTitle(text.substring(0, index));
				}
			}
		}
	} // setContentOutOfDate

}
