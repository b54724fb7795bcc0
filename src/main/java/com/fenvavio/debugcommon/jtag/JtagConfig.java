package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JtagConfig
{
	/**
	 * Determines the JTAG location of this device.  The first and last
	 * parsed entries are set to TDI/TDO.
	 */
	public enum JtagPosition {TDI, NORMAL, TDO, UNKNOWN}
	private static final String NEWLINE = "\n";
	private static final String JTAG_PROPERTIES = "jtagProperties.txt";

	private static final Pattern DEVICES_PATTERN = Pattern.compile("(?i)\\s*([\\+\\-]{0,1}\\d+) Devices Found:\\s*");
	private static final Pattern ID_PATTERN = Pattern.compile("(?i)\\s*(\\d+)\\. ID: 0x([0-9a-f]+) IR Length: (\\d+|\\?)(\\*)?\\s*");

	public static Properties loadJtagIds()
	{
		Properties jtagIds = new Properties();
		File jtagProperties = Utils.getConfigFile(JTAG_PROPERTIES);
		if (jtagProperties != null && jtagProperties.exists())
		{
	        try
			{
				FileInputStream jtagFile = new FileInputStream(jtagProperties);
				jtagIds.load(jtagFile);
				jtagFile.close();
			}
	        catch (IOException e)
			{}
		}
        return jtagIds;
	}
	private static final Properties jtagIds = loadJtagIds();
	private int devices = 0;
	private ArrayList<JtagEntry> entries = new ArrayList<JtagEntry> ();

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
			JtagConfig config = new JtagConfig(sb.toString());
			System.out.println(config.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.exit(0);
	}

	/**
	 * Create a new JtagConfig with a device count of -1.
	 */
	public JtagConfig()
	{
		this("-1 Devices Found:");
	}


	public JtagConfig(File configFile)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			if (configFile != null && configFile.exists())
			{
				BufferedReader input = new BufferedReader(new FileReader(configFile));
				String line = null;
				while ((line = input.readLine()) != null)
				{
					sb.append(line);
					sb.append(NEWLINE);
				}

				input.close();
			}

			parse(sb.toString());
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException(e);
		}
	}


	public JtagConfig(String contents)
	{
		parse(contents);
	}

	public int compareTo(JtagConfig other)
	{
		return compareTo(other, false);
	}

	private int compareTo(JtagConfig other, boolean ignoreIRLength)
	{
		int result = this.devices - other.devices;
		if (result == 0 && this.entries.size() == other.entries.size())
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

	public JtagEntry getActive()
	{
		for (JtagEntry entry : entries)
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

	public ArrayList<JtagEntry> getEntries()
	{
		return entries;
	}

	private void parse(String contents)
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
					final Matcher idMatcher = ID_PATTERN.matcher(lines[i]);
					if (idMatcher.matches())
					{
						int pos = Integer.parseInt(idMatcher.group(1));
						long id = Long.parseLong(idMatcher.group(2), 16);
						String irLength = idMatcher.group(3);
						boolean active = idMatcher.group(4) != null;
						JtagEntry entry = new JtagEntry(pos, id, irLength, active);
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
		for (JtagConfig.JtagEntry entry2 : entries)
		{
			if (entry2.requiresIRLength())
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
				BufferedWriter output = new BufferedWriter(new FileWriter(configFile));
				output.write(toString());
				output.close();
				result = true;
			}
		}
		catch (Exception e)
		{
			Activator.getDefault().reportException(e);
		}

		return result;
 	}

	public void setActive(JtagEntry activeEntry)
	{
		for (JtagEntry entry : entries)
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
		for (JtagEntry entry : entries)
		{
			sb.append(entry);
			sb.append(NEWLINE);
		}

		return sb.toString();
	}

	public class JtagEntry
	{
		public static final int TYPE_POS = 0;
		public static final int TYPE_ID = 1;
		public static final int TYPE_ID_NAME = 2;
		public static final int TYPE_IR_LENGTH = 3;
		public static final int TYPE_TD = 4;
		private static final String IR_LENGTH_UNKNOWN = "?";
		private int pos;
		private long id;
		private String irLength;
		private boolean active;
		private JtagPosition position = JtagPosition.UNKNOWN;

		Pattern jtagPattern = Pattern.compile("(?i)0x([a-f0-9]+)(\\&)?(?:0x)?([a-f0-9]+)?");

		public JtagEntry(int pos, long id, String irLength, boolean active)
		{
			this.pos = pos;
			this.id = id;
			this.irLength = irLength;
			this.active = active;
			this.position = JtagPosition.NORMAL;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			assert false : "hashCode not designed";
			return 42;
		}

		public int compareTo(JtagEntry other, boolean ignoreIRLength)
		{
			int result = this.pos - other.pos;
			if (result == 0)
			{
				result = (this.id - other.id == 0) ? 0 : 1;

				if (result == 0 && !ignoreIRLength)
				{
					result = irLength.compareTo(other.irLength);
				}
			}
			return result;
		}

		public int getPos()
		{
			return pos;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object other)
		{
			if (other instanceof JtagEntry)
			{
				return (compareTo((JtagEntry)other, false) == 0);
			}

			return false;
		}

		public boolean getActive()
		{
			return active;
		}

		private String getName(boolean suppressName)
		{
			String result = id2Text(suppressName);
			if (result == null)
			{
				result = new String();
			}
			else if (!suppressName)
			{
				result = String.format(" (%s)", result);
			}

			return result;
		}

		public JtagPosition getPosition()
		{
			return position;
		}

		public String getText()
		{
			return getText(false, false);
		}

		private String getText(boolean suppressName, boolean appendAsterisk)
		{
			final String active = appendAsterisk && this.active ? "*" : "";
			return String.format("%1$d. ID: 0x%2$X%5$s IR Length: %3$s%4$s", pos, id, irLength, active, getName(suppressName));
		}

		public String getText(int column)
		{
			switch(column)
			{
			case TYPE_POS: return Integer.toString(pos);
			case TYPE_ID: return String.format("0x%08x", id);
			case TYPE_ID_NAME: return id2Text(false);
			case TYPE_IR_LENGTH: return irLength;
			case TYPE_TD:
				String s;
				switch(position)
				{
				case TDI:
					s = "<--TDI"; break;
				case TDO:
					s = "-->TDO"; break;
				default: s = ""; break;
				}
				return s;
			}

			return String.format("Unknown: %d", column);
		}

		private String id2Text(boolean suppressName)
		{
			String result = null;
			if(!suppressName)
			{
				result = jtagIds.getProperty(String.format("0x%08X", id));
				if (result == null)
				{
					// try to map it with a masked line
					try
					{
						Enumeration<?> propertyNames = jtagIds.propertyNames();
						while (propertyNames.hasMoreElements())
						{
							String propertyName = (String) propertyNames.nextElement();
							Matcher matcher = jtagPattern.matcher(propertyName);
							if (matcher.matches())
							{
								if(matcher.group(3) != null)
								{
									long mask = Long.parseLong(matcher.group(3), 16);
									long ID = Long.parseLong(matcher.group(1), 16);
									if((id & mask) == ID)
									{
										return jtagIds.getProperty(propertyName);
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						Activator.getDefault().log("Exception while mapping JTAG ids", e);
					}
				}
			}

			return (String)result;
		}

		/**
		 * Determine if this entry has an UNKNOWN IR Length.
		 * @return true if the IR Length of this entry is unknown
		 */
		public boolean requiresIRLength()
		{
			return IR_LENGTH_UNKNOWN.equals(irLength);
		}

		public void setActive(boolean active)
		{
			this.active = active;
		}

		public void setIrLength(String irLength)
		{
			this.irLength = irLength;
		}

		public void setPosition(JtagPosition position)
		{
			this.position = position;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return getText(true, true);
		}
	}
}
