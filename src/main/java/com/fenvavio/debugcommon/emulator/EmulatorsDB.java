/*
 * Finds the debug probes that can serve a project's target. getHandlers builds the probe handlers
 * once from the com.fenvavio.debugcommon extension point, filters them by host OS and caches them in a
 * static array. getAvailableEmulators runs getEmulatorInfo, which puts non-composite handlers
 * first and optionally keeps only the handler named by the caller. It boots each enabled handler
 * when needed and discovers its probes, falling back to XML parsing. It keeps the probes that suit
 * the target's processor, vendor and chip. Each call overwrites fAvailableEmulators.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.common.Emulators;
import com.fenvavio.debugcommon.emulator.common.EmulatorsFactory;
import com.fenvavio.debugcommon.emulator.common.NonServerEmulators;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.ICompositeEmulator;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IEmus;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.RunCommand;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class EmulatorsDB extends XMLParser {
	private static final String EXTENSION_ID = "com.fenvavio.debugcommon";
	private static final String ELEMENT_EMULATOR = "emulator";
	private static final String ATTRIBUTE_DRIVER = "driver";
	private static final String ATTRIBUTE_PLATFORM = "platform";
	private static final String ATTRIBUTE_OPTION = "option";

	public static final String OS_NAME = "os.name";

	/**
	 * Filled lazily by getHandlers and shared by all instances; volatile so threads reading the
	 * field directly see the array built under the lock.
	 */
	public static volatile IEmuProbeHandler[] probeHandlers = null;
	
	// Special emulator selections
	public static final int CANCEL_EMULATOR  = -3;
	public static final int NO_EMULATORS = -2;
	public static final int DEFAULT_EMULATOR = -1;

	/** The stub's option that lists the probes it reaches as emulators XML */
	private static final String LIST_OPTION = "-info-emu"; //$NON-NLS-1$

	private IEmus[] fAvailableEmulators;
	private final TargetConfig fTargetConfig;
	private final String fDialogTitle;

	/**
	 * Builds the list only on the first call and returns the same array afterwards, even when it
	 * is empty, so an empty registry is reported once and never rescanned.
	 */
	public static synchronized IEmuProbeHandler[] getHandlers() {
		if (probeHandlers == null) {
			String host = System.getProperty(OS_NAME);
			ArrayList<IEmuProbeHandler> handlers = new ArrayList<IEmuProbeHandler>();
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			for (IConfigurationElement e : reg.getConfigurationElementsFor(EXTENSION_ID)) {
				if (e.getName().equals(ELEMENT_EMULATOR)) {
					// check platform matches
					final String platform = e.getAttribute(ATTRIBUTE_PLATFORM);
					try {
						// The platform attribute is a regular expression over os.name, so
						// "Windows.*" accepts host "Windows 10"; a missing attribute accepts every
						// host.
						if ((platform == null) || host.matches(platform)) {
							IEmuProbeHandler handler = (IEmuProbeHandler)e.createExecutableExtension(ATTRIBUTE_DRIVER);
							String option = e.getAttribute(ATTRIBUTE_OPTION);
							if (option != null) {
								handler.setOption(option);
							}
							handlers.add(handler);
						}
					} catch (Exception err) {
						// A handler that cannot be created or configured is reported and skipped,
						// and the remaining elements are still scanned.
						Reporter.reportException(EmulatorsDB.class.getSimpleName(), err);
					}
				}
			}
			probeHandlers = handlers.toArray(new IEmuProbeHandler[handlers.size()]);
			if (probeHandlers.length == 0) {
				Reporter.reportError(EmulatorsDB.class.getSimpleName(), "Internal: No emulators defined");
			}
		}
		return probeHandlers;
	}

	public EmulatorsDB (String projectName, String dialogTitle) {
		this(TargetConfig.findTargetConfig(projectName), dialogTitle);
	}

	public EmulatorsDB (TargetConfig targetConfig, String dialogTitle) {
		fTargetConfig = targetConfig;
		fDialogTitle = dialogTitle;
	}

	private Object[] createFromCommand(final String command, final IProgressMonitor monitor) throws Exception {
		monitor.setTaskName(command);
			RunCommand run = new RunCommand();
			run.setNewlines(true);
			return parseXML(new ByteArrayInputStream(run.run(command).getBytes()), new EmulatorsFactory());
	}

	private IEmus[] findEmulators(IEmuProbeHandler handler, Object [] emuList) {
		// Only parsed emulator elements (iT_EMU) are kept, each wrapped as a NonServerEmulators bound to
		// the handler that produced it, in input order.
		Object [] items = AbstractXMLElement.findType(emuList, Emulators.iT_EMU);
		IEmus [] emulators = new IEmus[items.length];

		for (int i = 0; i < items.length; i++) {
			emulators[i] = new NonServerEmulators((Emulators) items[i], handler);
		}

		return emulators;
	}

	public IEmus[] getAvailableEmulators (TargetDiscovery targetDiscovery, String emuDetails, IProgressMonitor pm) {
		getEmulatorInfo(targetDiscovery, emuDetails, fTargetConfig, fDialogTitle, pm);
		return fAvailableEmulators;
	}

	/**
	 * Search for an attached EMU using ALL detection methods
	 */
	private void getEmulatorInfo(final TargetDiscovery targetDiscovery, String emuDetails, TargetConfig targetConfig, String title, IProgressMonitor pm) {
		// Without a target configuration no search runs, and getAvailableEmulators returns null
		// rather than an empty array.
		if (targetConfig == null) {
			fAvailableEmulators = null;
			return;
		}

		String proc = targetConfig.getProcessor();
		String vendor = targetConfig.getVendorPackage().getVendor();
		String part = targetConfig.getVendorPackage().getChip();

		ArrayList<IEmus> list = new ArrayList<IEmus>();

		IEmuProbeHandler[] probeHandlers = getHandlers();
		// The sort works in place on the cached array, so the simple-first order also holds for
		// every later caller of getHandlers.
		reorderListSimpleFirst(probeHandlers);

		//check for available handlers
		for (int i = 0; i < getHandlers().length; i++) {
			IEmuProbeHandler handler = probeHandlers[i];

			// When the caller names a probe, every other handler is skipped but still counts one
			// unit of progress.
			if  (emuDetails != null && !emuDetails.equals(handler.getName())){
				continue;
			}

			handler.initialize(targetDiscovery, targetConfig.getStubBasename());
			if (handler.isEnabled()) {


				pm.subTask(String.format("Trying: %s ", handler.getName()));

				boolean ready = true;
				boolean suitable = handler.isSuitableFor(proc, vendor, part);
				boolean booting = handler.requiresBoot();
				String bootFailure = null;

				// A boot failure marks the handler not ready and is reported with the exception's
				// message, its cause's message, or an empty string; the loop then moves on. A
				// successful boot is followed by a 500 ms pause before discovery.
				if (booting) {
					try {
						ready = handler.bootProbe(pm);
						Thread.sleep(500);
						booting = false;
					} catch (Exception e) {
						ready = false;
						bootFailure = e.getMessage();
						if (bootFailure == null && e.getCause() != null)
							bootFailure = e.getCause().getMessage();
						if (bootFailure == null)
							bootFailure = new String();
						Activator.getDefault().reportError(
								String.format("Error received while booting %s:\n%s",
										handler.getName(),
										bootFailure));
					}
				}

				if (ready) {
					try {
							IEmus[] items = getEmus(handler, pm);

						// Probes from a suitable handler go through shouldInclude; an unsuitable
						// handler that still found probes raises a warning dialog instead.
						if (suitable) {
							for (final IEmus item: items) {
								if (shouldInclude(handler, item, targetConfig)) {
									list.add(item);
								}
							}
						} else if (items.length > 0 || booting) {
							String message = String.format("%1$s does not support %2$s %3$s (%4$s)", handler.getName(), vendor, part, proc);
							Reporter.errorDialog(handler.getName(),
													"Debug probe not supported with this target",
													new Status(IStatus.WARNING, Activator.getDefault().getPluginID(), message));
						}
					} catch (Exception e) {
						// Discovery errors are only logged, so one failing handler cannot hide the
						// probes found by the others.
						Activator.getDefault().log("Error while trying " + handler.getName(), e);
					}
				}
			}
			pm.worked(1);
		}

		fAvailableEmulators = list.toArray(new IEmus[list.size()]);
	}

	private boolean shouldInclude(IEmuProbeHandler handler, IEmus iEmu, TargetConfig targetConfig) {
		if (!(handler instanceof ICompositeEmulator)) {
			// The match ignores case: "Cortex-M4" or "cortex-m33" drops plain NonServerEmulators,
			// while composite emulators are always kept.
			if (targetConfig.getProcessor().matches("(?i)cortex-m.*")) {
				// non-server emulators are filtered out for Cortex-M targets
				if (iEmu instanceof NonServerEmulators) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Arrays.sort on objects is stable, so non-composite handlers move ahead of composite ones and
	 * each group keeps its registry order.
	 */
	protected void reorderListSimpleFirst(IEmuProbeHandler[] probeHandlers) {
		Arrays.sort(probeHandlers, new Comparator<IEmuProbeHandler>() {

			@Override
			public int compare(IEmuProbeHandler o1, IEmuProbeHandler o2) {
				if (o1 instanceof ICompositeEmulator) {
					if (o2 instanceof ICompositeEmulator) {
						return 0;
					}
					return 1;
				} else {
					if (o2 instanceof ICompositeEmulator) {
						return -1;
					}
				}
				return 0;
			}
		});
	}

	private IEmus[] getEmus(IEmuProbeHandler handler, IProgressMonitor monitor) throws Exception {
		final IEmus[] foundEmus = handler.discoverEmulators(monitor);
		// A null result selects the XML-based fallback, while an empty array is returned as is.
		if (foundEmus != null)
			return foundEmus;
		return oldStyleDiscovery(handler, monitor);
	}

	private IEmus[] oldStyleDiscovery(IEmuProbeHandler handler, IProgressMonitor monitor) throws Exception {
		// read additional options for discovery, SWD mode only
		String additional = handler.getStubParameter(IJtagDiscovery.ConnectionType.DISCOVERY, IJtagDiscovery.WireType.SWD);
		if (additional == null) {
			additional = "";
		}
		// The stub of the handler lists the probes it reaches: "<stub> <parameter> -info-emu"
		File stub = Utils.findInDirs(handler.getStubExeName() + Utils.getExeExtension(), true);
		final String command = String.format("\"%s\" %s %s", stub.getAbsolutePath(), additional, LIST_OPTION); //$NON-NLS-1$
		monitor.subTask(String.format("Looking for %s", handler.getName()));
		return findEmulators(handler, createFromCommand(command, monitor));
	}

}
