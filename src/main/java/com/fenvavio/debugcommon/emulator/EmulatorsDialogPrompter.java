/*
 * Implements an Eclipse status handler that asks the user to pick an emulator. A caller passes a
 * PrompterInfo holding the parent shell and the emulator list as the source. The handler opens
 * EmulatorsDialog and returns whatever open() returns. A missing shell raises a CoreException with
 * code 150. Any other source returns CANCEL_EMULATOR boxed as an Integer.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.Activator;

import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.swt.widgets.Shell;

// Class which actually prompts the User as to what emulator to use.

public class EmulatorsDialogPrompter implements IStatusHandler {
	/**
	 * Holds the arguments, since handleStatus accepts only a single source object.
	 */
	public static class PrompterInfo {
		public Shell shell;
		public Emus[] emus;
		public PrompterInfo(Shell shell, Emus[] emus) {
			super();
			this.shell = shell;
			this.emus = emus;
		}
	}

	@Override
	public Object handleStatus(IStatus status, Object source) throws CoreException {
		if (source instanceof PrompterInfo) {
			PrompterInfo info = (PrompterInfo)source;
			if (info.shell == null) {
				IStatus error = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), 150,
						LaunchMessages.getString("CoreFileLaunchDelegate.No_Shell_available_in_Launch"), null); //$NON-NLS-1$
				throw new CoreException(error);
			} else {
				return new EmulatorsDialog(info.shell, info.emus, null, null, false).open();
			}
		}
		// Reached when the source is not a PrompterInfo, so callers see that as a cancel.
		return new Integer(EmulatorsDB.CANCEL_EMULATOR);
	}
	
}
