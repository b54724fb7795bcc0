/*
 * Maps a numeric JTAG id to a name taken from a properties file in the config directory, loaded
 * once when the class initializes. The exact id key is tried first, then keys that give a value
 * and a mask.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JtagId {

  /**
   * JTAG_PROPERTIES is a compile-time constant, so it already has its value here even though it is
   * declared below.
   */
  private final static Properties jtagIds = loadJtagIds();
  private static final String JTAG_PROPERTIES = "jtagProperties.txt";
  
  private final Pattern jtagPattern = Pattern.compile("(?i)0x([a-f0-9]+)(\\&)?(?:0x)?([a-f0-9]+)?");
  private final long fJtagID;

  public static Properties loadJtagIds() {
	  final Properties props = new Properties();
	  final File config = Utils.getConfigFile(JTAG_PROPERTIES);
	  // When the file is absent, the properties stay empty and every lookup returns null; an
	  // IOException leaves whatever was loaded before it.
	  if(config != null && config.exists()) {
		  try {
			  final FileInputStream stream = new FileInputStream(config);
			  props.load(stream);
			  stream.close();
		  } catch (final IOException e) {}
	  }
	  return props;
	}
  
  public JtagId(final long id) {
    this.fJtagID = id;
  }

  /**
   * Returns null whenever simple is true, or when no key matches.
   */
  public String getName(final boolean simple) {
	  String mapping = null;
	  if(!simple) {
		  // The exact key is written as eight uppercase hex digits, for example id 0x1BA01477
		  // gives "0x1BA01477"; property keys are compared case-sensitively.
		  mapping = jtagIds.getProperty(String.format("0x%08X", this.fJtagID));
		  if(mapping == null) {
			  // Fall back to keys of the form 0xVALUE&0xMASK
			  try {
				  final Enumeration<?> names = jtagIds.propertyNames();
				  while(names.hasMoreElements()) {
					  final String key = (String)names.nextElement();
					  final Matcher m = jtagPattern.matcher(key);
					  if(m.matches()) {
						  // Keys without a mask part are skipped in this loop, since only the
						  // exact lookup above can match them.
						  if(m.group(3) != null) {
								  final long mask = Long.parseLong(m.group(3), 16);
								  final long value = Long.parseLong(m.group(1), 16);
								  // Example: the key "0x477&0xFFF" matches id 0x1BA01477, because
								  // 0x1BA01477 & 0xFFF = 0x477. The first matching key in
								  // enumeration order wins.
								  if((this.fJtagID  & mask) == value) {
									  mapping = jtagIds.getProperty(key);
									  break;
								  }
						  }
					  }
				  }
			   }
           catch (final Exception e) {
               Activator.getDefault().log("Exception while mapping JTAG ids", e);
           }
		  }
	  }
	  return mapping;
  }
}
