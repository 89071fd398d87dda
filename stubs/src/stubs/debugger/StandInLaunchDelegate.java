/* Stand-in debugger (stubs/): starts a session with one stand-in target board. */
package stubs.debugger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

public class StandInLaunchDelegate implements ILaunchConfigurationDelegate
{
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
	{
		launch.addDebugTarget(new StandInTarget(launch));
	}
}
