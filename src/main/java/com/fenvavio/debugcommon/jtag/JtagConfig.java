/*
 * A JTAG scan chain: the device count and one entry per device, made by an entry factory from the
 * lines of a scan output or of a saved configuration file. It compares chains, tells whether an
 * IR length is still to be given, marks the active entry and saves itself in the same text form
 * it parses.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.interfaces.IJtagEntry;
import com.fenvavio.debugcommon.interfaces.IJtagEntry.JtagPosition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JtagConfig
{
	private static final String NEWLINE = "\n";

	private static final Pattern DEVICES_PATTERN = Pattern.compile("(?i)\\s*([\\+\\-]{0,1}\\d+) Devices Found:\\s*");

	private int devices = 0;
	private ArrayList<IJtagEntry> entries = new ArrayList<IJtagEntry> ();

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 43;
	}

	public static void main(String[] args)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			BufferedReader input = new BufferedReader(new FileReader(args[0]));
			String line = null;
			while ((line = input.readLine()) != null)
			{
				sb.append(line);
				sb.append(NEWLINE);
			}
			input.close();
			JtagConfig config = new JtagConfig(sb.toString(), JtagEntryFactory.getDefault());
			System.out.println(config.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * A chain of these entries, one device each.
	 */
	public JtagConfig(ArrayList<IJtagEntry> entries)
	{
		this.entries = entries;
		this.devices = entries.size();
	}

	/**
	 * Reads the file; a missing file (or null) gives an empty chain.
	 */
	public JtagConfig(File configFile, IJtagEntryFactory factory)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			if (configFile != null && configFile.exists())
			{
				try (BufferedReader input = new BufferedReader(new FileReader(configFile)))
				{
					String line = null;
					while ((line = input.readLine()) != null)
					{
						sb.append(line);
						sb.append(NEWLINE);
					}
				}
			}

			parse(sb.toString(), factory);
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException(e);
		}
	}


	/**
	 * @param contents Scan output or file text; null gives an empty chain
	 */
	public JtagConfig(String contents, IJtagEntryFactory factory)
	{
		parse(contents, factory);
	}

	public int compareTo(JtagConfig other)
	{
		return compareTo(other, false);
	}

	private int compareTo(JtagConfig other, boolean ignoreIRLength)
	{
		int result = this.devices - other.devices;
		if (result == 0)
		{
			result = this.entries.size() - other.entries.size();
		}
		if (result == 0)
		{
			for (int i=0; i<entries.size(); ++i)
			{
				result = entries.get(i).compareTo(other.entries.get(i), ignoreIRLength);
				if (result != 0)
				{
					break;
	}
			}
		}

		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof JtagConfig)
		{
			return (compareTo((JtagConfig)other) == 0);
		}

		return false;
	}

	/**
	 * Compare two JtagConfigs, but don't consider the IR Length
	 * @param other The other object
	 * @return true if the config's are the same, not considering IR Length
	 */
	public boolean equalsIgnoreIRLength(JtagConfig other)
	{
		return (compareTo(other, true) == 0);
	}

	public IJtagEntry getActive()
	{
		for (IJtagEntry entry : entries)
		{
			if (entry.getActive())
			{
				return entry;
			}
		}

		return null;
	}

	public int getDevices()
	{
		return devices;
	}

	public ArrayList<IJtagEntry> getEntries()
	{
		return entries;
	}

	private void parse(String contents, IJtagEntryFactory factory)
	{
		if (contents != null)
		{
			String[] lines = contents.split(NEWLINE);
			for (int i=0; i<lines.length; ++i)
			{
				Matcher devicesMatcher = DEVICES_PATTERN.matcher(lines[i]);
				if (devicesMatcher.matches())
				{
					devices = Integer.parseInt(devicesMatcher.group(1));
				}
				else
				{
					IJtagEntry entry = factory.createJtagEntry(lines[i]);
					if (entry != null)
					{
						entries.add(entry);
					}
				}
			}

			if (entries.size() > 1)
			{
				entries.get(0).setPosition(JtagPosition.TDI);
				entries.get(entries.size()-1).setPosition(JtagPosition.TDO);
			}

		}
	}

	/**
	 * Determines if the user must manually enter the IR Length
	 * @return true if the ArrayList contains an item with a UNKNOWN IR Length
	 */
	public boolean requiresIRLength()
	{
		for (IJtagEntry entry : entries)
		{
			if (entry.requiresIRLength())
			{
				return true;
			}
		}

		return false;
	}

	public boolean save(File configFile)
	{
		boolean result = false;
		try
		{
			if (configFile != null)
			{
				try (BufferedWriter output = new BufferedWriter(new FileWriter(configFile)))
				{
					output.write(toString());
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException(e);
		}

		return result;
 	}

	public void setActive(IJtagEntry activeEntry)
	{
		for (IJtagEntry entry : entries)
		{
			entry.setActive(activeEntry.equals(entry));
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%d Devices Found:", devices));
		sb.append(NEWLINE);
		for (IJtagEntry entry : entries)
		{
			sb.append(entry);
			sb.append(NEWLINE);
		}

		return sb.toString();
	}
}
