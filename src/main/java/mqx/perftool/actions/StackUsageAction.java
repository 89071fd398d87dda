package mqx.perftool.actions;

import mqx.perftool.views.StackUsageView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Launcher for Stack Utilization view.
 *
 */
public class StackUsageAction extends Action implements IWorkbenchWindowActionDelegate{

	/**
	 * The constructor.
	 */
	public StackUsageAction() {
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// Window stays null until init runs, and there may be no active page; in either case the
		// action does nothing.
		if (window == null)
			return;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return;
	
		try {
			// The id must match the registered stack usage view; when showView fails, the
			// exception is printed and nothing is opened.
			page.showView(StackUsageView.ID);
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
	 * Cached workbench window, used to open the view.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	protected IWorkbenchWindow window;
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
