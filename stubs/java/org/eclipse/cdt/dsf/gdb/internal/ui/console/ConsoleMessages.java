/*
 * Stand-in for CDT's GDB console messages (org.eclipse.cdt.dsf.gdb.ui): the texts of the console's
 * save action.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

public class ConsoleMessages {
	public static String ConsoleMessages_save_action_tooltip = "Save console content"; //$NON-NLS-1$
	public static String ConsoleMessages_save_confirm_overwrite_title = "Save Console Content"; //$NON-NLS-1$
	public static String ConsoleMessages_save_confirm_overwrite_desc = "File already exists. Do you want to overwrite it?"; //$NON-NLS-1$
	public static String ConsoleMessages_save_info_io_error_title = "Save Console Content"; //$NON-NLS-1$
	public static String ConsoleMessages_save_info_io_error_desc = "Error while saving the console content to the file."; //$NON-NLS-1$
}
