/*
 * Defines a workbench preference page, laid out in a grid, that edits four generic stub driver
 * settings in the debug plugin's preference store: an enabled flag, an executable, a parameter
 * string and a target MCU pattern.
 */
package com.fenvavio.debugcommon.emulator.pref;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GenericProbeDriverPrefPage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {

    public GenericProbeDriverPrefPage() {
        super(GRID);
        // The store is bound in the constructor so that the field editors added later load from
        // and save to the plugin's store.
        setPreferenceStore(com.fenvavio.debugcommon.Activator.getDefault().getPreferenceStore());
    }

    /**
     * Nothing is needed from the workbench, so this does nothing.
     */
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void createFieldEditors() {
        // The first argument of each editor is the preference key, and any code that reads these
        // settings must use the same string.
        addField(new BooleanFieldEditor("genericStubEnabled",
                "Enabled",
                getFieldEditorParent()));
        addField(new StringFieldEditor("genericStubExe", "&Executable", getFieldEditorParent()));
        addField(new StringFieldEditor("genericStubParams", "&Parameters", getFieldEditorParent()));
        addField(new StringFieldEditor("genericStubPattern", "&Target MCU", getFieldEditorParent()));
    }

}
