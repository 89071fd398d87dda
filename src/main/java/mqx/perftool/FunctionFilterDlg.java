/*
 * Shows a check box for each function group of the assigned info provider, each preset from that
 * group's visible flag. The All and None buttons set every box on or off. On OK the box states are
 * written back into the group objects by position, so box i always stands for list entry i.
 * infoProvider must be set before the dialog opens.
 */
package mqx.perftool;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/*
 * Dialog for setting which functions should be visible in the graphical view
 * of Task performance.
 */
public class FunctionFilterDlg extends Dialog
{
	/**
	 * When left null, the dialog area stays empty and OK changes nothing.
	 */
	public MqxInfoProvider infoProvider;
	
	/* Array containing checkboxes for all function groups */
	protected Button [] checkBoxes;

	public FunctionFilterDlg(Shell parentShell)
	{
		super(parentShell);
	}
	
	@Override
	protected Control createContents(Composite parent)
	{
		return super.createContents(parent);
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Function Filter");
	}
	
	protected Control createDialogArea(Composite parent) 
	{
		parent.setLayout(new GridLayout(1, true));

		// With no provider, checkBoxes is never created; buttonPressed checks infoProvider again,
		// so it never reads the array.
		if (infoProvider == null)
			return parent;

		// Create checkboxes for all function groups
		List<MqxFunctionGroup> groups = infoProvider.getFunctionGroupsList();
		int cntGroups = groups.size();
		checkBoxes = new Button[cntGroups];
		for (int i = 0; i < cntGroups; i++)
		{
			checkBoxes[i] = new Button(parent, SWT.CHECK);
			checkBoxes[i].setText(groups.get(i).name);
			checkBoxes[i].setSelection(groups.get(i).visible);
		}
		
		// create button All, which selects all checkboxes
		Button allButton = new Button(parent, SWT.PUSH);
		allButton.setText("All");
		allButton.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				List<MqxFunctionGroup> groups = infoProvider.getFunctionGroupsList();
				// Loops by the group list's size, which assumes the list still matches the boxes
				// created above.
				for (int i = 0; i < groups.size(); i++)
				{
					checkBoxes[i].setSelection(true);
				}
			}});
		
		// create button None, which un-selects all checkboxes
		Button noneButton = new Button(parent, SWT.PUSH);
		noneButton.setText("None");
		noneButton.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				List<MqxFunctionGroup> groups = infoProvider.getFunctionGroupsList();
				for (int i = 0; i < groups.size(); i++)
				{
					checkBoxes[i].setSelection(false);
				}
			}});
				
		return parent;
	}
	
	@Override
	protected void buttonPressed(int buttonId)
	{
		if (buttonId == IDialogConstants.OK_ID && infoProvider != null)
		{
			List<MqxFunctionGroup> groups = infoProvider.getFunctionGroupsList();
			for (int i = 0; i < groups.size(); i++)
			{
				// Sets the flag on the provider's own group objects, so anything else using that
				// list sees the change. Cancel skips this step.
				groups.get(i).visible = checkBoxes[i].getSelection();
			}
		}
		super.buttonPressed(buttonId);
	}
}
