/*
 * Turns the text lines of a probe status report into RedlinkProbeStatus objects, one per probe.
 * parse trims each line and tests its lowercase form against every key prefix in statusPatterns. A
 * line starting with the Index key opens a new probe, and every later matching line fills fields
 * of that newest probe through setField. Each StatusParse pairs a key with a regex; the regex's
 * capture groups become the elements that setField converts according to the field number. The
 * getters expose the parsed values, and isCMSIS_DAP and toString are derived from them.
 */
package com.fenvavio.debugcommon.emulator.client;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedlinkProbeStatus {

	// strings used as keys in the format /xyz...=/
	private static final String CORES_CONFIGURED = "CoresConfigured";
	private static final String WIRE_PROTOCOL = "WireProtocol";
	private static final String WIRE_INITIALIZED = "WireInitialized";
	private static final String IS_OPEN = "IsOpen";
	private static final String VID = "VID";
	private static final String PATH = "Path";
	private static final String DESCRIPTION = "Description";
	private static final String MANUFACTURER = "Manufacturer";
	private static final String INDEX = "Index";
	private static final String HAS_SWV = "HasSWV";
	private static final String HAS_ETM = "HasETM";
	private static final String HAS_JTAG = "HasJTAG";
	private static final String HAS_SWD = "HasSWD";
	private static final String PROBE_TYPE = "Probe Type";
	private static final String PROBE_REF_COUNT = "Probe Reference Count";
	private static final String CORE_REF_COUNT = "CoreReferenceCount";
	private static final String SERIAL_NUMBER = "Serial Number";

	/**
	 * One table row: the lowercased key prefix a line must start with, the regex applied to the
	 * whole trimmed line, how many capture groups to copy out, and which setField case receives
	 * them.
	 */
	private static class StatusParse {
		String startsWith;
		Pattern pattern;
		int groups;
		int fieldIndex;

		StatusParse (String startsWith, Pattern pattern, int groups, int fieldIndex) {
			// Stored lowercased because parse compares it against the lowercased line, which makes
			// the prefix test case-insensitive.
			this.startsWith = startsWith.toLowerCase();
			this.pattern = pattern;
			this.groups = groups;
			this.fieldIndex = fieldIndex;
		}
	}

	/**
	 * Used with matches(), so the whole probe type must be CMSISDAP or CMSIS-DAP in any letter
	 * case; "CMSIS-DAP v2" would not match.
	 */
	private final static Pattern CMSIS_DAP_PROBE = Pattern.compile("(?i)CMSISDAP|CMSIS-DAP");

	// Match the whole rest of the line after the key
	private static Pattern wordsStatusPattern = Pattern.compile("(?i)(?:\\w+)\\s*=\\s*(.*)");
	// Match simple strings with spaces (including a space at start or end)
	private static Pattern simpleStatusPattern = Pattern.compile("(?i)(?:\\w+)\\s*=\\s*([\\w\\s\\.]+)");
	/**
	 * Example: "VID = 1234, PID = 55AA" gives the groups 1234 and 55AA; the trailing \W* lets
	 * punctuation or spaces end the line.
	 */
	private static Pattern vidpidStatusPatternOld = Pattern.compile("(?i)(?:\\w+)\\s*=\\s*(\\w+),\\s*(?:\\w+)\\s*=\\s*(\\w+)\\W*");
	/**
	 * Example: "VID:PID = 1234:55AA" gives 1234 and 55AA. This key needs a colon before '=', so
	 * the old pattern never matches this form and this pattern never matches the comma form.
	 */
	private static Pattern vidpidStatusPatternNew = Pattern.compile("(?i)(?:(?:\\w+\\:\\w+))\\s*=\\s*(\\w+)\\:(\\w+)");
	/**
	 * Unlike the other patterns, the key part may contain spaces and hyphens, which multi-word
	 * keys such as Probe Type and Serial Number need; the value is the rest of the line.
	 */
	private static Pattern complexStatusPattern = Pattern.compile("(?i)(?:[\\w\\s\\-]+)\\s*=\\s*(.*)");

	/**
	 * Field numbers that setField's switch dispatches on, so each must be distinct; in parse,
	 * INDEX_FIELD alone has an extra meaning, because it starts a new probe.
	 */
	private final static int INDEX_FIELD = 1;
	private final static int MANUFACTURER_FIELD = 2; 		// 2-4 same pattern
	private final static int DESCRIPTION_FIELD = 3; 		// 2-4 same pattern
	private final static int PATH_FIELD = 4; 				// 2-4 same pattern
	private final static int VIDPID_FIELD_OLD = 5; 			// VID = 1234, PID = 55AA
	private final static int JTAG_FIELD = 6;  				// Wire protocol is JTAG or not
	private final static int OPEN_FIELD = 7; 				// Driver is open or not
	private final static int WIRE_INIT_FIELD = 8;			// Protocol is initialized or not
	private final static int CORES_CONFIGURED_FIELD = 9;	// Cores are configured or not
	private final static int HAS_SWV_FIELD = 10;			// SWV trace available
	private final static int HAS_ETM_FIELD = 11;			// ETM trace available
	private final static int HAS_JTAG_FIELD = 12;
	private final static int HAS_SWD_FIELD = 13;
	private final static int PROBE_TYPE_FIELD = 14;			// Probe Type
	private final static int PROBE_REF_COUNT_FIELD = 15;
	private final static int CORE_REF_COUNT_FIELD = 16;
	private final static int VIDPID_FIELD_NEW = 17; 		// VID:PID = 1234:55AA
	private final static int SERIAL_NUMBER_FIELD = 18; 		// Serial Number = XX-XXX-XXX

	// Generic status parsing code that converts keys in the form /xyz...=/
	// (Note - key is lowercase. Matching is case insensitive)
	// Also converts field values of the form /a, b = c, d = e/ (i.e. VID=fffe, PID=fee)
	private final static StatusParse statusPatterns[] = new StatusParse[] {
		new StatusParse(INDEX, simpleStatusPattern, 1, INDEX_FIELD),
		new StatusParse(MANUFACTURER, wordsStatusPattern, 1, MANUFACTURER_FIELD),
		new StatusParse(DESCRIPTION, wordsStatusPattern, 1, DESCRIPTION_FIELD),
		new StatusParse(PATH, wordsStatusPattern, 1, PATH_FIELD),
		new StatusParse(VID, vidpidStatusPatternOld, 2, VIDPID_FIELD_OLD),
		new StatusParse(VID, vidpidStatusPatternNew, 2, VIDPID_FIELD_NEW),
		new StatusParse(IS_OPEN, simpleStatusPattern, 1, OPEN_FIELD),
		new StatusParse(WIRE_INITIALIZED, simpleStatusPattern, 1, WIRE_INIT_FIELD),
		new StatusParse(WIRE_PROTOCOL, simpleStatusPattern, 1, JTAG_FIELD),
		new StatusParse(CORES_CONFIGURED, simpleStatusPattern, 1, CORES_CONFIGURED_FIELD),
		new StatusParse(HAS_SWV, simpleStatusPattern, 1, HAS_SWV_FIELD),
		new StatusParse(HAS_ETM, simpleStatusPattern, 1, HAS_ETM_FIELD),
		new StatusParse(HAS_JTAG, simpleStatusPattern, 1, HAS_JTAG_FIELD),
		new StatusParse(HAS_SWD, simpleStatusPattern, 1, HAS_SWD_FIELD),
		new StatusParse(PROBE_TYPE, complexStatusPattern, 1, PROBE_TYPE_FIELD),
		new StatusParse(PROBE_REF_COUNT, complexStatusPattern, 1, PROBE_REF_COUNT_FIELD),
		new StatusParse(CORE_REF_COUNT, simpleStatusPattern, 1, CORE_REF_COUNT_FIELD),
		new StatusParse(SERIAL_NUMBER, complexStatusPattern, 1, SERIAL_NUMBER_FIELD),
	};


	/**
	 * Each line is tested against every table entry without stopping at the first hit, so both VID
	 * entries are tried and whichever regex fits supplies vid and pid. A probe is created as soon
	 * as a line starts with Index, even if its value then fails the regex. A prefix match whose
	 * regex fails sets nothing. Example: "Index = 1", "Manufacturer = X", "Index = 2" gives two
	 * probes in input order, the first with manufacturer X. Empty input yields an empty array.
	 */
	public static RedlinkProbeStatus [] parse (String lines[]) {

		ArrayList<RedlinkProbeStatus> statuses = new ArrayList<RedlinkProbeStatus>();

		RedlinkProbeStatus probeStatus = null;

		for(String line : lines) {
			// Trimming first keeps leading spaces from defeating the prefix test and leaves no
			// trailing blanks for the anchored regexes.
			String rawLine = line.trim();
			String lowerLine = rawLine.toLowerCase();
			for(StatusParse statusPattern : RedlinkProbeStatus.statusPatterns) {
				if (lowerLine.startsWith(statusPattern.startsWith)) {
					if (statusPattern.fieldIndex == INDEX_FIELD) {
						// new probe
						probeStatus = new RedlinkProbeStatus();
						statuses.add(probeStatus);
					}

					Matcher m = statusPattern.pattern.matcher(rawLine);
					if(m.matches()) {
						// groups is 2 only for the VID entries, which gives elements {vid, pid};
						// every other entry passes one value.
						final String[] elements = new String[statusPattern.groups];
						for(int j=0;j<statusPattern.groups;j++) {
							elements[j] = m.group(1 + j);
						}
						probeStatus.setField (statusPattern.fieldIndex, elements);
					}
				}
			}
		}

		return statuses.toArray(new RedlinkProbeStatus[statuses.size()]);
	}

	/**
	 * Set only by setField. A field whose line never appears keeps its initial value: false, zero
	 * or null, and -1 for coreRefCount.
	 */
	private int index;
	private String manufacturer;
	private String description;
	private String path;
	private String vid;
	private String pid;
	private boolean isJtag;
	private boolean isOpen;	//protocol/emulator is open or not.
	private boolean wireInit; //protocol is initialized or not
	private boolean coresConfigured; //cores are configured or not.
	/**
	 * Filled from the HasSWV key.
	 */
	private boolean hasSWV = false;
	private boolean hasETM = false;
	private boolean hasJTAG = false;
	private boolean hasSWD = false;
	private String probeType;
	private int probeRefCount;
	private int coreRefCount = -1;
	private String serialNumber = "";

	public String getDescription() {
		return description;
	}
	public int getIndex() {
		return index;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public String getPath() {
		return path;
	}
	public String getPid() {
		return pid;
	}
	public int getCoreRefCount () {
		return coreRefCount;
	}
	public int getProbeRefCount() {
		return probeRefCount;
	}

	public String getProbeType() {
		return probeType;
	}
	public String getVid() {
		return vid;
	}

	public boolean hasETM() {
		return hasETM ;
	}
	public boolean hasJTAG() {
		return hasJTAG;
	}
	public boolean hasSSWV() {
		return hasSWV ;
	}
	public boolean hasSWD() {
		return hasSWD;
	}
	public boolean isCoresConfigured () {
		return coresConfigured;
	}

	public boolean isJtag() {
		return isJtag;
	}
	public boolean isOpen() {
		return isOpen ;
	}
	/**
	 * False when no Probe Type line was parsed.
	 */
	public boolean isCMSIS_DAP () {
		String type = getProbeType();
		if (type != null) {
			return CMSIS_DAP_PROBE.matcher(type).matches();
		}
		return false;
	}
	public boolean isWireInit() {
		return wireInit;
	}
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Package-private so that parse can fill fields. Null or empty elements leave the object
	 * unchanged, and an unknown field number is ignored.
	 */
	void setField (int fieldIndex, String[] elements) {
		if (elements != null && elements.length > 0)
			switch (fieldIndex) {
			case INDEX_FIELD:
				try {
					// Integer.decode accepts decimal, 0x hex and leading-zero octal: "0x10" gives
					// 16 and "010" gives 8. Any other text stores -1.
					index = Integer.decode(elements[0]);
				} catch (NumberFormatException e) {
					index = -1;
				}
				break;
			case DESCRIPTION_FIELD: description = elements[0]; break;
			case MANUFACTURER_FIELD: manufacturer = elements[0]; break;
			case PATH_FIELD: path = elements[0]; break;
			case VIDPID_FIELD_OLD:
			case VIDPID_FIELD_NEW:
				vid = elements[0];
				pid = elements[1];
				break;
			// Only the word jtag, in any case, gives true; any other protocol name, such as swd,
			// gives false.
			case JTAG_FIELD: isJtag = "jtag".equalsIgnoreCase(elements[0]); break;
			// Boolean.parseBoolean gives true only for "true" ignoring case, so "1" or "yes" read
			// as false.
			case OPEN_FIELD: isOpen = Boolean.parseBoolean(elements[0]); break;
			case WIRE_INIT_FIELD: wireInit = Boolean.parseBoolean(elements[0]); break;
			case CORES_CONFIGURED_FIELD: coresConfigured = Boolean.parseBoolean(elements[0]); break;
			case HAS_SWV_FIELD: hasSWV = Boolean.parseBoolean(elements[0]); break;
			case HAS_ETM_FIELD: hasETM = Boolean.parseBoolean(elements[0]); break;
			case HAS_JTAG_FIELD: hasJTAG = Boolean.parseBoolean(elements[0]); break;
			case HAS_SWD_FIELD: hasSWD = Boolean.parseBoolean(elements[0]); break;
			case PROBE_TYPE_FIELD: probeType = elements[0]; break;
			// Decoded like Index but without the -1 catch, so the value must be in a form
			// Integer.decode accepts.
			case PROBE_REF_COUNT_FIELD: probeRefCount = Integer.decode(elements[0]); break;
			case CORE_REF_COUNT_FIELD: coreRefCount = Integer.decode(elements[0]); break;
			case SERIAL_NUMBER_FIELD: serialNumber = elements[0]; break;
			}
	}

	/**
	 * One-line summary. Of the capability flags it shows only hasJTAG, and it leaves out the open
	 * state and the serial number.
	 */
	@Override
	public String toString() {
		return String.format("Index %d: %s, %s, %s, vid=%s pid=%s %s %s probe_ref_count=%d core_ref_count=%d",
				index, description, manufacturer, path, vid, pid, hasJTAG ? "hasJTAG" : "noJTAG", probeType, probeRefCount, coreRefCount);
	}
}
