/*
 * Preference page for the debugger settings, built from JFace field editors bound to the
 * activator's preference store, which DbgPrefsInitializer fills with defaults. The constructor
 * sets the store and a description made from the plug-in ID and bundle version. createFieldEditors
 * adds the editors; one appears only on Linux or macOS, and three appear only when an environment
 * variable is set. On OK or Apply, the stored non-stop flag is copied into the GDB plug-in's
 * preferences after the superclass has saved the editors' values.
 */
package com.fenvavio.debugcommon.dbgprefs;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.constants.ICRTDebugConstants;
import com.fenvavio.utils.general.Utils;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DbgPrefsPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

    public DbgPrefsPage() {
        // GRID lays out each field editor as a label and its control in one row of a shared grid.
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        // Reads the Bundle-Version manifest header, so the "%s v%s" format yields the plug-in ID,
        // a space, "v", then that version.
        String version = Activator.getDefault().getBundle().getHeaders().get("Bundle-Version");
        String pluginName = Activator.getDefault().getPluginID();
        String description = String.format("%s v%s", pluginName, version);
        setDescription(description);
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors
	 * ( )
	 */
	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(IDbgPrefsConstants.P_DEBUGGER_NAME, Messages.getString("DbgPrefsPage.1"),
				getFieldEditorParent()));
		// The timeout is edited as free text, which matches the string default "10" set by the
		// initializer.
		addField(new StringFieldEditor(IDbgPrefsConstants.P_DEBUGGER_TIMEOUT,  Messages.getString("DbgPrefsPage.2"),
				getFieldEditorParent()));
                // An integer editor, so the page rejects non-numeric input for the SWV packet
                // timeout.
                addField(new IntegerFieldEditor(IDbgPrefsConstants.P_SWV_PACKET_TIMEOUT,  "SWV Packet Timeout",
                    getFieldEditorParent()));
		
		addField(new HexStringFieldEditor(ICRTDebugConstants.P_EXTENDED_DEBUG_TRACE,  "Extended debug trace (DEBUG_TRACE)",
		    getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_STREAM_ALL,  Messages.getString("DbgPrefsPage.3"),
				getFieldEditorParent()));
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_WARNING_AS_NOTE,  Messages.getString("DbgPrefsPage.4"),
		    getFieldEditorParent()));
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_DISPLAY_CONSOLE,  Messages.getString("DbgPrefsPage.5"),
		    getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_DISPLAY_ASYNC_ERRORS,  Messages.getString("DbgPrefsPage.6"),
        getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_DISABLE_MULTICORE_AUTOSELECT,  Messages.getString("DbgPrefsPage.7"),
	        getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_SHOW_JTAG_CONFIG, 
		    "&Always show JTAG selection dialog",
		    getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_SHOW_PROGRESS_IN_LOG, 
		    "Show &progress messages in log",
		    getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_SHOW_EXTENDED_MESSAGES, 
        "Show e&xtended debug messages",
        getFieldEditorParent()));
		
		addField(new BooleanFieldEditor(IDbgPrefsConstants.P_NON_STOP, 
	        "Enable Non-Stop Mode",
	        getFieldEditorParent()));
		
        // The server port editor is offered only on Linux and macOS; on Windows the key keeps its
        // default of 0 unless something else writes it.
        if(Utils.isLinux() || Utils.isMacOSX()) {
	       	addField(new IntegerFieldEditor(IDbgPrefsConstants.P_STUB_SERVER_PORT, "SWV Server Port",
		                getFieldEditorParent()));
        }
		
		String dbgTrace = null;
		
		// Developer options are only shown when the trace environment variable is set
		String envName = "CRT_DEBUG_TRACE";
		// Only presence matters: System.getenv returns null when the variable is unset, and any
		// value makes the three developer options appear.
		dbgTrace = System.getenv(envName);
		if(dbgTrace != null) {	    
	        addField(new BooleanFieldEditor(IDbgPrefsConstants.P_EXTENDED_LOGGING_DEBUG, 
	            "&Extended debug logging",
	            getFieldEditorParent()));
	        
	        addField(new BooleanFieldEditor(IDbgPrefsConstants.P_OVERRIDE_SEMIHOSTING, 
	        		"&Override semihosting",
	        		getFieldEditorParent()));
	        
	        addField(new BooleanFieldEditor(IDbgPrefsConstants.P_SEMIHOSTING_STATE, 
	        		"Enable &Semihosting (when overridden)",
	        		getFieldEditorParent()));
		}

	}
	
	@Override
	public boolean performOk() {
		// The superclass stores the editors' values first, so updateGDBPref reads the newly chosen
		// non-stop flag; calling it earlier would copy the old value.
		boolean ok = super.performOk();
		updateGDBPref();
		return ok;
	}
	
	private void updateGDBPref() {
	    boolean nonStop = getPreferenceStore().getBoolean(IDbgPrefsConstants.P_NON_STOP);
        // Writes the same "defaultNonStop" key that DbgPrefsInitializer sets from the stored
        // choice, replacing it with the user's new choice.
        GdbPlugin.getDefault().getPluginPreferences().setValue("defaultNonStop", nonStop);
	}
	
	@Override
    protected void performApply() {
        // Same order as performOk: save the editors first, then mirror the stored non-stop flag
        // into the GDB plug-in.
        super.performApply();
        updateGDBPref();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		// Returns the same store the constructor set, so editors created through either path read
		// and write one store.
		return Activator.getDefault().getPreferenceStore();
	}

}
