/*
 * Static reporting services: the platform log, trace output and the user's message and error
 * dialogs. The dialogs may be asked for from any thread (jobs among them): they run on the UI
 * thread and the caller waits for the answer.
 */
package com.fenvavio.utils.general;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

public class Reporter {

	private static ILog getLog() {
		return Platform.getLog(FrameworkUtil.getBundle(Reporter.class));
	}

	private static String getId() {
		return FrameworkUtil.getBundle(Reporter.class).getSymbolicName();
	}

	/**
	 * @return Whether the debug option of this id is on
	 */
	public static boolean isTracing(String id) {
		return "true".equalsIgnoreCase(Platform.getDebugOption(id)); //$NON-NLS-1$
	}

	public static void trace(String pluginId, String msg) {
		// without the platform (a standalone program) all trace goes to the output
		if (!Platform.isRunning() || Platform.inDebugMode() || isTracing(pluginId + "/debug")) { //$NON-NLS-1$
			System.out.println(pluginId + ": " + msg); //$NON-NLS-1$
		}
	}

	public static void trace(String pluginId, Throwable e) {
		if (Platform.inDebugMode() || isTracing(pluginId + "/debug")) { //$NON-NLS-1$
			e.printStackTrace(System.out);
		}
	}

	public static void log(Throwable e) {
		log(getId(), String.valueOf(e.getMessage()), e);
	}

	public static void log(String pluginId, String msg, Throwable e) {
		log(new Status(IStatus.ERROR, pluginId, msg, e));
	}

	public static void log(String msg) {
		log(new Status(IStatus.INFO, getId(), msg));
	}

	public static void log(IStatus status) {
		getLog().log(status);
	}

	public static Display getDisplay() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
	}

	/**
	 * @return The active workbench window's shell, or a display's active shell; called on the UI thread
	 */
	public static Shell getShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				return window.getShell();
			}
		}
		return getDisplay().getActiveShell();
	}

	/**
	 * Shows an error to the user and logs it.
	 */
	public static void reportError(String title, String msg) {
		getLog().log(new Status(IStatus.ERROR, getId(), title + ": " + msg)); //$NON-NLS-1$
		getDisplay().syncExec(() -> MessageDialog.openError(getShell(), title, msg));
	}

	/**
	 * Shows an exception to the user and logs it.
	 */
	public static void reportException(String title, Throwable e) {
		log(e);
		getDisplay().syncExec(() -> MessageDialog.openError(getShell(), title, e.toString()));
	}

	/** MessageDialog kinds by the style numbers the callers pass: 0 OK/Cancel, 1 Yes/No, 2 error, 3 information, 4 warning */
	private static final int[] KINDS = { MessageDialog.CONFIRM, MessageDialog.QUESTION, MessageDialog.ERROR,
			MessageDialog.INFORMATION, MessageDialog.WARNING };

	/**
	 * @param style 0 OK/Cancel, 1 Yes/No, 2 error, 3 information, 4 warning
	 * @return true when the user answers OK or Yes
	 */
	public static boolean showMessageBox(String title, String msg, int style) {
		AtomicBoolean result = new AtomicBoolean();
		getDisplay().syncExec(() -> result.set(MessageDialog.open(KINDS[style], getShell(), title, msg, SWT.NONE)));
		return result.get();
	}

	/**
	 * Makes the dialog of Reporter.errorDialog, so that a caller can give it other buttons.
	 */
	public interface IErrorDialogFactory {
		ErrorDialog createErrorDialog(Shell shell, String title, String message, IStatus status, int displayMask);
	}

	/**
	 * Shows the status in an error dialog.
	 */
	public static void errorDialog(String title, String msg, IStatus status) {
		getDisplay().syncExec(() -> ErrorDialog.openError(getShell(), title, msg, status));
	}

	/**
	 * Shows the status in the dialog that the factory makes.
	 * @param buttonMask 1 for OK, 2 for Cancel, 3 for both
	 * @return The id of the button that closed the dialog
	 */
	public static int errorDialog(String title, String msg, IStatus status, int buttonMask, IErrorDialogFactory factory) {
		AtomicInteger result = new AtomicInteger();
		getDisplay().syncExec(() -> result.set(factory.createErrorDialog(getShell(), title, msg, status, buttonMask).open()));
		return result.get();
	}

	/**
	 * Shows the message in the status line of the active part; null clears it.
	 */
	public static void statusMessage(String msg, boolean isError) {
		getDisplay().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IWorkbenchPart part = page == null ? null : page.getActivePart();
			IStatusLineManager status = null;
			if (part != null && part.getSite() instanceof IViewSite site) {
				status = site.getActionBars().getStatusLineManager();
			} else if (part != null && part.getSite() instanceof IEditorSite site) {
				status = site.getActionBars().getStatusLineManager();
			}
			if (status != null) {
				status.setErrorMessage(isError ? msg : null);
				status.setMessage(isError ? null : msg);
			}
		});
	}
}
