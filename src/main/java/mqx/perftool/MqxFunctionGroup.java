package mqx.perftool;

import java.util.ArrayList;

/* 
 * A class representing a group of related MQX functions; functions have similar
 * behavior and thus can be treated in a similar fashion in the graphical output.
 */

public class MqxFunctionGroup 
{
	public String name;
	public String icon;
	protected ArrayList<Long> fnNumbers;
	public boolean visible;
	
	/* Creates an empty function group. */
	public MqxFunctionGroup()
	{
		fnNumbers = new ArrayList<Long>();
		name = null;
		icon = null;
		// New groups start visible, so a group parsed from the tad file shows up until the filter
		// dialog turns it off.
		visible = true;
	}
	
	public MqxFunctionGroup(String name, String icon)
	{
		this();
		this.name = name;
		this.icon = icon;
		visible = true;
	}
	
	public void addFunctionToGroup(long fnNumber)
	{
		fnNumbers.add(fnNumber);
	}
	
	/* Returns true if the function belongs to this group. */
	public boolean belongsToGroup(long fnNumber)
	{
		return fnNumbers.contains(fnNumber);
	}
	
	/*
	 * Parses one line read from mqx.tad file, such as:
	 * TASK SWITCH= 0x2 0x3 0x4 0x146 0x7 0x11 0x120 0x1E  0x121 0x1 0x100 0x110 0x10A 0x111 0x10C 0x112 0x10D 0x113 0x10E 0x10F 0x12,task_switch.gif
	 * and builds MqxFunctionGroup object from that
	 */
	public static MqxFunctionGroup parseFromText(String textLine)
	{
		MqxFunctionGroup newGroup = new MqxFunctionGroup();
		int n = textLine.indexOf('=');
		// The name must be at least two characters before '='; a line starting with '=' or a
		// one-letter name is rejected with null.
		if (n > 1)
		{
			newGroup.name = textLine.substring(0, n);
		}
		else
			return null;
		
		String remainder = textLine.substring(n + 1, textLine.length());
		n = remainder.indexOf(',');
		// A line with no comma has no icon part and is rejected, even if it lists function
		// numbers.
		if (n < 0 || remainder.length() <= 1)
			return null;
		newGroup.icon = remainder.substring(n + 1, remainder.length());
		
		// When the comma comes right after '=', the group has an icon but no functions; it is
		// still returned and matches nothing.
		if (n > 0)
		{
			remainder = remainder.substring(0, n);
			// remainder should now contain just numbers of consituent functions, e.g.: " 0x2 0x3 0x4 0x146 0x7 0x11 "
			String [] numbers = remainder.split(" ");
			for (String s : numbers)
			{
				// Tokens without "0x" (such as empty strings from double spaces) are skipped; text
				// before "0x" is dropped, so "a0x2" still yields 2.
				n = s.indexOf("0x");
				if (n >= 0)
				{
					s = s.substring(n + 2);
					s = s.trim();
					Long functionNumber;
					try
					{
						// A bad hex digit only skips that one number; the rest of the group is
						// still built.
						functionNumber = Long.parseLong(s, 16);
						newGroup.addFunctionToGroup(functionNumber);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			return newGroup;
		}
		else
			return newGroup;
	}
}
