package mqx.perftool;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The shared instance
	private static Activator plugin;

	/**
	 * The static instance is set only after the base class has started, so the static accessors
	 * work only between start and stop.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// The static instance is cleared before the base class stops.
		plugin = null;
		super.stop(context);
	}

	/* Returns the symbolic name of this plug-in's bundle. */
	public static String getPluginId() {
		// The shared instance is null before start and after stop, so this and log then throw
		// NullPointerException.
		return plugin.getBundle().getSymbolicName();
	}

	/* Returns an image descriptor for the image file at the given plug-in relative path. */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(getPluginId(), path);
	}

	/* Writes the status to the workbench's Error Log. */
	public static void log(IStatus status) {
		plugin.getLog().log(status);
	}
}
