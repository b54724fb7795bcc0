package com.fenvavio.debugcommon.emulator;

/**
 * Emulator handler interface
 */
public interface IEmuProbeHandler {

	/**
	 * Perform any boot activity required to ensure the emulator can be connected to
	 *
	 * @return - true if boot was successful, or the emulator did not require boot, false otherwise
	 */
	boolean bootProbe() throws Exception;

	/**
	 * Initialize the IEMUProbeHandler using the supplied emulator configuration
	 *
	 * @param config - the emulator configuration
	 */
	void initialize (String config);

	/**
	 * Determine whether this emulator handler is enabled
	 *
	 * @return - true if the emulator handler is to be considered during emulator auto configuration
	 */
	boolean isEnabled();

	/**
	 * Determine whether this emulator manages the connected device that has been supplied.
	 *
	 * @param manufacturer - the manufacturer, as supplied in the information XML
	 * @param name - the target name
	 * @param details - core details
	 * @return - true if the emulator will support the supplied target, false otherwise
	 */
	boolean isSuitableFor(String manufacturer, String name, String details);


	/**
	 * Determine whether this emulator requires boot in order to be connected to
	 *
	 * @return - true if the emulator requires booting before connection
	 */
	boolean requiresBoot();

	/**
	 * Control emulator enabled state
	 *
	 * @param enabled - true if the emulator is to be considered during emulator auto configuration
	 */
	void setEnabled (boolean enabled);

	/**
	 * Determine if an emulator option is supported
	 *
	 * @param option - the name of the option
	 * @return - the emulator's support for the option
	 */
	int optionSupported(String option);
	boolean supportsSwv();

	/**
	 * Set an emulator option
	 *
	 * @param option - the option to enable
	 */
	void setOption(String option);

	/**
	 * Get the emulator stub name
	 *
	 * @return - the name of the emulator stub
	 */
	String getStubExeName();

	/**
	 * Get additional, optional, emulator information
	 *
	 * @return - additional information
	 */
	String getAdditionalParameter();

	/**
	 * Get the emulator name
	 *
	 * @return - the emulator name
	 */
	String getName();
}
