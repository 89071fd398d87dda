package mqx.perftool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/*
 * Test data: an MQX install with its mqx.tad, registered for VERSION in the registry stand-in's
 * file and set as the default install, and performance data files written byte by byte.
 */
public class MqxTestData
{
	public static final String VERSION = "4.2";
	public static final String TAD = "[perftool:FN_GROUPS]\n"
			+ "Semaphores= 0x14 0x15,semaphore.gif\n"
			+ "Posting= 0x14,post.gif\n"
			+ "[strings:KLOG_FN]\n"
			+ "0x00000014=_lwsem_post\n"
			+ "0x15=_lwsem_wait\n"
			+ "[strings:END]\n";
	private static File install;

	/* Lays out the install once, registers it and makes it the default install; the next
	 * getMqxInfoProvider call loads it afresh. */
	public static File install() throws IOException
	{
		// The install is laid out once per JVM and never deleted; later calls only reset the
		// provider's statics.
		if (install == null)
		{
			install = Files.createTempDirectory("mqx").toFile();
			// The provider reads mqx.tad under tools/tad of the install folder.
			File tad = new File(install, "tools/tad/mqx.tad");
			tad.getParentFile().mkdirs();
			Files.write(tad.toPath(), TAD.getBytes(StandardCharsets.UTF_8));
			// One tab-separated line gives key, value name and path. Files.write replaces the
			// whole file. Paths.get throws NullPointerException if MQX_REGISTRY_FILE is unset.
			String entry = RegistryReader.MQX_VERSIONS_KEY + VERSION + "\tPATH\t" + install + "\n";
			Files.write(Paths.get(System.getenv("MQX_REGISTRY_FILE")), entry.getBytes(StandardCharsets.UTF_8));
		}
		MqxInfoProvider.defaultPathInitialized = true;
		MqxInfoProvider.infoProvider = null;
		MqxInfoProvider.DEFAULT_MQX_PATH = install.getPath();
		return install;
	}

	/* Leaves no default install to fall back on */
	public static void noDefaultInstall()
	{
		MqxInfoProvider.DEFAULT_MQX_PATH = "/nonexistent";
	}

	/* Closes the next dialog of that title once its event loop runs, as a user's OK would */
	public static void answerDialog(final String title)
	{
		final Display display = Display.getDefault();
		// This runs once, at the next event loop pass; if no shell of that title is open then, a
		// later dialog is not closed.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells())
				if (title.equals(shell.getText()))
					shell.close();
		});
	}

	/* A data file: two tasks (main's stack grows down, worker's up) and a kernel log of
	 * switches main (10 ms), worker (40 ms), main (50 ms), with a function entry and an interrupt. */
	public static File standardFile(int fileVersion) throws IOException
	{
		// Stack sizes: main is 0x2000 - 0x1000 = 4096 with 0x2000 - 0x1C00 = 1024 used; worker is
		// 0x1400 - 0x1000 = 1024 with 512 used. Log entry types are 5 (switch), 1 (function entry,
		// 0x14) and 3 (interrupt, at 45 ms). The bytes 2 then 4 read as MQX 4.2. 0x80000000 checks
		// the unsigned elf size.
		return new DataFile().i16(fileVersion).i16(0)
				.task(0x10001, 0x2000, 0x1000, 0x1C00, "main").task(0x10002, 0x1000, 0x1400, 0x1200, "worker")
				.zeros(48).logHeader(0, 5)
				.entry(1, 10, 5, 0, 0x10001).entry(2, 12, 1, 0x14, 0x10001).entry(3, 40, 5, 0, 0x10002)
				.entry(4, 45, 3, 0, 0x10002).entry(5, 50, 5, 0, 0x10001).zeros(36)
				.i32(0).i16(0).i8(2).i8(4).i32(0x80000000L).write();
	}

	/* Little-endian writer of the performance data file's fields */
	public static class DataFile
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public DataFile i8(int v)
		{
			// Only the low 8 bits of v are written.
			out.write(v);
			return this;
		}

		public DataFile i16(int v)
		{
			// The low byte comes first, so 0x1234 is written as 34 12.
			return i8(v & 0xFF).i8((v >> 8) & 0xFF);
		}

		public DataFile i32(long v)
		{
			// The low half comes first; v is a long so values up to 0xFFFFFFFF fit.
			return i16((int) (v & 0xFFFF)).i16((int) ((v >> 16) & 0xFFFF));
		}

		public DataFile zeros(int n)
		{
			out.write(new byte[n], 0, n);
			return this;
		}

		public DataFile task(long id, long stackBase, long stackLimit, long stackUsed, String name)
		{
			// The record is 48 bytes: five 32-bit fields (the id twice), priority 9, and a 26-byte
			// name. A name longer than 26 ASCII bytes makes zeros() throw.
			i32(id).i32(id).i32(stackBase).i32(stackLimit).i32(stackUsed).i16(9);
			byte[] b = name.getBytes(StandardCharsets.US_ASCII);
			out.write(b, 0, b.length);
			return zeros(26 - b.length);
		}

		public DataFile logHeader(long number, long size)
		{
			// A header is 40 bytes. Flags must be nonzero, because a zero flags word ends the
			// header after four bytes.
			return i32(1).i32(number).zeros(24).i32(size).i32(100);
		}

		public DataFile entry(long seq, int msec, long type, long fnNum, long task)
		{
			// Each entry is 36 bytes, the same as its size field; the task id lands in parms[1].
			return i32(seq).i32(36).i32(0).i16(msec).i16(0).i32(type).i32(fnNum).i32(0).i32(task).i32(0);
		}

		public byte[] bytes()
		{
			return out.toByteArray();
		}

		public File write() throws IOException
		{
			File f = File.createTempFile("perf", ".dat");
			// The file is removed when the JVM exits.
			f.deleteOnExit();
			Files.write(f.toPath(), bytes());
			return f;
		}
	}
}
