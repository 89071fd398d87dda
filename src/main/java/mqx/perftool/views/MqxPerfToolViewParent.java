/*
 * Serves as the base Eclipse view for the MQX performance tool. It builds the menu and toolbar
 * actions, and it gets data either offline, from a file the user picks, or online, by asking the
 * TAD connection to write a fresh data file. Either way it passes the resulting reader to
 * setInput, which subclasses override to redraw. It also listens to debug events: the first
 * suspend after an input is set schedules notifyJob, which calls setContentOutOfDate(true) on the
 * UI thread, and a terminate unregisters the listener until setInput registers it again. The
 * offlineMode and notifiedOutOfDate fields steer these paths.
 */
package mqx.perftool.views;

import mqx.perftool.Activator;
import mqx.perftool.MqxTadConnection;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

public class MqxPerfToolViewParent extends ViewPart implements IDebugEventSetListener {

	/**
	 * Subclasses append this suffix to chart titles and strip it off again, finding it by
	 * substring search, so its exact text must not occur elsewhere in a title.
	 */
	protected static final String OUT_OF_DATE_LABEL = " (Out-of-date)";
	protected Action actionRefresh;
	protected Action actionOpenPerfData;
	protected Action actionOfflineToggle;
	protected Action actionOpenHelp;
	private static ImageDescriptor imageRefresh;
	private static ImageDescriptor imageOffline;
	private static ImageDescriptor imageOpen;
	private static ImageDescriptor imageHelp;
	protected Object currentInput;
	/**
	 * Set once a suspend has scheduled notifyJob, so later suspends do nothing until setInput or a
	 * terminate clears it.
	 */
	protected boolean notifiedOutOfDate = false;
	/**
	 * Starts true, so Refresh first re-reads the current file reader and the toggle starts
	 * checked.
	 */
	protected boolean offlineMode = true;
	/**
	 * One per view, so a suspend marks every open view's own content.
	 */
	protected NotifyJob notifyJob;
	/**
	 * Used only to find the shell for showMessage; it is null before createPartControl runs.
	 */
	protected Composite Parent;

	@Override
	public void createPartControl(Composite parent) {
		notifyJob = new NotifyJob("Perftool Notification"); //$NON-NLS-1$
		Parent = parent;
		// The images must be loaded before makeActions, because the actions read these static
		// fields when they are built.
		imageRefresh = Activator.getImageDescriptor("icons/refresh.gif"); //$NON-NLS-1$
		imageOpen = Activator.getImageDescriptor("icons/openfile.gif"); //$NON-NLS-1$
		imageOffline = Activator.getImageDescriptor("icons/offline.gif"); //$NON-NLS-1$
		imageHelp = Activator.getImageDescriptor("icons/help.gif"); //$NON-NLS-1$
		this.makeActions();
		contributeToActionBars();
		// Registers for debug events as soon as the view exists; setInput registers again later.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	@Override
	public void dispose() {
		// Unregisters so a disposed view no longer receives events or schedules notifyJob.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		super.dispose();
	}

	/**
	 * Does nothing here; sub-classes pass the focus to their control.
	 */
	public void setFocus() {
	}
	
	/**
	 * Contribute actions to the view
	 */
	protected void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}
	
	protected void fillLocalPullDown(IMenuManager manager) {
		manager.add(actionOpenHelp);
		manager.add(actionRefresh);
		manager.add(actionOpenPerfData);
		manager.add(actionOfflineToggle);
		manager.add(new Separator());
	}

	protected void fillLocalToolBar(IToolBarManager manager) {
		manager.add(actionOpenHelp);
		manager.add(actionRefresh);
		manager.add(actionOpenPerfData);
		manager.add(actionOfflineToggle);
		manager.add(new Separator());
	}

	protected void makeActions() {
		actionRefresh = new Action() {
			public void run() {
				reloadPerformanceData();
			}
		};
		actionRefresh.setText("Refresh");
		actionRefresh.setToolTipText("Refresh current view");
		actionRefresh.setImageDescriptor(imageRefresh);

		actionOpenPerfData = new Action() {
			public void run() {
				openPerformanceData();
				}
			};
			actionOpenPerfData.setText("Open file (offline mode)");
			actionOpenPerfData.setToolTipText("Open performance data file");
			actionOpenPerfData.setImageDescriptor(imageOpen);
			
			// Checkbox action. Leaving offline mode fetches online data through
			// reloadPerformanceData, and entering it asks for a file. The check state is set by
			// hand to match offlineMode before the work starts.
			actionOfflineToggle = new Action("Offline mode",IAction.AS_CHECK_BOX) {
				public void run() {
					if (offlineMode) {
						offlineMode = false;
						actionOfflineToggle.setChecked(offlineMode);
						reloadPerformanceData();
					}
					else {
						offlineMode = true;
						actionOfflineToggle.setChecked(offlineMode);
						openPerformanceData();
					}
				}
			};
			actionOfflineToggle.setToolTipText("Toggle offline and online mode");
			actionOfflineToggle.setImageDescriptor(imageOffline);
			actionOfflineToggle.setChecked(offlineMode);
			
			actionOpenHelp = new Action() {
				public void run() {
					openPerftoolHelpFile();
					}
				
					private void openPerftoolHelpFile() {
						PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(
								"/com.freescale.debugger.kernel.aware.mqx/html/PerfTool_getting_started.pdf"); //$NON-NLS-1$
					}
	
			};
			actionOpenHelp.setText("Help"); //$NON-NLS-1$
			actionOpenHelp.setToolTipText("Display Performance Tool user's guide"); //$NON-NLS-1$
			actionOpenHelp.setImageDescriptor(imageHelp);
			
	}

	private void openPerformanceData() {
		
		FileDialog dlg = new FileDialog(getSite().getShell(),SWT.OPEN);
		
		dlg.setText("Select the performance data file");
		// The dialog opens in the C: root and lists .dat files first, with all files as the second
		// filter.
		dlg.setFilterPath("C:/");
		// Set the file extension filter
	    String[] filterExt = {"*.dat", "*.*"};
		dlg.setFilterExtensions(filterExt);
		
		String file = dlg.open();
		// Cancelling the dialog gives null, so the input and the mode stay as they were.
		if( file == null ){
			return;
			}
		MqxPerformanceDataReader reader = MqxPerformanceDataReader.getReader();
		reader.setFilePath(file);
		setInput(reader);
		// Choosing a file always switches to offline mode, even when Open is used while online.
		offlineMode = true;
		actionOfflineToggle.setChecked(offlineMode);
	}

	protected void reloadPerformanceData() {
		
		// Offline path: re-reads the current reader's file. If currentInput is not a reader, for
		// example before any setInput, nothing happens.
		if( offlineMode ) {
			Object input = currentInput;
			if (input instanceof MqxPerformanceDataReader) {
				MqxPerformanceDataReader reader = (MqxPerformanceDataReader) input;
				if (reader.refresh()) {
					// Re-attach data reader to force the viewer to update.
					setInput( reader );
				}
				else {
					// When the re-read fails, the view gets the reader returned by getReader and
					// the user is told to pick another file.
					reader = MqxPerformanceDataReader.getReader();
					setInput( reader );
					this.showMessage("The performance data file could not be read.\nPlease select another file or switch to online mode.");
					}
				}
			}
		else {
			// Ask the TAD to update the performance data file
			MqxTadConnection mqxTadConnection = new MqxTadConnection();
			// Online path: the reply is empty when the TAD cannot be reached, starts with "Error="
			// and a code when the update fails, and otherwise is the path of the written data
			// file.
			String result = mqxTadConnection.updatePerformanceDataFile();
			if (result.length() == 0) {
				// No temporary file
				this.setInput( MqxPerformanceDataReader.getReader() );
				showMessage("The TAD could not be contacted. You must be debugging target to display online data.\nPlease start a debug session and click Refresh.");
			    }
			else {
				if (result.startsWith("Error=")) {
					// Update request failed
					this.setInput(  MqxPerformanceDataReader.getReader() );
					showMessage("Update request failed. " + translateUpdateError(result));
				    }
				else {
					// Load data file
					MqxPerformanceDataReader reader = MqxPerformanceDataReader.getReader();
					reader.setFilePath(result);
					setInput( reader );
					}
				}
			}
    } // reloadPerformanceData

	/**
	 * Maps the number after "Error=" to a message. For "Error=8", the marker is found at 0, the
	 * code is "8", and the kernel-logging message is returned. A missing marker, an empty code or
	 * a non-numeric code gives "Unknown error"; unlisted numbers give the lowercase "unknown
	 * error".
	 */
	private String translateUpdateError(String updateResult) {
		String error = "Unknown error"; //$NON-NLS-1$
		
		int index = updateResult.indexOf( "Error=" ); //$NON-NLS-1$
		if( index < 0 ){
			return error;
			}
		// 6 is the length of "Error=", so the substring begins right after the marker.
		String code = updateResult.substring(index + 6);
		if( code.length() == 0 ){
			return error;
			}
		try {
			index = Integer.parseInt(code);
			}
		catch( NumberFormatException e){
			return error;
			}
		switch (index) {
		case 1 :
			error = "Failed to create/open temporary data file.";
			break;
		case 2 :
			error = "Failed to obtain MQX data from target.";
			break;
		case 7 :
			error = "The TAD plugin does not have temporary file path.";
			break;
		case 8 :
			error = "The debugged application does not have kernel logging enabled."; //$NON-NLS-1$
			break;
		default :
			error = "unknown error";
			break;
			}
		return error;
		}

	protected void showMessage(String message) {
		// Before createPartControl there is no parent, and the dialog opens with a null shell.
		Shell shell = (Parent!= null)? Parent.getShell() : null;
		MessageDialog.openInformation(shell, "Performance Data View", message);
	}

	/**
	 * Subclasses call this first and then redraw. Clearing notifiedOutOfDate lets the next suspend
	 * mark the new content out of date.
	 */
	public void setInput(MqxPerformanceDataReader reader) {
		currentInput = reader;
		notifiedOutOfDate = false;
		
		// Add itself as a debug event listener if it is not already there.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		DebugPlugin.getDefault().addDebugEventListener(this);
		}
	
	protected class NotifyJob extends UIJob {

		public NotifyJob(String name) {
			super(name);
		}

		/**
		 * Runs on the UI thread, as a UIJob does, so subclasses may change widgets in
		 * setContentOutOfDate. The two worked(1) calls report the two-unit task.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			monitor.beginTask("MQX perftool update view", 2); //$NON-NLS-1$
			monitor.worked(1);
			setContentOutOfDate(true);
			monitor.worked(1);
			monitor.done();
			return Status.OK_STATUS;
		} // runInUIThread
	} // NotifyJob

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.eclipse.debug.core.DebugEvent[])
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		// Only the first TERMINATE, or the first SUSPEND while not yet notified, in a batch is
		// handled; break ends the scan. A terminate unregisters the view and resets the flag, so
		// later events are ignored until setInput.
		for (int i = 0; i < events.length; i++) {
			int type = events[i].getKind();
			if (type == DebugEvent.TERMINATE) {
				DebugPlugin.getDefault().removeDebugEventListener(this);
				notifiedOutOfDate = false;
				break;
			} else if (type == DebugEvent.SUSPEND && notifiedOutOfDate == false) {
				// Scheduled from the event-delivering thread; the job moves the title change onto
				// the UI thread.
				notifyJob.schedule();
				notifiedOutOfDate = true;
				break;
			}
		}
	} // handleDebugEvents
	
	/**
	 * notifyJob calls this with true; the subclasses' setInput calls it with false to clear the
	 * mark.
	 */
	protected void setContentOutOfDate(boolean outOfDate) {
		// Intentionally empty. Sub-classes override this.
	}

}
