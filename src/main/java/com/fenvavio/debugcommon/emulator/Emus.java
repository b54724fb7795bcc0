package com.fenvavio.debugcommon.emulator;

/**
 * Emulator facade object
 *
 */
class Emus {
	private Emulators emulator;
	private IEmuProbeHandler handler;
	private boolean onlyEmulator = false;
	private static final String EMPTY_STRING = "";

	/**
	 * Construct an emulator facade for the underlying IEMUProbeHandler
	 *
	 * @param emulator - Emulator description
	 * @param handler - Emulator interface
	 */
	Emus(Emulators emulator, IEmuProbeHandler handler) {
		super();
		this.emulator = emulator;
		this.handler = handler;
	}

	public void setOnlyEmulator() {
		onlyEmulator = true;
	}

	/**
	 * Get additional, optional, emulator information
	 *
	 * @return - additional information
	 */
	public String getAdditionalParameter() {
		return this.handler.getAdditionalParameter();
	}

	public String getEmulatorName() {
		return this.handler.getName();
	}


	/**
	 * Get the index of the emulator in the emulator list
	 *
	 */

	public int getIndex() {
		if (onlyEmulator) return -1;
		String index = emulator.getProperty("index", "-1");
		return Integer.parseInt(index);
	}

	/**
	 * Get the emulator manufacturer.
	 *
	 * @return - the emulator manufacturer
	 */
	public String getManufacturer() {
		return emulator.getProperty("manu", EMPTY_STRING);
	}

	public String getName() {
		return emulator.getProperty("characters", EMPTY_STRING);
	}

	public String getShortname() {
		return emulator.getProperty("shortname", EMPTY_STRING);
	}

	/**
	 * Get the name of the emulator stub, if the emulator requires one to boot.
	 *
	 * @return - the name of the emulator stub.
	 */
	public String getStubExeName() {
		return this.handler.getStubExeName();
	}

	/**
	 * Get the emulator connection state
	 *
	 * @return - true if the emulator is connected, false otherwise
	 */
	public boolean isConnected() {
		return Boolean.parseBoolean(emulator.getProperty("is_connected", Boolean.toString(false)));
	}

	public boolean supportsSwv() {
		return handler.supportsSwv();
	}

	/**
	 * Determine if an emulator option is supported
	 *
	 * @param option - the name of the option
	 * @return - the emulator's support for the option
	 */
	public int optionSupported(String option) {
		return this.handler.optionSupported(option);
	}
}
