package mqx.perftool;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class MqxInfoProvider
{
	/*
	 * Path, such as C:\Program Files\Freescale\CW MCU v10.2\MCU\bin\plugins\Debugger\rtos\mqx,
	 * which this tool will use as a default when the registry entries for MQX installs cannot be found. 
	 */
	protected static String DEFAULT_MQX_PATH = "C:\\Program Files\\Freescale\\CW MCU v10.1\\MCU\\bin\\plugins\\Debugger\\rtos\\mqx";  
	protected static boolean defaultPathInitialized = false;
	
	/* directory with the function group images, such as C:\Program Files\Freescale\CW MCU v10.2\MCU\bin\plugins\Debugger\rtos\mqx\tools\tad\perftoolimages\ */
	protected static String imagesDirectory = null;
		
	public static String getDataDirectory()
	{
		if (imagesDirectory == null || imagesDirectory.length() == 0)
			return "(null)";
		return imagesDirectory;
	}
	
	/* The version of MQX loaded when no version is requested */
	protected static final String DEFAULT_MQX_VERSION = "3.8";
	
	/* the MQX version which has currently been loaded */
	protected static String currentlyLoadedMqxVersion; 
	
	/* Names of all functions and task names. The hashtable indexes are the function numbers. */
	protected Hashtable<Long, String> names = new Hashtable<Long, String>();
	
	/* Groups of similar functions. */
	protected List<MqxFunctionGroup> functionGroups = new ArrayList<MqxFunctionGroup>();
	
	/* Class instance - we use just one instance of this class. */  
	protected static MqxInfoProvider infoProvider = null;

	/*
	 * Protected constructor - code outside of this class must get this instance
	 * by calling getMqxInfoProvider().
	 */
	protected MqxInfoProvider()
	{
		if (!defaultPathInitialized)
			initDefaultMQXPath();
	}
	
	/* 
	 * Calculates the default MQX path from the location where this plugin is installed.
	 */
	protected static void initDefaultMQXPath()
	{
		// Finds this plugin's own icon file to learn where the product is installed on disk.
		Bundle bundle = Platform.getBundle("com.freescale.mqx.perftool");
		Path path = new Path("icons/mqx.gif");
		URL fileURL = FileLocator.find(bundle, path, null);
		
		URL localUrl;
		String absPath;
		try {
			localUrl = FileLocator.toFileURL(fileURL);
			absPath = localUrl.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Keeps the part of the path before "/eclipse/" and appends the MQX plugin folder; if
		// "/eclipse/" is absent or at index 0, the hard-coded default stays in use and the flag
		// stays false, so the lookup is tried again next time.
		int n = absPath.indexOf("/eclipse/");
		if (n > 0)
		{
			absPath = absPath.substring(0, n) + "/MCU/bin/plugins/Debugger/rtos/mqx";
		}
		else
			return;
		DEFAULT_MQX_PATH = absPath;
		defaultPathInitialized = true;
	}
	
	/*
	 * Code outside of this class must get the only instance of this class
	 * via this method, which tries to locate MQX installation path using registry and
	 * then creates and returned MqxInfoProvider instance.
	 */
	public static MqxInfoProvider getMqxInfoProvider(String desiredMqxVersion, boolean defaultOnError)
	{
		String mqxVersion;
		
		if (desiredMqxVersion == null || desiredMqxVersion.length() == 0)
			mqxVersion = DEFAULT_MQX_VERSION;
		else
			mqxVersion = desiredMqxVersion;
				
		// check if data for that version is already loaded.
		if (infoProvider == null || !mqxVersion.equals(currentlyLoadedMqxVersion))
		{
			// make sure default path is initialized (from the plugin location)
			if (!defaultPathInitialized)
				initDefaultMQXPath();
			
			// get installation path for the MQX_version, such as C:\MQX\3_8\
			String path = GetMqxInstallPath(mqxVersion);			
			
			if (path == null)
			{
				if (defaultOnError)
					path = DEFAULT_MQX_PATH;
				else
					return null;
			}
			
			// make sure mqx.tad file exists; if not, use default path
			File f = new File(path + "/tools/tad/mqx.tad");
			// A missing mqx.tad under the registry path falls back to the default path even when
			// defaultOnError is false.
			if (!f.exists())
				path = DEFAULT_MQX_PATH;
			
			// for example: C:\MQX\3_8\tools\tad\perftoolimages\
			imagesDirectory = path + "/tools/tad/perftoolimages/";
			infoProvider = new MqxInfoProvider();
						
			// read data from the mqx.tad file in the same folder
			boolean loadOk;
			// Groups are loaded first; the built-in groups are placed at indexes 0 to 2 before
			// this, which the getContextSwitch/Interrupt/RTCS getters depend on.
			loadOk = infoProvider.loadFunctionGroups(path + "/tools/tad/mqx.tad");
			if (!loadOk)
			{
				// On either failure the shared instance is discarded, so the next call rebuilds it
				// from scratch.
				infoProvider = null;
				return null;
			}
			loadOk = infoProvider.loadNames(path + "/tools/tad/mqx.tad");
			if (!loadOk)
			{
				infoProvider = null;
				return null;
			}
			
			// Recorded only after both loads succeed, so a failed load is retried on the next
			// call.
			currentlyLoadedMqxVersion = mqxVersion;
			return infoProvider;
		}
		else
			return infoProvider;			// there were no changes; return currently loaded instance
	}
	
	/* Loads function names and task names from the given mqx.tad file.
	 * Returns true if data loaded ok, false if problem occurred.
	 */
	protected boolean loadNames(String tadFilePath)
	{
		boolean readingNames = false;
		
		try {			
			BufferedReader input =  new BufferedReader(new FileReader(tadFilePath));
		    try {
		      String line = null; //not declared within while loop
		      /*
		       * readLine is a bit quirky : it returns the content of a line
		       * MINUS the newline. it returns null only for the END of the stream.
		       */
		      while (( line = input.readLine()) != null)
		      {
				// A later "[strings:" section header ends the name section; the check comes before
				// parsing so the header line itself is never read as a name.
				if (readingNames && line.contains("[strings:"))
					readingNames = false;
				if (readingNames && line.length() > 0)
				{
					// each line we want to read should look like this: 0x0000014c=TRAP5X
					long num = -1;
					int n = line.indexOf('=');
					if (n > 1)
					{
						String name = line.substring(0, n);
						int i = name.indexOf("0x");
						if (i >= 0)
						{
							name = name.substring(i + 2);
							name = name.trim();
							try
							{
								num = Long.parseLong(name, 16);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						
							if (num > -1)
							{
								// The name is everything after the first '='; a duplicate number
								// overwrites the earlier name.
								name = line.substring(n + 1, line.length());
								names.put(num, name);
							}
						}
					}
				}
				// Checked last so the header line itself is not parsed; reading starts on the
				// following line.
				if (line.contains("[strings:KLOG_FN]"))
					readingNames = true;
		      }
		    }
		    finally {
		      input.close();
		    }
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/* Returns the string name for the function or task with the given function number,
	 * or an empty string if the name is not found. */
	protected String lookupName(long fnNumber)
	{
		String s = names.get(fnNumber);
		if (s != null)
			return s;
		else
			return "";
	}
	
	// Gatekeeper method when we need to get the name of function by its function number
	public String getFunctionName(long functionNumber)
	{
		return lookupName(functionNumber);
	}
	
	public enum KernelLogEventTypes 
	{ 
		NONE,					/* none of the known log event types matched */
		
		KLOG_FUNCTION_ENTRY,    // Function entry logged, entry through trap func
		KLOG_FUNCTION_EXIT,     // Function exit logged ///
		KLOG_INTERRUPT,         // Interrupt logged.
		KLOG_INTERRUPT_END,     // ISR returns
		KLOG_CONTEXT_SWITCH,    // Context switch. 
		KLOG_FUNCTION_ADDRESS,  // Address of the next executed instruction
		KLOG_RTCS_PCB,          /// RTCS needs this type to store PCB address
		KLOG_RTCS_TIMER,        /// RTCS needs this type to store timer parameter
		KLOG_RTCS_ERROR         /// RTCS needs this type to store error code
		
	}
	
	/* Returns one of the possible enum values for the event type value stored in TAD log entries */
	public static KernelLogEventTypes getKernelLogEventType(long eventTypeNumber)
	{
		// Numbers outside int range are truncated by the cast and may match a case by their low 32
		// bits; anything not 1 to 9 gives NONE.
		switch((int)eventTypeNumber)
		{
			case 1:
				return KernelLogEventTypes.KLOG_FUNCTION_ENTRY;
			case 2:
				return KernelLogEventTypes.KLOG_FUNCTION_EXIT;
			case 3:
				return KernelLogEventTypes.KLOG_INTERRUPT;
			case 4:
				return KernelLogEventTypes.KLOG_INTERRUPT_END;
			case 5:
				return KernelLogEventTypes.KLOG_CONTEXT_SWITCH;
			case 6:
				return KernelLogEventTypes.KLOG_FUNCTION_ADDRESS;
			case 7:
				return KernelLogEventTypes.KLOG_RTCS_PCB;
			case 8:
				return KernelLogEventTypes.KLOG_RTCS_TIMER;
			case 9:
				return KernelLogEventTypes.KLOG_RTCS_ERROR;
			default:
				return KernelLogEventTypes.NONE;
		}
	}
	
	/* Returns an internal-purpose name for the event type such as "function entry" */
	public static String getKernelLogEventName(long eventTypeNumber)
	{
		KernelLogEventTypes eventType = getKernelLogEventType(eventTypeNumber);
		switch (eventType)
		{
			case NONE: 
				return "Unknown";
			case KLOG_FUNCTION_ENTRY:
				return "Function entry";
			case KLOG_FUNCTION_EXIT:
				return "Function exit";
			case KLOG_INTERRUPT:
				return "Interrupt generated";
			case KLOG_INTERRUPT_END:
				return "ISR returns";
			case KLOG_CONTEXT_SWITCH:
				return "Context switch";
			case KLOG_FUNCTION_ADDRESS:
				return "Function address";
			case KLOG_RTCS_PCB:
				return "RTCS PCB";
			case KLOG_RTCS_TIMER:
				return "RTCS timer";
			case KLOG_RTCS_ERROR:
				return "RTCS error";
		}
		return "unknown";
	}

	/* Loads function groups - sets of related functions - from the mqx.tad file; also
	 * adds several built-in groups, such as "RTCS"
	 * Returns true if data loaded ok, false if problem occurred.
	 */
	protected boolean loadFunctionGroups(String tadFilePath)
	{
		boolean readingFnGroups = false;
		// Clearing first means a reload replaces the groups rather than appending to them.
		functionGroups.clear();

		addBuiltInFunctionGroups();
		
		try {			
			BufferedReader input =  new BufferedReader(new FileReader(tadFilePath));
		    try {
		      String line = null; //not declared within while loop
		      /*
		       * readLine is a bit quirky : it returns the content of a line
		       * MINUS the newline. it returns null only for the END of the stream.
		       */
		      while (( line = input.readLine()) != null)
		      {
				if (readingFnGroups && line.contains("[strings:"))
				{
					readingFnGroups = false;
					// Stops at the next section header, so only the first FN_GROUPS section is
					// read.
					return true;
				}
				
				if (readingFnGroups && line.length() > 0 && line.contains("="))
				{
					MqxFunctionGroup group = MqxFunctionGroup.parseFromText(line);
					if (group != null)
						functionGroups.add(group);
				}
				
				// The flag is set after the parse check, so the section header line is never
				// parsed as a group.
				if (!readingFnGroups && line.contains("[perftool:FN_GROUPS]"))
					readingFnGroups = true;
		      }
		    }
		    finally {
		      input.close();
		    }
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/* Adds several built-in function groups to the list of groups loaded from mqx.tad file. */
	protected void addBuiltInFunctionGroups()
	{
		MqxFunctionGroup taskSwitch = new MqxFunctionGroup("Task switch", "task_switch.gif");		
		MqxFunctionGroup interrupt = new MqxFunctionGroup("Interrupt", "interrupt.gif");
		MqxFunctionGroup rtcs = new MqxFunctionGroup("RTCS", "rtcs.gif");
		
		MqxFunctionGroup taskReady = new MqxFunctionGroup("Task ready", "task_ready.gif");
		// 257, 258 and 259 are 0x101, 0x102 and 0x103.
		taskReady.addFunctionToGroup(257L); 
		
		MqxFunctionGroup taskBlock = new MqxFunctionGroup("Task blocked", "task_block.gif");
		taskBlock.addFunctionToGroup(258L); 
		
		MqxFunctionGroup taskScheduler = new MqxFunctionGroup("Scheduler ran", "task_scheduler.gif");
		taskScheduler.addFunctionToGroup(259L); 
		
						
		// This order fixes indexes 0, 1 and 2 for Task switch, Interrupt and RTCS, which the
		// getters below use by position.
		functionGroups.add(taskSwitch);
		functionGroups.add(interrupt);
		functionGroups.add(rtcs);
		functionGroups.add(taskReady);
		functionGroups.add(taskBlock);
		functionGroups.add(taskScheduler);
	}
	
	/* Returns the group to which the function belongs. */
	public MqxFunctionGroup getFunctionGroup(long functionNumber)
	{
		Iterator<MqxFunctionGroup> it = functionGroups.iterator();		
		while (it.hasNext())
		{
			MqxFunctionGroup fnGroup = it.next();
			// The first match in list order wins, so built-in groups take priority over file
			// groups listing the same number.
			if (fnGroup.belongsToGroup(functionNumber))
				return fnGroup;
		}
		return null;
	}
	
	// Gatekeeper method when we need to get the list of all function groups
	public List<MqxFunctionGroup> getFunctionGroupsList()
	{
		return functionGroups;
	}
	
	/* Returns group of functions called "Task switch"; these functions cause task
	 * switch, and they are displayed as context switches in the graphical view. */
	public MqxFunctionGroup getContextSwitchFunctionGroup()
	{
		if (functionGroups.size() < 1)
			return null;
		else
			return functionGroups.get(0);
	}
	
	/* Returns group of functions called "Interrupt"; these functions trigger an interrupt service
	 * routine (ISR). */
	public MqxFunctionGroup getInterruptFunctionGroup()
	{
		if (functionGroups.size() < 2)
			return null;
		else
			return functionGroups.get(1);
	}
	
	/* Returns group of functions called "RTCS". */
	public MqxFunctionGroup getRTCSFunctionGroup()
	{
		if (functionGroups.size() < 3)
			return null;
		else
			return functionGroups.get(2);
	}
	
	/* Loads the group's icon from the imagesDirectory-relative path */
	public Image getFunctionGroupImage(MqxFunctionGroup fgroup)
	{
		// The icon name is appended straight onto imagesDirectory, which already ends in '/'; if
		// imagesDirectory is still null, the path starts with "null".
		return Toolkit.getDefaultToolkit().getImage(imagesDirectory + fgroup.icon);
	}
		
	public static String GetMqxInstallPath(String mqxVersion)
	{
		return RegistryReader.getMqxInstallPath(mqxVersion);
	}
	
	public static String getNoDataMessage()
	{
		return "There are currently no data available. You need to be debugging an MQX application with kernel logging enabled or open a previously-created performance data file.\n" +
				" \n" +
				"Further information:\n" + 
				"This view is used for viewing MQX performance data. To be able to view such data you need to enable kernel logging in your application and then either: \n" +
				"Start debugging the application; open this view and select Online mode in the view's menu.\n" +
				"OR \n" +
				"Start debugging the application; in the MQX menu (TAD menu) select Save performance data... to save performance data into a file; then open this view, select Offline mode and browse to the file you saved.\n" + 
				" \n" +
				"To enable kernel logging please set the MQX_KERNEL_LOGGING macro to non-zero in user_config.h and recompile MQX PSP library";
	}
}
