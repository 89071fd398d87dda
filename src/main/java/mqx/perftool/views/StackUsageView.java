/*
 * Draws per-task stack usage as a stacked bar chart inside an SWT ChartComposite. updatePlot
 * either builds the plot, when passed null, or swaps the dataset of the existing plot.
 * createDataset turns each task's stack info into a used bar and a free bar, with the used share
 * in the label. setInput refreshes the plot and then strips the out-of-date suffix that the
 * parent's notifyJob adds through setContentOutOfDate.
 */
package mqx.perftool.views;

import java.awt.Color;

import mqx.perftool.MqxInfoProvider;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GroupedStackedBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.KeyToGroupMap;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.experimental.chart.swt.ChartComposite;

public class StackUsageView extends MqxPerfToolViewParent {

	public static final String ID = "mqx.perftool.views.StackUsageView"; //$NON-NLS-1$

	
	protected MqxPerformanceDataReader perfDataReader;
	protected MqxInfoProvider infoProvider;
	private JFreeChart Chart;
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		// Create data reader
		perfDataReader = MqxPerformanceDataReader.getReader();

		// Create chart
		Chart = createStackUsageChart();
		// The chart starts from the reader taken from getReader; later data arrives only through
		// setInput.
		new ChartComposite(parent, SWT.NONE, Chart, true);
		
	}

	public void setInput(MqxPerformanceDataReader reader) {
		super.setInput(reader);
		perfDataReader = reader;
		infoProvider = MqxInfoProvider.getMqxInfoProvider(perfDataReader.getMqxVersion(), true);
		
		// Update the plot's dataset
		CategoryPlot plot = (CategoryPlot) Chart.getPlot();
		updatePlot(plot);
		this.setContentOutOfDate(false);
	}
	
	/**
	 * Given null, it builds a whole stacked bar chart only to keep its plot and styling. When the
	 * reader has no valid data, the dataset is null and the plot shows the no-data message.
	 */
	private CategoryPlot updatePlot(CategoryPlot plot) {
		
		CategoryDataset dataset = null;
		boolean nodata = false;
		if( perfDataReader.hasValidData() ) {
			dataset = createDataset();
		}
		else
			nodata = true;
		
		if( nodata )
			dataset = null;
		
		if( plot == null) {
			// Create category chart
			JFreeChart chart = ChartFactory.createStackedBarChart(
					"Stack Usage", // Graph title //$NON-NLS-1$
					"Tasks", // X axis label //$NON-NLS-1$
					"Bytes", // Y axis label //$NON-NLS-1$
					dataset, 
					PlotOrientation.VERTICAL, 
					false, // legend
					true, // tool tips
					false); // urls
			
			GroupedStackedBarRenderer renderer = new GroupedStackedBarRenderer();
	        KeyToGroupMap map = new KeyToGroupMap("G1"); //$NON-NLS-1$
	        map.mapKeyToGroup("used", "G1"); //$NON-NLS-1$ //$NON-NLS-2$
	        map.mapKeyToGroup("free", "G1"); //$NON-NLS-1$ //$NON-NLS-2$
	        renderer.setSeriesToGroupMap(map);

	        plot = chart.getCategoryPlot();
			plot.setNoDataMessage(MqxInfoProvider.getNoDataMessage());
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinePaint(Color.black);
			plot.setRangeGridlinePaint(Color.black);
			renderer.setDrawBarOutline(true);
			renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
			plot.setRenderer(renderer);
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			// DefaultCategoryDataset orders rows by first addition, and createDataset adds "Used"
			// before "Free", so used bytes are drawn red and free bytes green.
			renderer.setSeriesPaint(0, Color.red);
		    renderer.setSeriesPaint(1, Color.green);
		    
		    // Rotate labels
			CategoryAxis domainAxis = plot.getDomainAxis();
			// Category labels are tilted up by pi/6, that is 30 degrees, so long task names fit.
			domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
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
		
		// Both fields are null until createPartControl has built them, so a notifyJob run before
		// then does nothing.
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
	
	private JFreeChart createStackUsageChart() {
		CategoryPlot plot = updatePlot(null);
		// Wraps the plot from updatePlot(null), so the first data comes from the reader fetched in
		// createPartControl.
		JFreeChart chart = new JFreeChart("Stack Usage", plot); //$NON-NLS-1$
		TextTitle title = chart.getTitle();
		title.setVisible(true);
        return chart;
	}
	
	
	private CategoryDataset createDataset() {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
		if( perfDataReader == null)
			return null;
		
		// With no tasks, a null dataset is returned and the plot shows the no-data message.
		int nTasks = perfDataReader.getTasks().size();
		if( nTasks == 0)
			return null;
		
		MqxPerformanceDataReader.TaskStackInformation info = new MqxPerformanceDataReader.TaskStackInformation();
		
		
		for( int i = 0; i < nTasks; i++) {
			String taskName = perfDataReader.getTaskNameFromIndex(i);
			// Tasks whose stack info cannot be read are left out. For used 300 and size 1000, the
			// label becomes "name (30 %)" and the bars are 300 used and 700 free.
			if( perfDataReader.getTaskStackInformation(i, info) ){
				// format TaskName of stack usage in percentage
				taskName = String.format("%1$s (%2$.0f %%)", taskName, (float)info.used/info.size*100); //$NON-NLS-1$
				dataset.addValue(info.used, "Used", taskName); //$NON-NLS-1$
				dataset.addValue(info.size - info.used, "Free", taskName); //$NON-NLS-1$
			}
		}
		return dataset;
	}
}
