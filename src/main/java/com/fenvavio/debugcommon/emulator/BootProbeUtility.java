/*
 * Boots the enabled debug probe handlers that say they require booting, and tells the user the
 * outcome. bootProbes collects candidates from EmulatorsDB through getProbesToBoot. They are
 * either filtered by regular expressions or, when no patterns are given, narrowed by a list
 * selection dialog that queryUser and createDialog show synchronously on the display thread. Each
 * chosen handler is then booted with the caller's monitor, and its name goes into a succeeded or a
 * failed list. A single message box summarises both lists.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class BootProbeUtility {
	/**
	 * Passes a null pattern array, so whenever any probe is bootable the user picks from a dialog.
	 */
	public String bootProbes(Shell shell, String dlgTitle, IProgressMonitor monitor){
		return bootProbes(shell, dlgTitle, null, monitor);
	}
	
	/**
	 * 
	 * @param shell the parent shell
	 * @param dlgTitle the title used for messages and error reports
	 * @param probesToBootRegEx the regular expression to check against the available probes. Null will show a user dialog.
	 * @param monitor
	 * @return the error message
	 */
	public String bootProbes(Shell shell, String dlgTitle,
			String[] probesToBootRegEx, IProgressMonitor monitor) {
		
		String errorMsg = null;

        
        // A null title falls back to a default, which is used for exception reports and for the
        // message shown when nothing needs booting.
        if(dlgTitle == null){
        	dlgTitle = "Boot debug probes";
        }
        ArrayList<IEmuProbeHandler> bootable = getProbesToBoot(probesToBootRegEx);
        if (!bootable.isEmpty()) {
            IEmuProbeHandler[] boot = bootable.toArray(new IEmuProbeHandler[bootable.size()]);
            if(probesToBootRegEx == null){
            	// There is no list of commands to run,
            	//   so query the user.
                boot = queryUser(shell, boot);
            }
            // Successes are keyed TRUE and failures FALSE; both buffers are created up front so
            // the get calls below never return null.
            Map<Boolean,StringBuffer> results = new HashMap<Boolean,StringBuffer>();
            results.put(Boolean.FALSE,new StringBuffer());
            results.put(Boolean.TRUE,new StringBuffer());
            for(IEmuProbeHandler handler : boot){
                // Null entries come from queryUser: unused slots after the user's selection, or
                // every slot when the dialog was cancelled, so cancelling boots nothing and shows
                // no summary.
                if(handler != null && handler.requiresBoot()){            
                    try{
                        if(handler.bootProbe(monitor)){
                            results.get(Boolean.TRUE).append(handler.getName()+"\n");
                        }else{
                            results.get(Boolean.FALSE).append(handler.getName()+"\n");
                        }
                    }catch(Exception e){
                        // A handler that throws lands in neither list; only the message of the
                        // most recent exception is kept for the return value.
                        errorMsg = e.getMessage();
                        Reporter.reportException(dlgTitle,e);
                    }
                }
            }
            // trim drops the trailing newline, so an empty string means no handler landed in that
            // list; when both are empty no message box is shown.
            String info = results.get(Boolean.TRUE).toString().trim();
            String error = results.get(Boolean.FALSE).toString().trim();
            String description = "";
            if(!info.isEmpty() && error.isEmpty()){
                description = NLS.bind("The following probes have been successfully booted:\n ''{0}''", info);
                Reporter.showMessageBox("Probe Boot", description, 3);
            }else if (!info.isEmpty() && !error.isEmpty()){
                description = NLS.bind("The following probes have been successfully booted:\n''{0}''\nUnable to boot the following probes:\n''{1}''", info,error);
                Reporter.showMessageBox("Probe Boot", description, 4);
            }else if(info.isEmpty() && !error.isEmpty()){
                description = NLS.bind("Unable to boot the following probes:\n''{0}''", error);
                Reporter.showMessageBox("Probe Boot", description, 2);
            }

        } else {
        	// Each pattern is shown in single quotes so the user sees which names found no
        	// bootable match.
        	if(probesToBootRegEx != null){
        		StringBuilder sb = new StringBuilder();
        		for (String element : probesToBootRegEx) {
					sb.append("'");
					sb.append(element);
					sb.append("', ");
				}
        		errorMsg = String.format("There are no Debug Probes (matching the name %s) that need booting.", sb.toString());
        	}else{
        		errorMsg = "There are no Debug Probes that need booting.";
        	}
            Reporter.showMessageBox(dlgTitle, errorMsg, 3);
        }
        // Null unless nothing needed booting or a boot threw; a boot that merely returned false
        // still yields null.
        return errorMsg;
	}

	/**
	 * Builds a multi-select list of the given handlers, labelled by getName; the content provider
	 * ignores its input and always returns probes. A lone candidate is preselected so the user
	 * only has to confirm.
	 */
	private ListSelectionDialog createDialog(Shell shell,
			final IEmuProbeHandler[] probes) {
		ListSelectionDialog dlg = new ListSelectionDialog(
		        shell, probes, new IStructuredContentProvider() {

		           // Ignore this content provider
		           public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		           // Ignore this content provider
		           public void dispose() {}

		           // Return the elements of the array
		           public Object[] getElements(Object inputElement) {
		               return probes;
		           }
		       },
				new LabelProvider() {

					/*
					 * (non-Javadoc)
					 * 
					 * @see
					 * org.eclipse.jface.viewers.LabelProvider#getText(java.
					 * lang.Object)
					 */
					public String getText(Object element) {
						if (element instanceof IEmuProbeHandler) {
							IEmuProbeHandler handler = (IEmuProbeHandler) element;
							return handler.getName();
						}
						return null;
					}
				}, "Select the debug probes to be booted");
		dlg.setTitle("Debug probe selection");
		if(probes.length == 1){
			dlg.setInitialSelections(probes);
		}
		return dlg;
	}

	/**
	 * Iterate through the Emulator list, looking for Emulator probes that
	 *   require boot, and are in the list requested.
	 * @param probesInList - If NULL, show all boot-able probes. Otherwise, show only boot-able probes that match.
	 * @return a list of boot-able probes.
	 */
	private ArrayList<IEmuProbeHandler> getProbesToBoot(String[] probesInList) {
		ArrayList<IEmuProbeHandler> bootable = new ArrayList<IEmuProbeHandler>();
		for(IEmuProbeHandler handler : EmulatorsDB.getHandlers()){
            // Disabled handlers and handlers that do not require booting are never offered,
            // whether or not patterns are given.
            if(handler.isEnabled() && handler.requiresBoot()){
            	if(probesInList != null){
            		for(String name : probesInList){
                		// String.matches tests the whole name, so the pattern Link matches the
                		// name Link but not Link2; a prefix needs a pattern such as Link.*.
                		if(handler.getName().matches(name)){
                			bootable.add(handler);
                			break;
                		}
                	}
            	}else{
            		// No probes in the list
            		// Add all probes.
            		bootable.add(handler);
            	}
            }
        }
		return bootable;
	}

	private IEmuProbeHandler[] queryUser(Shell shell, final IEmuProbeHandler[] bootList) {
		// Sized to the full candidate list and filled from index 0 with the selection, so picking
		// two of five leaves three trailing nulls, and cancelling leaves all five null.
		final IEmuProbeHandler[] result = new IEmuProbeHandler[bootList.length];
        // syncExec blocks the calling job thread until the dialog closes, since SWT widgets must
        // be created on the display thread; this is what makes result readable right afterwards.
        Display.getDefault().syncExec(new Runnable(){

			@Override
			public void run() {
				final ListSelectionDialog dlg = createDialog(shell,bootList);
				// Get the users selection
		        if (dlg.open() == Window.OK) {

		            Object[] boot = dlg.getResult();

		            for (int idx = 0; idx < boot.length; idx++) {
		            	result[idx] = (IEmuProbeHandler) (boot[idx]);
		            }
		        }else{
		        	//The operation cancelled
		            return;  
		        }
			}
        	
        });
        
        return result;
	}
}
