package mqx.perftool.actions;

import mqx.perftool.views.TaskUtilizationView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Task Utilization view launcher (shows a new view when performed)
 *
 */
public class CPUUsageAction extends Action  implements IWorkbenchWindowActionDelegate {
	
	protected IWorkbenchWindow window;
	
	/**
	 * The constructor.
	 */
	public CPUUsageAction() {
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// Window stays null until init runs, and there may be no active page, so the action does
		// nothing in either case instead of failing.
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return;
	
		try {
			// The id must match the view id registered for the task utilization view; a mismatch
			// makes showView throw PartInitException, which is only printed.
			page.showView(TaskUtilizationView.ID);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Selection in the workbench has been changed. Nothing
	 * is done here.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * No resources to release.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * Caches the workbench window, used to open the view.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
