/*
 * Drives the function filter dialog with no user: it opens non-blocking on a new shell, its All
 * and None buttons are pressed by firing selection events, and it is closed through OK or Cancel.
 * The checks expect OK to copy the check boxes into the groups' visible flags and Cancel to leave
 * the groups as they were.
 */
package mqx.perftool;

import static org.junit.Assert.*;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FunctionFilterDlgTest
{
	private FunctionFilterDlg open(MqxInfoProvider provider)
	{
		FunctionFilterDlg dlg = new FunctionFilterDlg(new Shell(Display.getDefault()));
		dlg.infoProvider = provider;
		// Without this, open would run its own event loop and wait for a user to close the dialog.
		dlg.setBlockOnOpen(false);
		dlg.open();
		return dlg;
	}

	private void press(FunctionFilterDlg dlg, String text)
	{
		// Searches only the children of the shell's first composite; a button placed deeper is not
		// found, and the asserts after the press then fail.
		for (Control c : ((org.eclipse.swt.widgets.Composite) dlg.getShell().getChildren()[0]).getChildren())
			if (c instanceof Button && text.equals(((Button) c).getText()))
				c.notifyListeners(SWT.Selection, null);
	}

	@Test
	public void noneThenOkHidesGroupsAndAllThenCancelKeepsThem() throws Exception
	{
		MqxTestData.install();
		MqxInfoProvider provider = MqxInfoProvider.getMqxInfoProvider(MqxTestData.VERSION, false);

		FunctionFilterDlg dlg = open(provider);
		assertEquals(provider.getFunctionGroupsList().size(), dlg.checkBoxes.length);
		press(dlg, "None");
		dlg.buttonPressed(IDialogConstants.OK_ID);
		for (MqxFunctionGroup g : provider.getFunctionGroupsList())
			assertFalse(g.visible);

		dlg = open(provider);
		press(dlg, "All");
		assertTrue(dlg.checkBoxes[0].getSelection());
		// All was pressed but then cancelled, so the groups keep the hidden state that the earlier
		// OK gave them.
		dlg.buttonPressed(IDialogConstants.CANCEL_ID);
		for (MqxFunctionGroup g : provider.getFunctionGroupsList())
			assertFalse(g.visible);
	}
}
