/*
 * Parses a binary performance data file into a task list and a list of logs, then formats them as
 * text lines for display. The file is read in a fixed order: a little-endian file version, task
 * records ended by an all-zero record, a kernel log, up to 31 numbered logs, and an optional
 * trailer holding an MQX version and an ELF size. Public getters call ensureLoaded, which runs
 * load once per file path. load resets all lists first and picks an MqxInfoProvider that supplies
 * function names for log entries.
 */
package mqx.perftool.model;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import mqx.perftool.MqxInfoProvider;
import mqx.perftool.datatypes.LOG_HEADER_STRUCT;
import mqx.perftool.datatypes.TAD_LOG_ENTRY_STRUCT;
import mqx.perftool.datatypes.TASK_INFO_STRUCT;

import org.eclipse.jface.dialogs.MessageDialog;

public class MqxPerformanceDataReader {

	/**
	 * Limit on task records. ReadTasks throws once a 256th non-terminating record is read, so a
	 * corrupt file cannot grow the list without bound.
	 */
	private static final int MAX_NUMBER_OF_TASKS = 255;
	
	/**
	 * Only checks that a path is set, not that the file parsed successfully.
	 */
	public boolean hasValidData() {
		return filePath.length() != 0;
	}
	
	/**
	 * Selects which text LoadItems produces. Undefined falls through the switch and yields an
	 * empty array.
	 */
	public static enum ItemTypes {
		Undefined,
		Overview, 
		TaskInfo, 
		KernelLog, 
		LwLogs, 
		Logs,
	}

	protected MqxPerformanceDataReader() {
		filePath = "";
		isLoaded = false;
	}
	
	protected MqxPerformanceDataReader(String file){
		filePath = file;
		isLoaded = false;
	}
	
	/**
	 * Each call builds a fresh reader with an empty path and replaces the static reader field, so
	 * state from the earlier instance is dropped. Getters return their defaults until setFilePath
	 * is called.
	 */
	public static MqxPerformanceDataReader getReader(){
		reader = new MqxPerformanceDataReader();
		return reader;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		
		//when the file path is modified, we need to reload MQX data
		//the next time it is needed
		isLoaded = false;
	}

	/**
	 * Gives each load fresh empty lists, so a reload never appends to data from the previous file.
	 */
	void reset() {
		isLoaded = false;
		verMajor = 0;
		verMinor = 0;
		tasks = new ArrayList<>();
		logs = new ArrayList<>();
	}
	
	/**
	 * Forces a reload even when data is already loaded. A failure shows no dialog and leaves
	 * isLoaded false, so the next getter retries through ensureLoaded.
	 */
	public boolean refresh () {
		try {
			load();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private void reportError(Exception e)
	{
		e.printStackTrace();
		MessageDialog.openError(null,"MQX Performance Data Reader",
				"Error while reading performance data file:\n" + e.getMessage());
	}
	
	protected void load () throws Exception  {
		reset();
		if (filePath.length() == 0) {
			throw new Exception("filePath must be set before calling load()!");
		}
		try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(
							new FileInputStream(filePath)))) {
			ReadVersion(in);
			// Files with a major version below 4 are rejected before any task data is read.
			if (verMajor < 4) {
				throw new Exception("The version of the input file is not supported. Possibly invalid format of input file");
			}
			ReadTasks(in);
			// The numbered logs are read only when the kernel log header parsed. Otherwise the
			// stream position after it is not trusted.
			if (ReadKernelLog(in))
			{
				//We should have valid log.
				ReadLogs(in);
			}
			
			// The trailer is optional. A read failure here, such as end of file, leaves the
			// version as 0.0 instead of failing the whole load.
			if (!readCw10_1Data(in)) {
				//old file or invalid
				mqxVersionMajor = 0;
				mqxVersionMinor = 0;
				mqxVersionX = 0;
			}
			in.close();
			// This must be set before getMqxVersion is called below. That method calls
			// ensureLoaded, which would otherwise start load again recursively.
			isLoaded = true;
			// First looks for data matching the file's exact MQX version. The second lookup, with
			// true, falls back to default data, and the dialogs explain which case applies.
			infoProvider = MqxInfoProvider.getMqxInfoProvider(getMqxVersion(),false);
			if (infoProvider == null) {
				//use default info provider
				infoProvider = MqxInfoProvider.getMqxInfoProvider(getMqxVersion(), true);
				if (infoProvider == null) {
					MessageDialog.openInformation(null,"MQX Performance Data Reader",
							"MQX data files were not found. \n" +
							"Expected at:\n" +
							MqxInfoProvider.getDataDirectory() +
							"\n\n" +
							"Possibly the MQX KA plug-in is not properly installed.\n" +
							"The performance data can be opened but most features will not be available.");
				}
				else {
					// A major version of 0 means the trailer was missing or unreadable.
					if (mqxVersionMajor > 0) {
						MessageDialog.openInformation(null,"MQX Performance Data Reader",
								"The performance data file you are opening depends on MQX version " +
								getMqxVersion() +
								", but this version of MQX was not found on this computer.\n" +
								"Default MQX data will be used but some features may display " +
								"incorrect or incomplete information.");
					}
					else {
						//old file or invalid
						MessageDialog.openInformation(null,"MQX Performance Data Reader",
								"The performance data file you are opening does not contain valid MQX version information. \n" +
								"It is possible that the file was created with previous version of MQX TAD or it may be corrupted.\n" +
								"Default MQX data will be used to interpret the file but some features may display incorrect or incomplete information.");
						
					}
				}
			}
		} catch (FileNotFoundException e) {
			// I/O errors are rethrown as plain Exceptions. ensureLoaded then shows the message in
			// an error dialog.
			e.printStackTrace();
			throw new Exception("FileNotFoundException exception: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("IOException: " + e.getMessage());
		}
		
	}
	
	protected boolean readCw10_1Data(DataInputStream in) {
		try {
			ReadMqxVersion(in);
			ReadElfFileSize(in);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public ArrayList<TASK_INFO_STRUCT> getTasks() {
		if (!ensureLoaded()) {
			return new ArrayList<TASK_INFO_STRUCT>();
		}
		return tasks;
	}
	
	/**
	 * Returns the position in tasks, which is the index used by getTaskNameFromIndex and
	 * getTaskStackInformation. Returns -1 when loading fails or no task matches.
	 */
	public int getTaskIndex(long taskId) {
		if (!ensureLoaded()) {
			return -1;
		}
		int idx = 0;
		for (TASK_INFO_STRUCT t : tasks) {
			if (t.task_id == taskId) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * An unknown id gives an empty string, while a load failure gives error text instead.
	 */
	public String getTaskName(int taskId) {
		if (!ensureLoaded()) {
			return "Error reading input file!";
		}
		for (TASK_INFO_STRUCT task : tasks) {
			if (task.task_id == taskId) {
				return task.name;
			}
		}
		return "";
	}

	public String getTaskNameFromIndex(int taskIndex) {
		if (!ensureLoaded()) {
			return "Error reading input file!";
		}
		if (taskIndex >= tasks.size()) {
			return "";
		}
		return tasks.get(taskIndex).name;
	}

	public LogStruct getLog(int logIndex) {
		if (!ensureLoaded()) {
			return null;
		}
		if (logIndex >= logs.size()) {
			return null;
		}
		return logs.get(logIndex);
	}
	
	/**
	 * Only the major and minor parts are shown, so major 4 and minor 2 give "4.2". mqxVersionX is
	 * not included.
	 */
	public String getMqxVersion() {
		if (!ensureLoaded()) {
			return "";
		}
		return String.format("%1$d.%2$d", mqxVersionMajor,
				mqxVersionMinor);
	}
	
	/**
	 * Maps item types to positions in logs. The kernel log is always at index 0, and the numbered
	 * logs follow in file order from index 1.
	 */
	public String[] LoadItems(ItemTypes type) {
		if (!ensureLoaded()) {
			return new String[] { "Failed to load file. Possibly invalid file format" };
		}
		
		switch (type) {
		case Overview:
			return getOverview();
		case TaskInfo:
			return getTaskInfo();
		case KernelLog:
			return getLogData(0);
		case LwLogs:
			return getLogData(1);
		case Logs:
			return getLogData(16);
		}
		return new String[0];
	}
	
	/**
	 * Get size and used space of a task stack.
	 */
	public boolean getTaskStackInformation(int taskIndex, TaskStackInformation information) {

		if (information == null) {
			return false;
		}
		
		if (!ensureLoaded()) {
			return false;
		}
		
		if (taskIndex >= tasks.size()) {
			return false;
		}
		
		TASK_INFO_STRUCT task = tasks.get(taskIndex);
		
		// The size is the distance between base and limit whichever way the stack grows. For
		// example, base 0x2000, limit 0x1000 and stack_used 0x1800 take the else branch, giving
		// size 0x1000 and used 0x800.
		information.size = (int)Math.abs(task.stack_limit - task.stack_base);
		if (task.stack_limit > task.stack_base) {
			information.used = (int)(task.stack_used - task.stack_base);
		} else {
			information.used = (int)(task.stack_base - task.stack_used);
			
		}
		
		return true;
	}
	
	// members:
	public static MqxPerformanceDataReader reader = null;
	protected String filePath;
	protected boolean isLoaded;
	protected short verMajor;
	protected short verMinor;

	protected int mqxVersionMajor;
	protected int mqxVersionMinor;
	protected int mqxVersionX;
	protected long elfFileSize;
	protected MqxInfoProvider infoProvider;
	
	protected ArrayList<TASK_INFO_STRUCT> tasks;
	protected ArrayList<LogStruct> logs;

	
	/**
	 * Holds one parsed log. valid records whether its header parsed, and entries holds the records
	 * read before the terminating record.
	 */
	public class LogStruct {
		public boolean valid = false;
		public int logNumber = -1;
		protected LOG_HEADER_STRUCT header = new LOG_HEADER_STRUCT();
		protected ArrayList<TAD_LOG_ENTRY_STRUCT> entries 
									= new ArrayList<TAD_LOG_ENTRY_STRUCT>();

		public ArrayList<TAD_LOG_ENTRY_STRUCT> getEntries() {
			return entries;
		}
		public LOG_HEADER_STRUCT getHeader() {
			return header;
		}
		public void setHeader(LOG_HEADER_STRUCT h) {
			header = h;
		}
		public void addLogEntry(TAD_LOG_ENTRY_STRUCT entry) {
			if (entries == null) {
				entries = new ArrayList<TAD_LOG_ENTRY_STRUCT>();
			}
			entries.add(entry);
		}
	}
			
	
	/**
	 * Loads lazily on first use. With no path set it returns false silently; a load error is
	 * reported in a dialog and also returns false.
	 */
	protected boolean ensureLoaded() {
		if (!isLoaded) {
			if (filePath.length() == 0) {
				return false;
			}
			try {
				load();
			} catch (Exception ex) {
				reportError(ex);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the overview from the file version, the MQX version string and the ELF size read from
	 * the trailer.
	 */
	private String[] getOverview() {
		ArrayList<String> ret = new ArrayList<>();
		ret.add(String.format("File version: %1$d.%2$d", verMajor, verMinor));
		
		ret.add("MQX Version: " + getMqxVersion());

		ret.add(String.format("Saved elf file size: %1$d", elfFileSize));

		return ret.toArray(new String[ret.size()]);
	}
	

	private String[] getTaskInfo() {
		ArrayList<String> ret = new ArrayList<>();
		for (TASK_INFO_STRUCT task_info : tasks) {
			ret.add(String.format("Task ID: 0x%1$X, name: %2$s", task_info.task_id, task_info.name));
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Produces one header line followed by one line per entry. A missing index, an invalid header
	 * or an empty entry list each produce a single message line instead. Function names are added
	 * only when an info provider was found during load.
	 */
	private String[] getLogData(int logIndex) {
		ArrayList<String> ret = new ArrayList<>();
		if (logIndex >= logs.size()) {
			ret.add(String.format("Log %1$d does not exist", logIndex));
		}
		else
		{
			LogStruct log = logs.get(logIndex);
			if (log != null) {
				if (log.valid) {
					if (log.entries.size() > 0) {
						LOG_HEADER_STRUCT log_info = log.header;
						ret.add(String.format("Log number: %1$d, Flags: 0x%2$X, Size (entries): %3$d",
								log_info.NUMBER,
								log_info.FLAGS,
								log_info.SIZE));
						for (TAD_LOG_ENTRY_STRUCT log_data : log.entries) {
							if (log_data != null) {
								ret.add(String.format(
										"Seq#: %1$d, Time: %2$d.%3$d.%4$d, Type: %5$d (%10$s), fn_num: 0x%6$X (%11$s) Params: (0x%7$X,0x%8$X,0x%9$X)",
										log_data.seq,
										log_data.sec,
										log_data.msec,
										log_data.usec,
										log_data.type,
										log_data.fn_num,
										log_data.parms[0],
										log_data.parms[1],
										log_data.parms[2],
										MqxInfoProvider.getKernelLogEventName(log_data.type),
										(infoProvider != null) ? infoProvider.getFunctionName(log_data.fn_num) : ""));
							}
						}
					}
					else {
						ret.add("Log does not exist.");
					}
				}
				else {
					ret.add("Log not valid");
				}
			}

		}
		return ret.toArray(new String[ret.size()]);
 	}
	
	/**
	 * Each log starts with a 4-byte little-endian number. A number of 0 in the first slot ends
	 * reading with no numbered logs. The entries are still consumed when the header fails to
	 * parse, so the stream stays aligned with the next log.
	 */
	private void ReadLogs(DataInputStream in) throws IOException {
		LOG_HEADER_STRUCT log_info = null;
		TAD_LOG_ENTRY_STRUCT log_entry = null;
		for (int i=0; i< 31 ; i++) {
			LogStruct tmplog = new LogStruct();
			int n = readLognumber(in);
			if ((n == 0) && (i == 0)) {
				//invalid file?
				break;
			}
			// Once this first check is passed, a later log numbered 0 is still read and stored.
			tmplog.logNumber = n; 
			
			log_info = LOG_HEADER_STRUCT.loadFromStream(in);
			if (log_info != null) {
				tmplog.setHeader(log_info);
				tmplog.valid = true;
			}
			else {
				//invalid log file
				tmplog.valid = false;
			}
			while(true) {
				log_entry = TAD_LOG_ENTRY_STRUCT.loadFromStream(in);
				// An entry with both seq and size equal to zero marks the end of this log.
				if ((log_entry == null) || 
						((log_entry.seq == 0) && (log_entry.size == 0))) {
					//no more log entries
					break;
				}
				tmplog.addLogEntry(log_entry);
			}
			logs.add(tmplog); 
		}
	}
	
	/**
	 * Assembles a little-endian int. For example, bytes 05 00 00 00 give 5.
	 */
	private int readLognumber(DataInputStream in) throws IOException {
		byte[] buff = new byte[4];
		in.read(buff, 0, 4);
		
		return ((buff[3] & 0xFF) << 24) |
				   ((buff[2] & 0xFF) << 16) |
				   ((buff[1] & 0xFF) << 8 ) |
				   (buff[0] & 0xFF);
	}

	/**
	 * The kernel log has no number prefix in the file and is stored with logNumber 0 at index 0.
	 * Unlike ReadLogs, entries are read only when its header is valid.
	 */
	private boolean ReadKernelLog(DataInputStream in) throws IOException {
		LOG_HEADER_STRUCT log_info = null;
		TAD_LOG_ENTRY_STRUCT log_entry = null;
		LogStruct tmplog = new LogStruct();
		tmplog.logNumber = 0;

		log_info = LOG_HEADER_STRUCT.loadFromStream(in);
		if (log_info != null) {
			tmplog.setHeader(log_info);
			tmplog.valid = true;
		}
		else {
			//invalid log file
			tmplog.valid = false;
		}
		while (tmplog.valid) {
			log_entry = TAD_LOG_ENTRY_STRUCT.loadFromStream(in);
			if ((log_entry == null) || 
					((log_entry.seq == 0) && (log_entry.size == 0))) {
				//no more log entries
				break;
			}
			tmplog.addLogEntry(log_entry);
		}

		logs.add(tmplog); 

		return tmplog.valid;
	}
	
	private void ReadTasks(DataInputStream in) throws Exception {
		int tasknum = 0;
		while (true) {
			tasknum++;
			TASK_INFO_STRUCT task_info = TASK_INFO_STRUCT.loadFromStream(in);
			// A record with both task_id and td equal to zero ends the task list and is not
			// stored.
			if ((task_info == null)
					|| ((task_info.task_id == 0) && (task_info.td == 0))) {
				// wrong file format or all tasks are read
				break;
			}
			// This caps the list at 255 tasks; the end record may still follow the 255th.
			if (tasknum > MAX_NUMBER_OF_TASKS ) {
				throw new Exception("Maximum number of tasks exceeeded. Possibly invalid input file");
			}
			tasks.add(task_info);
		}
	}
		
	/**
	 * Each version part is a 16-bit little-endian value. For example, bytes 04 00 give 4.
	 */
	private void ReadVersion(DataInputStream in) throws IOException {
		byte low, high;
		low = in.readByte();
		high = in.readByte();
		// low is masked to drop its sign extension. The cast to short discards any high bits
		// carried in by a negative high byte.
		verMajor = (short)(((high << 8) | (low & 0xff)));
		low = in.readByte();
		high = in.readByte();
		verMinor = (short)(((high << 8) | (low & 0xff)));
	}

	/**
	 * The trailer layout is a 16-bit little-endian X value, then one byte for minor and one byte
	 * for major. Because high is 0, minor and major are limited to 0 to 255.
	 */
	private void ReadMqxVersion(DataInputStream in) throws IOException {
		byte low, high;
		low = in.readByte();
		high = in.readByte();
		mqxVersionX = (short)(((high << 8) | (low & 0xff)));
		low = in.readByte();
		high = 0;
		mqxVersionMinor = (high << 8) | (low & 0xff);
		low = in.readByte();
		high = 0;
		mqxVersionMajor = (high << 8) | (low & 0xff);
	}
	
	/**
	 * Reads the 4-byte little-endian ELF size that follows the MQX version in the trailer.
	 */
	private void ReadElfFileSize(DataInputStream in) throws IOException {
		byte[] buff=new byte[4];

		buff[0] = in.readByte();
		buff[1] = in.readByte();
		buff[2] = in.readByte();
		buff[3] = in.readByte();
		
		// The shifts run in int arithmetic, so a top byte of 0x80 or above yields a negative int
		// that sign-extends into the long. The final mask clears those upper bits. For
		// example, FF FF FF FF becomes 4294967295 rather than -1.
		elfFileSize = (((buff[3] & 0xFF) << 24) |
		         ((buff[2] & 0xFF) << 16) |
		         ((buff[1] & 0xFF) << 8)  |
		         (buff[0] & 0xFF)) & 0xFFFFFFFFL;
	}
	
	/**
	 * Output holder filled by getTaskStackInformation. Its fields stay unchanged when that method
	 * returns false.
	 */
	public static class TaskStackInformation {
		public int size = 0;
		public int used = 0;
	}
}
