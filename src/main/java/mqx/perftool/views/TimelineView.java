package mqx.perftool.views;

import static mqx.perftool.MqxInfoProvider.KernelLogEventTypes.*;

import java.awt.Image;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import mqx.perftool.Activator;
import mqx.perftool.FunctionFilterDlg;
import mqx.perftool.MqxFunctionGroup;
import mqx.perftool.MqxInfoProvider;
import mqx.perftool.MqxInfoProvider.KernelLogEventTypes;
import mqx.perftool.datatypes.TAD_LOG_ENTRY_STRUCT;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * This view displays the current kernel log as a graphical timeline with icons indicating the scheduler's
 * actions in time. It uses the "JFreeChart" library to display the graph/chart, which is embedded into the SWT composite.
 */
public class TimelineView extends MqxPerfToolViewParent {

    public static final String ID = "mqx.perftool.views.Timelineview";
    /**
     * chart title
     */
    private static final String CHART_TITLE = "Timeline";
    /**
     * the kernel log function call data reader
     */
    protected MqxPerformanceDataReader perfDataReader;
    /**
     * the chart instance displayed in the view
     */
    private JFreeChart Chart;
    /**
     * a list with all annotation images displayed in the view
     */
    private ArrayList<XYImageAnnotation> Annotations;
    /**
     * the action used to show/set the displayed options
     */
    protected Action actionFunctionFilter;
    /**
     * the action used to reset viewport after zoomming
     */
    protected Action actionUnzoom;
    /**
     * the function filter button image
     */
    private static ImageDescriptor imageFuncFilter;
    /**
     * the unzoom button image
     */
    private static ImageDescriptor imageUnzoom;
    /**
     * the MQX info provider for the MQX version of the current data
     */
    protected MqxInfoProvider infoProvider;
    private boolean firstDraw = true;
    FirstRedrawJob redrawJob = new FirstRedrawJob("Redraw chart");

    @Override
    public void createPartControl(Composite parent) {
        imageFuncFilter = Activator.getImageDescriptor("icons/function_filter.gif");
        imageUnzoom = Activator.getImageDescriptor("icons/unzoom.gif");
        super.createPartControl(parent);
        Annotations = new ArrayList<XYImageAnnotation>();

        // get the data reader and create the JFreeChart
        perfDataReader = MqxPerformanceDataReader.getReader();

        Chart = createTimelineChart();

        // create the chart composite
        new ChartComposite(parent, SWT.NONE, Chart, true);
    }

    /**
     * Makes the actions available from the View pull-down menu or as a toolbar button.
     */
    @Override
    protected void makeActions() {
        super.makeActions();

        actionFunctionFilter = new Action() {
            @Override
            public void run() {
                if (infoProvider == null) {
                    return;
                }
                FunctionFilterDlg dlg = new FunctionFilterDlg(getViewSite().getShell());
                dlg.infoProvider = infoProvider;
                if (dlg.open() == Window.OK) {
                    updatePlot((XYPlot) Chart.getPlot());
                }
            }
        };
        actionFunctionFilter.setText("Function filter");
        actionFunctionFilter.setToolTipText("Filter the displayed functions");
        actionFunctionFilter.setImageDescriptor(imageFuncFilter);
        actionFunctionFilter.setEnabled(false);

        // Unzoom button action
        actionUnzoom = new Action() {
            @Override
            public void run() {
                updatePlot((XYPlot) Chart.getPlot());
            }
        };
        actionUnzoom.setText("Zoom out");
        actionUnzoom.setToolTipText("Zoom graph to maximum time range available");
        actionUnzoom.setImageDescriptor(imageUnzoom);
        actionUnzoom.setEnabled(false);
    }

    @Override
    protected void fillLocalPullDown(IMenuManager manager) {
        super.fillLocalPullDown(manager);
        manager.add(actionFunctionFilter);
        manager.add(actionUnzoom);
    }

    @Override
    protected void fillLocalToolBar(IToolBarManager manager) {
        super.fillLocalToolBar(manager);
        manager.add(actionFunctionFilter);
        manager.add(actionUnzoom);
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void setInput(MqxPerformanceDataReader reader) {
        super.setInput(reader);
        perfDataReader = reader;
        infoProvider = MqxInfoProvider.getMqxInfoProvider(perfDataReader.getMqxVersion(), true);
        XYPlot plot = (XYPlot) Chart.getPlot();
        // remove old annotations
        for (XYImageAnnotation ann : Annotations) {
            plot.removeAnnotation(ann, false);
        }
        Annotations.clear();
        // draw new chart
        plot = updatePlot(plot);
        setContentOutOfDate(false);
        if (firstDraw && plot.getDataset() != null) {
            firstDraw = false;
            // The delayed second draw runs in the UI thread after the view has been laid out; it
            // happens once per view, on the first input that shows a timeline.
            redrawJob.schedule(200);
        }
    }

    @Override
    protected void setContentOutOfDate(boolean outOfDate) {
        if (Chart == null) {
            return;
        }
        if (perfDataReader == null) {
            return;
        }
        if (outOfDate) {
            if (!perfDataReader.hasValidData()) {
                return;
            }
            Chart.setTitle(CHART_TITLE + OUT_OF_DATE_LABEL);
        } else {
            Chart.setTitle(CHART_TITLE);
        }
    }

    private XYPlot updatePlot(XYPlot plot) {
        // Create dataset
        XYDataset dataset = null;

        NumberAxis rangeAxis = new NumberAxis();
        NumberAxis domainAxis = new NumberAxis("Time [msec]");

        boolean nodata = false;

        // remove old annotations
        for (XYImageAnnotation ann : Annotations) {
            plot.removeAnnotation(ann, false);
        }
        Annotations.clear();

        Cursor cursor = new Cursor(getViewSite().getShell().getDisplay(), SWT.CURSOR_WAIT);
        getViewSite().getShell().setCursor(cursor);
        if (perfDataReader.hasValidData()) {
            dataset = createTimelineDataset(Annotations);
            // check if task switches were found
            if (dataset.getItemCount(0) < 2) {
                showMessage("There were no task switches found. Cannot display timeline.");
                nodata = true;
            } else {
                // create axes and renderer
                rangeAxis.setTickUnit(new NumberTickUnit(1), true, true);
                // Task indices run from 0 to size-1; the extra unit at -1 leaves room above the
                // first task for the icons, which are drawn 0.1 above the task line.
                rangeAxis.setRange(-1, perfDataReader.getTasks().size() - 1);
                // The range axis is inverted so task 0 appears at the top and higher indices go
                // down.
                rangeAxis.setInverted(true);
                // Tick values on this axis are task indices; the format turns each one into a task
                // name, and values outside the task list print as an empty label.
                rangeAxis.setNumberFormatOverride(new MqxTaskNameFormat());

                // X values are ascending because XYSeries sorts its points by default, so item 0
                // and the last item bound the time range.
                double xStart = dataset.getXValue(0, 0);
                double xEnd = dataset.getXValue(0, dataset.getItemCount(0) - 1);
                domainAxis.setRange(xStart, xEnd);
                domainAxis.setTickUnit(new NumberTickUnit(5));
            }
        } else {
            nodata = true;
        }
        // Leaving a null dataset makes the plot show its no-data message; the unit ranges only
        // keep the empty axes valid.
        if (nodata) {
            dataset = null;
            rangeAxis.setTickUnit(new NumberTickUnit(1), true, true);
            rangeAxis.setRange(0, 1);
            rangeAxis.setInverted(true);
            domainAxis.setRange(0, 1);
            domainAxis.setTickUnit(new NumberTickUnit(1));
            // The filter and zoom-out actions are enabled only while a timeline is shown, so they
            // are never run against an empty chart.
            actionFunctionFilter.setEnabled(false);
            actionUnzoom.setEnabled(false);
        } else {
            actionFunctionFilter.setEnabled(true);
            actionUnzoom.setEnabled(true);
        }

        // A null plot only occurs on the first call from createTimelineChart; later calls reuse
        // the existing plot and replace its dataset and axes, which also resets any zoom.
        if (plot == null) {
            XYItemRenderer renderer = new XYStepRenderer();
            plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
            plot.setOrientation(PlotOrientation.VERTICAL);
            plot.setNoDataMessage(MqxInfoProvider.getNoDataMessage());
        } else {
            plot.setDataset(dataset);
            plot.setDomainAxis(domainAxis);
            plot.setRangeAxis(rangeAxis);
        }
        //add original image annotations
        for (XYImageAnnotation ann : Annotations) {
            plot.addAnnotation(ann, false);
        }
        getViewSite().getShell().setCursor(null);
        cursor.dispose();
        return plot;
    }

    /**
     * create the timeline chart with its plot
     *
     * @return the created chart
     */
    private JFreeChart createTimelineChart() {
        // This runs from createPartControl, so the actions must already exist because updatePlot
        // enables or disables them; the shell must also be available for the wait cursor. The
        // filter needs the info provider, so a reader that already holds data gets it first.
        if (perfDataReader.hasValidData()) {
            infoProvider = MqxInfoProvider.getMqxInfoProvider(perfDataReader.getMqxVersion(), true);
        }
        XYPlot plot = updatePlot(null);

        // create chart
        JFreeChart chart = new JFreeChart(CHART_TITLE, plot);
        LegendTitle legend = chart.getLegend();
        legend.setVisible(false);
        return chart;
    }

    /**
     * generate the dataset for the chart
     *
     * @param annotations the list receiving the image annotations
     * @return the calculated dataset
     */
    private XYDataset createTimelineDataset(ArrayList<XYImageAnnotation> annotations) {
        XYSeries series = new XYSeries("timeline");

        MqxPerformanceDataReader.LogStruct log;
        double lastY = -1.0;

        // Only log 0 is read; a missing, invalid or empty log gives an empty series, which
        // updatePlot reports as having no task switches.
        log = perfDataReader.getLog(0);

        if (log != null && log.valid && (log.getEntries().size() > 0)) {
            // build a step series from the context switches of the log
            Iterator<TAD_LOG_ENTRY_STRUCT> logpos = log.getEntries().iterator();
            TAD_LOG_ENTRY_STRUCT log_data;
            while (logpos.hasNext()) {
                log_data = logpos.next();
                if (log_data == null) {
                    continue;
                }
                if (!eventMatchesFilter(log_data)) {
                    continue;
                }
                // timestamp of the entry in milliseconds
                double time = log_data.sec * 1000L + log_data.msec + log_data.usec / 1000.0;
                // The task is taken from parms[1] for every entry, but it is only added to the
                // series for context switches.
                int taskIndex = perfDataReader.getTaskIndex(log_data.parms[1]);
                KernelLogEventTypes entryType = MqxInfoProvider.getKernelLogEventType(log_data.type);
                // Only context switches add points to the step series; every other matching event
                // only gets an icon, at the y of the most recent switch.
                if (entryType == KLOG_CONTEXT_SWITCH) {
                    series.add(time, taskIndex);
                    lastY = taskIndex;
                }
                // Before the first context switch lastY is still -1, so earlier events are drawn
                // in the space above task 0.
                addImageAnnotation(annotations, time, lastY, log_data);
            }
        }
        return new XYSeriesCollection(series);
    }

    /**
     * add an image annotation for the selected log entry to the annotations list
     *
     * @param annotations the annotations list
     * @param xPos the X position for the annotation
     * @param yPos the Y position for the annotation
     * @param log_data the log data
     */
    private void addImageAnnotation(ArrayList<XYImageAnnotation> annotations, double xPos, double yPos, TAD_LOG_ENTRY_STRUCT log_data) {
        if (infoProvider == null) {
            return;
        }
        KernelLogEventTypes eventType = MqxInfoProvider.getKernelLogEventType(log_data.type);
        // Place event icons a bit below the task switch line
        yPos -= 0.1;
        switch (eventType) {
        case KLOG_CONTEXT_SWITCH:
            final MqxFunctionGroup group = infoProvider.getContextSwitchFunctionGroup();
            if (group != null) {
                // The context switch point is always kept in the series by eventMatchesFilter;
                // only its icon depends on the group being visible.
                if (!group.visible) {
                    // If the group is not visible just skip
                    break;
                }
                Image image = infoProvider.getFunctionGroupImage(group);
                XYImageAnnotation annotation = new XYImageAnnotation(xPos, yPos, image);
                annotation.setToolTipText("Task active" + getTimeInMs(log_data));
                annotations.add(annotation);
            }
            break;
        case KLOG_INTERRUPT:
            final MqxFunctionGroup intgroup = infoProvider.getInterruptFunctionGroup();
            if (intgroup != null) {
                Image image = infoProvider.getFunctionGroupImage(intgroup);
                XYImageAnnotation annotation = new XYImageAnnotation(xPos, yPos, image);
                annotation.setToolTipText("Interrupt" + getTimeInMs(log_data));
                annotations.add(annotation);
            }
            break;
        case KLOG_INTERRUPT_END:
            final MqxFunctionGroup intEndGroup = infoProvider.getInterruptFunctionGroup();
            if (intEndGroup != null) {
                Image image = infoProvider.getFunctionGroupImage(intEndGroup);
                XYImageAnnotation annotation = new XYImageAnnotation(xPos, yPos, image);
                annotation.setToolTipText("Interrupt end" + getTimeInMs(log_data));
                annotations.add(annotation);
            }
            break;
        case KLOG_FUNCTION_ENTRY:
            final long fnNum = log_data.fn_num;
            final MqxFunctionGroup funcgroup = infoProvider.getFunctionGroup(fnNum);
            if (funcgroup != null) {
                String name = infoProvider.getFunctionName(fnNum);
                StringBuilder strb = new StringBuilder();
                strb.append(funcgroup.name);
                strb.append(": ");
                strb.append(name);
                strb.append(getTimeInMs(log_data));
                String tooltip = strb.toString();
                Image image = infoProvider.getFunctionGroupImage(funcgroup);
                XYImageAnnotation annotation = new XYImageAnnotation(xPos, yPos, image);
                annotation.setToolTipText(tooltip);
                annotations.add(annotation);
            }
            break;
        // RTCS events can pass the filter but fall through here, so they get no icon.
        default:
            break;
        }
    }

    /**
     * generate a time display string for the specified log entry
     *
     * @param log_data the log data
     * @return the text suffix for the tooltip
     */
    private String getTimeInMs(TAD_LOG_ENTRY_STRUCT log_data) {
        // Worked example: sec=2, msec=15, usec=7 gives " [2015.007 ms]". The int cast overflows
        // once sec reaches about 2147483.
        int ms = (int) (log_data.sec * 1000L + log_data.msec);
        return String.format(" [%1$d.%2$03d ms]", ms, log_data.usec);
    }

    /**
     * check if a log entry matches the current filter settings defined by visible function groups
     *
     * @param log_data the log entry to check
     * @return true if the log entry shall be displayed
     */
    private boolean eventMatchesFilter(TAD_LOG_ENTRY_STRUCT log_data) {
        KernelLogEventTypes kernelLogEventType = MqxInfoProvider.getKernelLogEventType(log_data.type);
        // With no info provider nothing passes the filter, so the series stays empty and no
        // timeline is shown.
        if (infoProvider == null) {
            return false;
        }
        // Context switches always pass so the step line stays complete whatever the filter is.
        if (kernelLogEventType == KLOG_CONTEXT_SWITCH) {
            return true;
        }
        if (kernelLogEventType == KLOG_INTERRUPT) {
            final MqxFunctionGroup group = infoProvider.getInterruptFunctionGroup();
            if (group == null) {
                return false;
            }
            return group.visible;
        }
        if (kernelLogEventType == KLOG_INTERRUPT_END) {
            final MqxFunctionGroup group = infoProvider.getInterruptFunctionGroup();
            if (group == null) {
                return false;
            }
            return group.visible;
        }
        if (kernelLogEventType == KLOG_FUNCTION_ENTRY) {
            final long fnNum = log_data.fn_num;
            final MqxFunctionGroup group = infoProvider.getFunctionGroup(fnNum);
            if (group == null) {
                return false;
            }
            return group.visible;
        }
        if (kernelLogEventType == KLOG_RTCS_ERROR || kernelLogEventType == KLOG_RTCS_PCB || kernelLogEventType == KLOG_RTCS_TIMER) {
            final MqxFunctionGroup group = infoProvider.getRTCSFunctionGroup();
            if (group == null) {
                return false;
            }
            return group.visible;
        }
        return false;
    }

    /**
     * custom timeline formatting
     */
    public class MqxTimeFormat extends DateFormat {

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition position) {
            long time = date.getTime();
            // Worked example: 12345 gives msec=12 and usec=345, formatted as "12.345".
            long msec = time / 1000;
            long usec = time - msec * 1000;
            toAppendTo.append(String.format("%1$d.%2$03d", msec, usec));
            return toAppendTo;
        }

        @Override
        public Date parse(String text, ParsePosition position) {
            return null;
        }

    }

    /**
     * custom task name formatting
     */
    public class MqxTaskNameFormat extends NumberFormat {

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition position) {
            // The fractional part is dropped, so only whole tick values map onto a task.
            toAppendTo.append(getTaskName((int) number));
            return toAppendTo;
        }

        private String getTaskName(int taskNumber) {
            String taskName;
            if ((taskNumber >= 0) && (taskNumber < perfDataReader.getTasks().size())) {
                taskName = perfDataReader.getTaskNameFromIndex(taskNumber);
            } else {
                taskName = "";
            }
            return taskName;
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition position) {
            toAppendTo.append(getTaskName((int) number));
            return toAppendTo;
        }

        @Override
        public Number parse(String text, ParsePosition position) {
            return null;
        }

    }

    public class LegendProvider implements LegendItemSource {

        @Override
        public LegendItemCollection getLegendItems() {
            LegendItemCollection items = new LegendItemCollection();
            items.add(new LegendItem("A -task active"));
            items.add(new LegendItem("B -task blocked"));
            items.add(new LegendItem("S -scheduler ran"));
            items.add(new LegendItem("R -ready a task"));
            items.add(new LegendItem("I -interrupt"));
            return items;
        }

    }

    protected class FirstRedrawJob extends UIJob {

        public FirstRedrawJob(String name) {
            super(name);
        }

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
            // Two units of work: one reported before the redraw and one after it.
            monitor.beginTask("MQX perftool redraw chart", 2);
            monitor.worked(1);
            // draw new chart
            updatePlot((XYPlot) Chart.getPlot());
            monitor.worked(1);
            monitor.done();
            return Status.OK_STATUS;
        }

    }

}
