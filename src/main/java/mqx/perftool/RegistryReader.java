package mqx.perftool;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/*
 * Reads the install paths of MQX versions from the Windows registry through the "reg" command.
 */
public class RegistryReader
{
	/* Registry key holding one key per MQX version; its PATH value is that version's install folder */
	protected static final String MQX_VERSIONS_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\MQX\\";
	protected static final String PATH_VALUE = "PATH";
	protected static final String VALUE_TYPE = "REG_SZ";

	/*
	 * Returns the install folder of the given MQX version, such as C:\MQX\3_8\, or null if it
	 * cannot be read.
	 */
	public static String getMqxInstallPath(String mqxVersion)
	{
		try {
			// Error output is merged into standard output, so the single read loop drains both
			// streams and reg cannot stall on a full error pipe.
			Process p = new ProcessBuilder("reg", "query", MQX_VERSIONS_KEY + mqxVersion, "/v", PATH_VALUE)
					.redirectErrorStream(true).start();
			String path = null;
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				// the value line looks like: "    PATH    REG_SZ    C:\MQX\3_8"
				String line;
				while ((line = input.readLine()) != null)
				{
					int n = line.indexOf(VALUE_TYPE);
					// Only a line that begins with PATH and contains REG_SZ counts, and the last
					// such line wins; "    PATH    REG_SZ    C:\MQX\3_8" gives C:\MQX\3_8.
					if (n >= 0 && line.trim().startsWith(PATH_VALUE))
						path = line.substring(n + VALUE_TYPE.length()).trim();
				}
			}
			finally {
				input.close();
			}
			// A nonzero exit code, no matching line or an empty value gives null, as any exception
			// does.
			if (p.waitFor() != 0 || path == null || path.length() == 0)
				return null;
			return path;
		}
		catch (Exception e) {
			return null;
		}
	}
}
