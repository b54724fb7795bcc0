/*
 * Toolbar action that saves the full text of a TextConsole to a file the user picks. run asks for
 * a path with a save dialog and stops if the dialog is dismissed. It then asks before overwriting
 * an existing file and writes the console document under a busy cursor. An I/O failure is shown in
 * an error dialog instead of being thrown.
 */
package com.fenvavio.debugcommon.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.gdb.internal.ui.console.ConsoleMessages;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.console.TextConsole;

/**
 * Save Console Action
 * Description: Saves the display buffer to a file
 */


public class LocalConsoleSaveAction extends Action
{
	/**
	 * Its document is read only when the save runs, so the file gets the text present at that
	 * moment.
	 */
	private TextConsole textConsole;

	/**
	 * @param textConsole console whose contents are saved
	 */
	public LocalConsoleSaveAction(TextConsole textConsole) 
	{
		setToolTipText(ConsoleMessages.ConsoleMessages_save_action_tooltip);
		// The icon is loaded from the CDT GDB UI plug-in.
		setImageDescriptor( GdbUIPlugin.imageDescriptorFromPlugin("org.eclipse.cdt.dsf.gdb.ui", "icons/full/obj16/save_console.gif") );	//$NON-NLS-1$ //$NON-NLS-2$
		this.textConsole = textConsole;
	}

	/**
	 * Saves the display buffer contents to the specified file.
	 */
	@Override
	public void run() 
	{
		// Uses Display.getCurrent, so run must be called on the UI thread.
		FileDialog fileDialog = new FileDialog( Display.getCurrent().getActiveShell(), SWT.SAVE );
		final String filePath = fileDialog.open(); 
		
		// A null path means the dialog was dismissed.
		if(filePath == null)
		{
			// Save operation cancelled by user, exit
			return;
		}
		
		Runnable saveJob = new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{	
					// True by default, so a new file is written without a question.
					boolean dialogResult = true;
					
					File currentFile = new File( filePath );
					
					if( currentFile.exists() )
					{
						dialogResult = MessageDialog.openQuestion( Display.getCurrent().getActiveShell(), 
																   ConsoleMessages.ConsoleMessages_save_confirm_overwrite_title, 
																   ConsoleMessages.ConsoleMessages_save_confirm_overwrite_desc );
					}
					
					if( dialogResult )
					{
						// FileWriter truncates an existing file and uses the platform default
						// encoding. The whole document is written in one call.
						try( BufferedWriter bufferWriter = new BufferedWriter( new FileWriter( filePath ) ) )
						{
							bufferWriter.write( textConsole.getDocument().get() );
						}
					}
				}
				catch( IOException e )
				{
					MessageDialog.openError( Display.getCurrent().getActiveShell(), 
											 ConsoleMessages.ConsoleMessages_save_info_io_error_title, 
											 ConsoleMessages.ConsoleMessages_save_info_io_error_desc );
				}
			}
		};
		// showWhile runs saveJob synchronously on the current UI thread with a busy cursor, so its
		// dialogs can use the current display.
		BusyIndicator.showWhile( Display.getCurrent(), saveJob );
	}
}
