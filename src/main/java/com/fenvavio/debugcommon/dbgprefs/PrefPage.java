/*
 * Builds the main debug preference page over the plug-in's preference store. The SWV server port
 * field appears only on Linux, and several labels come from the Messages bundle. Three more
 * switches (extended logging, override semihosting, semihosting state) appear only when the
 * CRT_DEBUG_TRACE environment variable exists. The default for every key shown comes from
 * PrefInitializer.
 */
package com.fenvavio.debugcommon.dbgprefs;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

// Preference page
public class PrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	public PrefPage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void createFieldEditors() {
		if (Utils.isLinux()) {
			addField(new IntegerFieldEditor("serverPort", "SWV Server Port", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Label text for "PrefPage.1" to "PrefPage.6" is looked up in the Messages bundle, so
		// changing the keys means changing the bundle too.
		addField(new StringFieldEditor("debuggerName", Messages.getString("PrefPage.1"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		// A string editor is used here, so any text is accepted for the timeout.
		addField(new StringFieldEditor("debuggerTimeout", Messages.getString("PrefPage.2"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		// Integer field; its default is 0.
		addField(new IntegerFieldEditor("swvPacketTimeout", "SWV Packet Timeout", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("streamAll", Messages.getString("PrefPage.3"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("warning_as_note", Messages.getString("PrefPage.4"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("displayConsole", Messages.getString("PrefPage.5"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("displayAsyncErrors", Messages.getString("PrefPage.6"), getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("showJtagConfig", "&Always show JTAG configuration", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("showProgressInLog", "Show &progress messages in log", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		addField(new BooleanFieldEditor("showExtended", "Show e&xtended debug messages", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		// System.getenv may throw a SecurityException under a security manager. Catching it lets
		// the page still build, just without the extra switches.
		String envVar = null;
		try {
			envVar = System.getenv("CRT_DEBUG_TRACE"); //$NON-NLS-1$			
		} catch (Exception e) {
			// Safe to ignore
		}
		// Only the variable's presence counts: any value, even an empty one, shows the three extra
		// switches.
		if (envVar != null) {
			addField(new BooleanFieldEditor("extendedLogging", "&Extended debug logging", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField(new BooleanFieldEditor("overrideSemihosting", "&Override semihosting", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
			addField(new BooleanFieldEditor("semihostingState", "Enable &Semihosting (when overridden)", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		addField(new BooleanFieldEditor("forceVerbose", "&Force debug verbose mode", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Nothing to set up, because the constructor already attaches the store.
	 */
	public void init(IWorkbench workbench) {
	}
}
