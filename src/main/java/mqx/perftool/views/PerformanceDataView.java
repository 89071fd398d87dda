/*
 * Shows the performance data as a tree. It builds a TreeViewer with the model's content and label
 * providers and feeds it first the reader from getReader, then each reader given to setInput. It
 * keeps the parent's empty setContentOutOfDate, so suspends leave the tree unchanged.
 */
package mqx.perftool.views;

import mqx.perftool.model.MqxPerfDataContentProvider;
import mqx.perftool.model.MqxPerfDataLabelProvider;
import mqx.perftool.model.MqxPerformanceDataReader;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class PerformanceDataView extends MqxPerfToolViewParent {

	private TreeViewer viewer;
	public static final String ID = "mqx.perftool.views.PerformanceDataView"; //$NON-NLS-1$

	@Override
	public void createPartControl(Composite parent) {
		// The parent runs first, so the actions, the job and the debug listener exist before the
		// viewer is built.
		super.createPartControl(parent);
		
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new MqxPerfDataContentProvider());
		viewer.setLabelProvider(new MqxPerfDataLabelProvider());
		 
		MqxPerformanceDataReader reader = MqxPerformanceDataReader.getReader();
		viewer.setInput(reader);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(),
                "mqx.perftool.viewer"); //$NON-NLS-1$
		
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void setInput(MqxPerformanceDataReader reader) {
		super.setInput(reader);
		// The parent records the reader and re-registers the listener before the tree is handed
		// the same reader.
		viewer.setInput(reader);
	}
}
