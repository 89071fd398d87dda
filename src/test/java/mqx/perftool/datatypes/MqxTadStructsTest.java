/*
 * Feeds bytes from MqxTestData.DataFile to the struct readers and checks each field read back,
 * plus that a reader stops exactly at its struct's end. The trailing 0x7E byte, or end of stream,
 * shows how many bytes a reader took.
 */
package mqx.perftool.datatypes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import mqx.perftool.MqxTestData.DataFile;

import org.junit.Test;

public class MqxTadStructsTest
{
	private static DataInputStream stream(DataFile data)
	{
		return new DataInputStream(new ByteArrayInputStream(data.bytes()));
	}

	@Test
	public void readsTaskInfoLittleEndian() throws Exception
	{
		// 0x80000001 has its top bit set, so the id must be read unsigned into a long; the name is
		// written as 4 bytes plus 22 zeros, filling 26.
		DataInputStream in = stream(new DataFile().task(0x80000001L, 0x2000, 0x1000, 0x1C00, "main").i8(0x7E));
		TASK_INFO_STRUCT t = TASK_INFO_STRUCT.loadFromStream(in);
		assertEquals(0x80000001L, t.task_id);
		assertEquals(0x2000, t.stack_base);
		assertEquals(0x1000, t.stack_limit);
		assertEquals(0x1C00, t.stack_used);
		assertEquals(9, t.priority);
		assertEquals("main", t.name);
		assertEquals(0x7E, in.read());
	}

	@Test
	public void zeroFlagsEndsLogHeaderAfterFourBytes() throws Exception
	{
		DataInputStream in = stream(new DataFile().i32(0).i8(0x7E));
		// With FLAGS zero the header reader stops after those four bytes and returns null, leaving
		// the next byte unread.
		assertNull(LOG_HEADER_STRUCT.loadFromStream(in));
		assertEquals(0x7E, in.read());

		LOG_HEADER_STRUCT h = LOG_HEADER_STRUCT.loadFromStream(stream(new DataFile().logHeader(0xFFFFFFFFL, 7)));
		assertEquals(1, h.FLAGS);
		assertEquals(0xFFFFFFFFL, h.NUMBER);
		assertEquals(7, h.SIZE);
		assertEquals(100, h.MAX);
	}

	@Test
	public void readsLogEntryWithSignedMilliseconds() throws Exception
	{
		DataInputStream in = stream(new DataFile().entry(0x90000000L, 0x8001, 5, 0x14, 0x10002));
		TAD_LOG_ENTRY_STRUCT e = TAD_LOG_ENTRY_STRUCT.loadFromStream(in);
		assertEquals(0x90000000L, e.seq);
		assertEquals(36, e.size);
		// 0x8001 read as a signed 16-bit value is -32767, so msec keeps the sign instead of giving
		// 32769.
		assertEquals((short) 0x8001, e.msec);
		assertEquals(5, e.type);
		assertEquals(0x14, e.fn_num);
		// The entry writer puts the task id in the middle of its three parameters, which is
		// parms[1].
		assertEquals(0x10002, e.parms[1]);
		// An entry is 36 bytes (eight 4-byte fields and two 2-byte ones), all that was written, so
		// the stream is then empty.
		assertEquals(-1, in.read());
	}
}
