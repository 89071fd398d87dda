/*
 * Stand-in debugger (stubs/): the MQX kernel-awareness servant of the stand-in board. The board's
 * performance data is the file that the MQX_BOARD_DATA environment variable names.
 */
package stubs.debugger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StringHolder;

import cwka.Attribute;
import cwka.AttributeListHolder;
import cwka.MqxOS;

public class StandInMqxOS extends LocalObject implements MqxOS
{
	/* the About command: the ordinal of gAboutCmdID in the plug-in's command list */
	private static final int ABOUT_CMD = 13;
	/* error code: failed to obtain MQX data from target */
	private static final int ERR_NO_TARGET_DATA = 2;
	/* error code: failed to create the temporary data file */
	private static final int ERR_TEMP_FILE = 1;
	private static final String VERSION = "Stand-in TAD 1.0";

	public boolean UpdatePerformanceDataFile(int cmd, StringHolder filePath, IntHolder errorCode)
	{
		String board = System.getenv("MQX_BOARD_DATA");
		if (board == null || !new File(board).isFile())
		{
			errorCode.value = ERR_NO_TARGET_DATA;
			return false;
		}
		try
		{
			File tmp = File.createTempFile("MCUX_Perf", ".dat");
			Files.copy(new File(board).toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			filePath.value = tmp.getAbsolutePath();
			return true;
		}
		catch (Exception e)
		{
			errorCode.value = ERR_TEMP_FILE;
			return false;
		}
	}

	public boolean GetDataList(int cmd, String params, AttributeListHolder attributes)
	{
		attributes.value = cmd == ABOUT_CMD ? new Attribute[] { new Attribute(VERSION) } : new Attribute[0];
		return true;
	}
}
