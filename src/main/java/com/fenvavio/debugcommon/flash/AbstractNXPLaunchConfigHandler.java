/*
 * Runs flash operations (program, erase and probe-specific actions) that subclasses supply as work
 * items, either from a launch-configuration tab or from a standalone flash dialog. The constructor
 * builds the option widgets and asks subclasses for work items. createControl lays the items out
 * as tabs, and initializeFrom, performApply and isValid move option values between the widgets and
 * the launch configuration. A run goes through scheduleOperation, which may ask for confirmation,
 * prepares a per-probe console and then runs or schedules the item. Probe output passes through
 * consoleLog, which reads a type code at the start of each line to pick color, visibility and
 * status reporting.
 */
package com.fenvavio.debugcommon.flash;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.TargetConfigDatabase;
import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.NXPLaunchConfigUtils;
import com.fenvavio.debugcommon.exceptions.FlashDialogException;
import com.fenvavio.debugcommon.interfaces.IDebugProbe;
import com.fenvavio.debugcommon.interfaces.ILaunchConfigHandler;
import com.fenvavio.debugcommon.ui.DropDownSelectionListener;
import com.fenvavio.debugcommon.ui.FlashCommandMessageDialog;
import com.fenvavio.debugcommon.ui.ProbesDialog;
import com.fenvavio.debugcommon.ui.properties.AbstractUIProperty;
import com.fenvavio.debugcommon.ui.properties.IDirtyable;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The base Launch Configuration Tab for Flash Programmer Handler.
 */
public abstract class AbstractNXPLaunchConfigHandler extends AbstractLaunchConfigurationTab implements ILaunchConfigHandler, IDirtyable {
    /**
     * Not final because openFlashDialog replaces it with a probe-specific title before
     * createControl runs, and the form heading and the folder listener read it afterwards.
     */
    private String tabName = Messages.AbstractNXPLaunchConfigHandler_0;

    /**
     * QUOTE wraps arguments in needQuoting; SPACE is the character whose presence forces that
     * quoting.
     */
    protected static final String QUOTE = "\""; //$NON-NLS-1$
    protected static final String SPACE = " "; //$NON-NLS-1$

    /**
     * Recreated on every createControl call, so it belongs to the form built most recently.
     */
    protected FormToolkit toolkit;

    private Composite fContents;

    /**
     * Set in initializeFrom and null until then; in that state getProject falls back to advProject
     * and hasExecutable reports false.
     */
    protected ILaunchConfigurationWorkingCopy wc;

    /**
     * Holds one tab per work item, in the order of items; each tab's data is the work item itself,
     * which the selection listeners cast back.
     */
    private CTabFolder folder;

    /**
     * Either the push button inside the form (tab mode) or the dialog's OK button relabelled as
     * Run (flash dialog mode); every use checks for null and most check for disposal.
     */
    private Button runButton;

    private Form form;

    /**
     * Switched to true by the flash dialog before it builds controls. It decides whether advanced
     * widgets are drawn and returned by getDynOptions, and whether createControl adds its own run
     * button.
     */
    protected boolean advancedOptions = false;

    private List<AbstractUIProperty> advOptions = new ArrayList<AbstractUIProperty>();

    private List<AbstractUIProperty> generalOptions = new ArrayList<AbstractUIProperty>();

    /**
     * True while controls are built or values are loaded, as reported by initializing().
     */
    private boolean initializing = true;

    /**
     * Fixed in the constructor; tabs are created from it by index, so tab i belongs to
     * items.get(i) until some tabs are disposed.
     */
    private List<AbstractFlashWorkItem> items;

    /**
     * Work item of the currently selected tab, set by the folder selection listener;
     * openFlashDialog clears it and schedules it when OK is pressed, and the repeat prompt in
     * operationDone reruns it.
     */
    protected AbstractFlashWorkItem advWorkItem;

    /**
     * Project given to openFlashDialog, returned by getProject only when no working copy exists.
     */
    private IProject advProject;

    private IDebugProbe advProbe;

    private Shell shell;

    /**
     * Remembered tab index, restored whenever the controls are rebuilt or reloaded.
     */
    private int lastSelection = 0;

    /**
     * Static, so consoles outlive handler instances; the keys use equals and hashCode below, so
     * all handlers with the same probe id share one console.
     */
    private static Map<ILaunchConfigHandler, MessageConsole> consoles = new HashMap<ILaunchConfigHandler, MessageConsole>();
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * consoleLog compares status text with this, ignoring case, and keeps such lines out of the
	 * information stream.
	 */
	private static final String MONITOR_COMMAND_COMPLETED = "monitor command completed."; //$NON-NLS-1$
	/**
	 * The order must stay 0 to 3, because a message type is used directly as an index into the
	 * colors and the message streams.
	 */
	public static final int iMSG_NORMAL = 0;
	public static final int iMSG_INFORMATION = 1;
	public static final int iMSG_WARNING = 2;
	public static final int iMSG_ERROR = 3;
	/**
	 * A color entry with this marker keeps the console's default color; createStreams skips
	 * setting a color for it.
	 */
	public static final int DEFAULT_COLOR = -1;
  /*
   * Console colors, indexed by the iMSG_* message types.
   */
    private static final int[] iMsgColor =
        {
        SWT.COLOR_DARK_GREEN,
        DEFAULT_COLOR,
        SWT.COLOR_DARK_YELLOW,
        SWT.COLOR_RED,
        };

    protected static String WORKSPACE_LOC = "MCUX_WORKSPACE_LOC"; //$NON-NLS-1$
    protected static String FLASH_DIR = "MCUX_FLASH_DIR"; //$NON-NLS-1$
    protected static String IDE_BIN = "MCUX_IDE_BIN"; //$NON-NLS-1$
    protected static String IDE_DIR = "MCUX_IDE_DIR"; //$NON-NLS-1$

    /**
     * One stream per color entry, created by createStreams for the current console; consoleLog
     * prints to the stream at the message type's index.
     */
    private MessageConsoleStream[] msgConsoleStream;

    private Label targetLabel;

    protected ScriptShell defaultShell = ScriptShell.C_SHELL;

    /**
     * Ids of the option widgets built in the constructor; scheduleOperation and operationDone read
     * their values through getOptionValue.
     */
    protected static final String ID_REPEAT_ON_COMPLETION = "com.nxp.mcuxpresso.flash.repeat"; //$NON-NLS-1$
    protected static final String ID_CONFIRM_COMMAND = "com.nxp.mcuxpresso.flash.confirm"; //$NON-NLS-1$
    protected static final String ID_CLEAR_CONSOLE = "com.nxp.mcuxpresso.flash.clear.console"; //$NON-NLS-1$
    public static final String ID_ADDITIONAL = "com.nxp.mcuxpresso.flash.additional"; //$NON-NLS-1$

    /*
     * Bit flags for interconsole message types
     */
    private static final int iNone=0x0000;
    /**
     * consoleLog combines these: iShowInConsole prints to the colored stream, iShowInStatus sends
     * the text to Reporter.statusMessage, and iIsError makes that status message an error.
     */
    private static final int iIsError=0x0001;
    private static final int iShowInStatus=0x0002;
    private static final int iShowInConsole=0x0004;
    private static final int iShowMainConsole=0x0008;

    /**
     * No code in this class assigns these after declaration. Every parsed line therefore starts
     * with console output on, while 'P' and 'X' lines stay hidden.
     */
    private boolean streamAll = true;
    private boolean showExtended = false;
    private boolean showProgressInLog = false;

    /**
     * Matches a line with a two-letter code, a colon and digits, followed later by ': ' and an
     * error or warning code. For example, 'Nc:12: load: Ed(3) bad' gives group 2 as 'Ed(3) bad'.
     */
    private Pattern fSubMessagePattern = Pattern.compile("([A-Z][a-z]:[0-9]+):.*: ([EW][a-z]\\([0-9]+\\).*)"); //$NON-NLS-1$

	/**
     * Creates the option widgets and the work items.
     */
    public AbstractNXPLaunchConfigHandler() {
	super();
	// The initial script shell follows the host OS; the shell menu in the confirmation dialog can
	// change it later.
	if (Utils.isWindows()) {
	    defaultShell = ScriptShell.COMMAND_SHELL;
	} else {
	    defaultShell = ScriptShell.BOURNE_SHELL;
	}

	// Advanced Details
	AbstractUIProperty widget = AbstractUIProperty.createString(this, ID_ADDITIONAL, Messages.AbstractNXPLaunchConfigHandler_11, "", //$NON-NLS-1$
	        Messages.AbstractNXPLaunchConfigHandler_21, null);
	// The additional-options string and the repeat flag are advanced: they are drawn only when
	// advancedOptions is set, and setDefaults and performApply skip them.
	widget.setAdvanced(true);
	widget.setSpan(2);
	advOptions.add(widget);

	widget = AbstractUIProperty.createBoolean(this, ID_REPEAT_ON_COMPLETION, Messages.AbstractNXPLaunchConfigHandler_24, false,
	        Messages.AbstractNXPLaunchConfigHandler_25);
	widget.setAdvanced(true);
	advOptions.add(widget);

	// Confirm-command (default off) and clear-console (default on) are general options, shown in
	// both modes.
	widget = AbstractUIProperty.createBoolean(this, ID_CONFIRM_COMMAND, Messages.AbstractNXPLaunchConfigHandler_3, false, Messages.AbstractNXPLaunchConfigHandler_4);
	generalOptions.add(widget);

	widget = AbstractUIProperty.createBoolean(this, ID_CLEAR_CONSOLE, Messages.AbstractNXPLaunchConfigHandler_26, true,
	        Messages.AbstractNXPLaunchConfigHandler_27);
	generalOptions.add(widget);

	// getWorkingItems calls abstract methods from this constructor, so subclass implementations
	// run before the subclass's own field initializers and constructor body.
	items = getWorkingItems();

    }

    public Image getImage() {
	return Activator.getDefault().getImage("flash16x16.gif"); //$NON-NLS-1$;
    }

    /**
     * @return the name
     */
    public String getName() {
	return tabName;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.ui.AbstractLaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
	// get the active Shell
	shell = getWorkbenchShell();

	toolkit = new FormToolkit(Display.getDefault());
	toolkit.paintBordersFor(parent);

	// Stays true until the end of the method, so initializing() reports true while the widgets are
	// created.
	initializing = true;

	ScrolledForm sc = toolkit.createScrolledForm(parent);
	sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	sc.setLayout(new FillLayout());

	form = sc.getForm();
	form.setLayout(new TableWrapLayout());
	form.getBody().setLayout(new TableWrapLayout());
	form.setText(tabName);
	toolkit.decorateFormHeading(form);
	form.setImage(Activator.getDefault().getImage("flash64x64.gif")); //$NON-NLS-1$

	// Left empty here; checkMCU later fills it with the chip name.
	targetLabel = new Label(form.getBody(), SWT.NONE);

	targetLabel.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

	fContents = toolkit.createComposite(form.getBody(), SWT.NONE);
	fContents.setLayout(new TableWrapLayout());

	fContents.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

	// When the subclass reports the GUI flash programmer as disabled, only an error message is
	// shown, and no folder, run button or option widgets exist.
	if (getGuiFlashProgrammerEnablement()) {
	    createProbeControl(fContents);

	    Composite section = AbstractUIProperty.createSection(fContents, Messages.AbstractNXPLaunchConfigHandler_5, Messages.AbstractNXPLaunchConfigHandler_6, 1, toolkit,
	            1);

	    folder = new CTabFolder(section, SWT.BORDER);

	    // In the flash dialog, the OK button relabelled in createButton takes the place of this
	    // run button.
	    if (!advancedOptions) {
		runButton = new Button(section, SWT.PUSH);
		runButton.setText(Messages.AbstractNXPLaunchConfigHandler_14);
		runButton.setImage(getImage());
		runButton.setLayoutData(new TableWrapData(TableWrapData.RIGHT, TableWrapData.BOTTOM));
		runButton.addSelectionListener(new SelectionAdapter() {
		    @Override
            public void widgetSelected(SelectionEvent e) {
			AbstractFlashWorkItem workItem = (AbstractFlashWorkItem) folder.getSelection().getData();
			// Disabled for the whole run; operationDone enables it again.
			runButton.setEnabled(false);
			try {
			    // The project is built first. The work item runs only when the build completed and
			    // no error markers remain; otherwise operationDone reports the failure and
			    // re-enables the button.
			    boolean buildCompleted = NXPLaunchConfigUtils.build(getProject(), EMPTY_STRING, wc);
			    if (isProjectSuccessfullyBuilt(getProject()) && buildCompleted) {
				scheduleOperation(workItem);
			    } else {
				operationDone(true, Messages.AbstractNXPLaunchConfigHandler_29, workItem);
			    }
			} catch (Exception e1) {
			    // An exception from building or scheduling is reported here, which also re-enables
			    // the button.
			    operationDone(true, Messages.LinkServerFlashWorkItem_8 + e1.getMessage(), workItem);
			}
		    }
		});
	    }

	    folder.setLayout(new TableWrapLayout());
	    folder.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
	    folder.setSimple(false);

	    folder.addSelectionListener(new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
		    AbstractFlashWorkItem workItem = (AbstractFlashWorkItem) folder.getSelection().getData();
		    // advWorkItem follows the selected tab in both modes, so the flash dialog's OK and the
		    // repeat prompt run whatever tab was selected last.
		    advWorkItem = workItem;

		    form.getMessageManager().removeAllMessages();
		    // The heading gains a second line with the work item's tooltip.
		    form.setText(tabName + "\n" + workItem.getTooltip()); //$NON-NLS-1$
		    if (runButton != null && !runButton.isDisposed()) {
			// Run stays disabled until the selected work item reports itself complete.
			runButton.setEnabled(workItem.isComplete());
		    }
		    updateProbeOptions(workItem);
		    // Stored so that rebuilding or reloading restores the same tab.
		    lastSelection = folder.getSelectionIndex();

		    // Revalidates the newly selected item's options and refreshes the launch dialog.
		    updateDialog();
		}
	    });

	    Display display = Display.getDefault();
	    // The selected tab's background fades from gray to white, vertically; the three
	    // percentages 25, 90 and 100 place the stops between the four colors.
	    folder.setSelectionBackground(new Color[] { display.getSystemColor(SWT.COLOR_GRAY), display.getSystemColor(SWT.COLOR_GRAY),
	            display.getSystemColor(SWT.COLOR_WHITE), display.getSystemColor(SWT.COLOR_WHITE), }, new int[] { 25, 90, 100 }, true);

	    // Tabs are created in the order of items; initializeFrom finds the tabs of unavailable
	    // items by their data.
	    for (AbstractFlashWorkItem workItem : items) {
		CTabItem item = new CTabItem(folder, SWT.NONE);
		item.setText(workItem.getName());
		item.setData(workItem);
		item.setControl(workItem.createContent(folder));

	    }

	    Composite sectionContainer = AbstractUIProperty.createSection(fContents, Messages.AbstractNXPLaunchConfigHandler_8, Messages.AbstractNXPLaunchConfigHandler_9,
	            3, toolkit, 1);

	    // Advanced widgets come first in the options section, and only in the flash dialog.
	    if (advancedOptions) {

		for (AbstractUIProperty widget : advOptions) {
		    // drawing widget
		    widget.create(sectionContainer);
		}
	    }

	    for (AbstractUIProperty widget : generalOptions) {
		// drawing widget
		widget.create(sectionContainer);
	    }

	    Composite placeholder = AbstractUIProperty.createSection(fContents, "", "", 3, toolkit, 1); //$NON-NLS-1$ //$NON-NLS-2$
	    placeholder.getParent().setVisible(false);
	} else {
	    form.getMessageManager().addMessage(null, Messages.AbstractNXPLaunchConfigHandler_15, null, IMessageProvider.ERROR);
	}

	sc.setContent(parent);

	// The minimum size of the scrolled form is the body's preferred size, so the form scrolls
	// instead of shrinking below it.
	Point size = form.getBody().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	sc.setMinSize(size.x, size.y);

	setControl(sc);
	initializing = false;
    }

    private static boolean isProjectSuccessfullyBuilt(IProject project) {
        boolean result = false;

        try {
            // Takes the highest severity among problem markers on the project and all its
            // descendants; anything below SEVERITY_ERROR, including no markers at all, counts as a
            // successful build.
            result = project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR;
        }
        catch(CoreException e) {
            // A failed marker query is logged and treated as a failed build, because result stays
            // false.
            ManagedBuilderCorePlugin.log(e);
        }

        return result;
    }


    protected List<AbstractFlashWorkItem> getWorkingItems() {
	// The order is program, then erase, then probe-specific items; null results are skipped, so a
	// subclass can leave out program or erase.
	List<AbstractFlashWorkItem> list = new ArrayList<AbstractFlashWorkItem>();

	AbstractFlashWorkItem item = getProgrammUI();
	if (item != null) {
	    list.add(item);
	}

	item = getEraseUI();
	if (item != null) {
	    list.add(item);
	}

	List<AbstractFlashWorkItem> items = getProbeSpecific();
	if (items != null) {
	    list.addAll(items);
	}

	return list;
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	// Stores every non-advanced dynamic option into the configuration; the second store argument
	// is true here and false in performApply.
	for (AbstractUIProperty widget : getDynOptions()) {
	    if (!widget.isAdvanced()) {
		widget.store(configuration, true);
	    }
	}
    }

    public void initializeFrom(ILaunchConfiguration configuration) {
	initializing = true;
	try {
	    // The working copy kept here is what getProject, hasExecutable, discovery and the build
	    // step read; if it cannot be obtained, the previous value stays.
	    wc = configuration.getWorkingCopy();
	} catch (CoreException e) {
	    Reporter.log(e);
	}

	// Each available item resets itself before tabs are pruned and widget values are loaded.
	for (AbstractFlashWorkItem item : items) {
	    if (item.isAvailable()) {
		item.setDefaults();
	    }
	}

	// Tabs are collected first and disposed afterwards; each tab holds its work item as its data,
	// since tabs disposed by an earlier call shift the indices.
	List<CTabItem> toRemove = new ArrayList<CTabItem>();
	if (folder != null) {
	    for (CTabItem tab : folder.getItems()) {
		if (!((AbstractFlashWorkItem) tab.getData()).isAvailable()) {
		    toRemove.add(tab);
		}
	    }

	    for (CTabItem item : toRemove) {
		item.dispose();
	    }
	    // Restoring the selection and firing a synthetic Selection event runs the folder listener,
	    // which sets advWorkItem, the heading, the run button state and the probe options.
	    folder.setSelection(lastSelection);
	    folder.notifyListeners(SWT.Selection, new Event());
	}

	// Widget values are read from the configuration last, after the work items set their defaults;
	// a failed read is logged and the remaining widgets still load.
	for (AbstractUIProperty widget : getDynOptions()) {
	    try {
		widget.load(configuration);
	    } catch (CoreException e) {
		Reporter.log(e);
	    }
	}

	initializing = false;
    }

    private void initializeAdvanced() {
	// Counterpart of initializeFrom for the flash dialog. With no launch configuration, probe
	// options that need a clean default are reset, and every widget, probe options included, loads
	// through its no-argument load.
	initializing = true;

	setProbeDefaults(getProject());

	for (AbstractFlashWorkItem item : items) {
	    if (item.isAvailable()) {
		item.setDefaults();
	    }
	}

	List<CTabItem> toRemove = new ArrayList<CTabItem>();
	if (folder != null) {
	    for (CTabItem tab : folder.getItems()) {
		if (!((AbstractFlashWorkItem) tab.getData()).isAvailable()) {
		    toRemove.add(tab);
		}
	    }

	    for (CTabItem item : toRemove) {
		item.dispose();
	    }
	    folder.setSelection(lastSelection);
	    folder.notifyListeners(SWT.Selection, new Event());
	}

	for (AbstractUIProperty widget : getDynOptions()) {
	    widget.load();
	}

	if (getProbeOptions() != null) {
	    for (AbstractUIProperty widget : getProbeOptions()) {
		widget.load();
	    }
	}

	initializing = false;
    }

    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
	// Writes only non-advanced widgets; advanced options exist only in the flash dialog and are
	// never stored in the configuration.
	for (AbstractUIProperty widget : getDynOptions()) {
	    if (!widget.isAdvanced()) {
		widget.store(configuration, false);
	    }
	}
    }

    private List<AbstractUIProperty> getDynOptions() {
	// Builds a fresh list on each call: advanced options (flash dialog only), then general
	// options, then the options of each available work item; items with null options contribute
	// nothing.
	List<AbstractUIProperty> options = new ArrayList<AbstractUIProperty>();
	if (advancedOptions) {
	    options.addAll(advOptions);
	}

	options.addAll(generalOptions);

		for (AbstractFlashWorkItem item : items) {
	    if (item.isAvailable()) {
		    	if (item.getOptions() != null) {
		            options.addAll(item.getOptions());
		    	}
	    	}
	}
	return options;
    }

    public abstract boolean getGuiFlashProgrammerEnablement();

    public IDebugProbe getAdvProbe() {
	return advProbe;
    }

    public List<AbstractUIProperty> getAdvOptions() {
	return advOptions;
    }

    public boolean isAdvancedOptions() {
	return advancedOptions;
    }

    /**
     * Dialog for advanced flash configurations
     * @param project
     * @param probe
     */
    public void openFlashDialog(IProject project, IDebugProbe probe) {
        // advProject lets getProject work without a launch configuration; advWorkItem is cleared
        // so that only a tab selected in this dialog can be scheduled.
        advProject = project;
        advWorkItem = null;
        advProbe = probe;
        // A launch the handler served before does not carry over into the dialog.
        wc = null;

        Dialog dialog = new Dialog(shell) {
            @Override
            protected void configureShell(Shell newShell) {
                super.configureShell(newShell);
                newShell.setText("GUI Flash Tool"); //$NON-NLS-1$
            }

            protected boolean isResizable() {
                return true;
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                // The title and advanced mode must be set before createControl, which reads both
                // to choose the heading, the widgets to draw and whether to add its own run
                // button.
                tabName = Messages.AbstractNXPLaunchConfigHandler_16 + getProbeName();
                advancedOptions = true;
                createControl(parent);
                // Selecting the remembered tab fires the listener that sets advWorkItem.
                if (folder != null) {
                    folder.setSelection(lastSelection);
                    folder.notifyListeners(SWT.Selection, new Event());
                }
                form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

                // Loads widget values once the controls exist; this fires the selection listener
                // again.
                initializeAdvanced();

                updateDialog();

                return form;
            }

            @Override
            protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
                // create Button "Run" for Flash dialog
                if (id == IDialogConstants.OK_ID) {
                    // The OK button becomes Run and is kept in runButton so validation can enable
                    // or disable it; when the flash programmer is disabled, no OK button is
                    // created.
                    if (getGuiFlashProgrammerEnablement()) {
                        runButton = super.createButton(parent, id, Messages.AbstractNXPLaunchConfigHandler_17, defaultButton);
                        updateDialog();
                        return runButton;
                    } else {
                        return null;
                    }
                }
                return super.createButton(parent, id, label, defaultButton);
            }
        };

        dialog.setBlockOnOpen(true);
        // Blocks until the dialog closes; only OK schedules the item chosen in the dialog, and
        // scheduling errors are logged and shown.
        if (dialog.open() == Dialog.OK) {
            try {
                scheduleOperation(advWorkItem);
            } catch (Exception e) {
                Reporter.log(e);
                operationDone(true, Messages.LinkServerFlashWorkItem_8 + e.getMessage(), advWorkItem);
            }
        }
    }

    public boolean initializing() {
	return initializing;
    }

    /**
     * Clears the form messages and validates only in advanced mode with a selected item that has
     * options: the item's options first, then the probe options. The first FlashDialogException is
     * attached to its control and disables Run; if all pass, Run is enabled. Outside advanced mode
     * the button is left as it is.
     */
    public void updateDialog() {
	updateLaunchConfigurationDialog();

	form.getMessageManager().removeAllMessages();

	if (isAdvancedOptions() && advWorkItem != null && advWorkItem.getOptions() != null) {
	    if (runButton != null && !runButton.isDisposed()) {
		runButton.setEnabled(true);
	    }

	    List<AbstractUIProperty> options = new ArrayList<AbstractUIProperty>();
	    options.addAll(advWorkItem.getOptions());
	    if (getProbeOptions() != null) {
		options.addAll(getProbeOptions());
	    }

	    for (AbstractUIProperty widget : options) {
		try {
		    widget.isValid();
		} catch (FlashDialogException e) {
		    form.getMessageManager().addMessage(e.getControl(), e.getMessage(), null, IMessageProvider.ERROR, e.getControl());

		    form.getMessageManager().update();
		    if (runButton != null && !runButton.isDisposed()) {
			runButton.setEnabled(false);
		    }
		    return;
		}
	    }
	    return;
	}
    }

    /**
     * Checks dynamic options, then probe options; the first FlashDialogException becomes the tab's
     * error message and disables Run. Otherwise the tab is valid only if the superclass agrees and
     * the program file exists, and Run follows that result.
     */
    public boolean isValid(ILaunchConfiguration launchConfig) {
	for (AbstractUIProperty widget : getDynOptions()) {
	    try {
		widget.isValid();
	    } catch (FlashDialogException e) {
		setErrorMessage(e.getMessage());
		if (runButton != null) {
		    runButton.setEnabled(false);
		}
		return false;
	    }
	}

	if (getProbeOptions() != null) {
	    for (AbstractUIProperty widget : getProbeOptions()) {
		try {
		    widget.isValid();
		} catch (FlashDialogException e) {
		    setErrorMessage(e.getMessage());
		    if (runButton != null) {
			runButton.setEnabled(false);
		    }
		    return false;
		}
	    }
	}

	setErrorMessage(null);
	boolean valid = super.isValid(launchConfig);

	valid = valid && hasExecutable();

	if (runButton != null && !runButton.isDisposed()) {
	    runButton.setEnabled(valid);
	}
	return valid;
    }

    /**
     * The program path is resolved relative to the project: program 'Debug/app.axf' in project
     * 'demo' checks demo/Debug/app.axf. A missing working copy, an empty project name or a failed
     * read all give false.
     */
    protected boolean hasExecutable() {
	ILaunchConfigurationWorkingCopy wc = getWorkingCopy();
	if (wc != null) {
	    try {
		String file = wc.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", EMPTY_STRING); //$NON-NLS-1$
		String projectName = wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING); //$NON-NLS-1$
		if (projectName.isEmpty()) {
		    return false;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(projectName);
		return project.getFile(new Path(file)).exists();
	    } catch (CoreException e1) {
		Reporter.log(e1);
		return false;
	    }
	}
	return false;
    }

    public ILaunchConfigurationWorkingCopy getWorkingCopy() {
	return wc;
    }

    /**
     * Throws, with the project name in the message, when no target config matches the project. The
     * chip label is set inside syncExec so this can be called off the UI thread, and the label may
     * already be disposed. Returns null without error when there is no project.
     */
    public TargetConfig checkMCU() throws Exception {
	if (getProject() != null) {
	    final TargetConfig targetConfig = TargetConfig.findTargetConfig(getProject().getName());
	    if (targetConfig == null) {
		String projectName = null;
		projectName = getProject().getName();

		throw new Exception(String.format(Messages.AbstractNXPLaunchConfigHandler_18, projectName));
	    }

	    Display.getDefault().syncExec(new Runnable() {
		public void run() {
		    if (targetLabel != null && !targetLabel.isDisposed()) {
			targetLabel.setText(Messages.AbstractNXPLaunchConfigHandler_30 + targetConfig.getVendorPackage().getChip());
		    }
		}
	    });
	    return targetConfig;
	}
	return null;
    }

    /**
     * Discover
     * @throws Exception
     */
    public void discovery() throws Exception {
        final IProject project = getProject();
        final ILaunchConfiguration launchConfig = getWorkingCopy();
        // The probe dialog must run on the UI thread through syncExec, so this one-element array
        // carries the outcome out of the Runnable; an exception is thrown afterwards if it ended
        // false.
        final boolean[] result = new boolean[1];
        result[0] = true;

        Display.getDefault().syncExec(new Runnable() {
            public void run() {

	    try {
		String emuDetails = null;
		if (launchConfig != null) {
		    emuDetails = launchConfig.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", (String) null); //$NON-NLS-1$
		}
		if (emuDetails != null) {
		    // A blank stored detail string is treated as absent, and it marks the discovery as
		    // failed unless a probe is chosen afterwards.
		    if (emuDetails.trim().isEmpty()) {
			emuDetails = null;
			result[0] = false;
		    }
		}

        		IDebugProbe probe = null;
		// The dialog appears when no details are stored or checkProbe rejects them; its handler
		// list holds only the handler registered for this probe id.
		if (emuDetails == null || !checkProbe(null, project, launchConfig)) {
		    List<ILaunchConfigHandler> extensions = new ArrayList<ILaunchConfigHandler>();
		    extensions.add(NXPLaunchConfigUtils.findHandle(getProbeId()));
		    ProbesDialog dialog = new ProbesDialog(extensions, shell, project, launchConfig, emuDetails, false,
			    true, true, true);

		    if (dialog.open() == Dialog.OK) {
                probe = dialog.getResult();
                result[0] = true;
            }
                     else {
                     result[0] = false;
                    }
            // Only probes flagged for saving are remembered, keyed by probe id plus serial, and
            // their serial is written back to a saved copy of the configuration.
            if (probe != null && probe.isSaveState()) {
                setProbe(new ILaunchConfiguration[] {launchConfig}, getProbeId() + probe.getProbeSerial(), probe);
                if (launchConfig != null) {
                    ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
                    setSerial(probe, wc, emuDetails);

                    wc.doSave();

                }
            }
                }
		} catch (CoreException e) {
		    Reporter.log(e);
		}
            }
        });

        if (!result[0]) {
		throw new Exception(Messages.AbstractNXPLaunchConfigHandler_19);
	}
    }

    protected void setProbeInfo(IDebugProbe probe, ILaunchConfiguration launch) {
	try {
	    // Writes the probe name, type and manufacturer into a fresh working copy and saves it at
	    // once; any failure is logged.
	    ILaunchConfigurationWorkingCopy wc = launch.getWorkingCopy();
	    wc.setAttribute("com.nxp.mcuxpresso.ide.probe.name", probe.getProbeName()); //$NON-NLS-1$
	    wc.setAttribute("com.nxp.mcuxpresso.ide.probe.type", probe.getProbeType()); //$NON-NLS-1$
	    wc.setAttribute("com.nxp.mcuxpresso.ide.probe.manufacturer", probe.getProbeManufacturer()); //$NON-NLS-1$

		wc.doSave();
	} catch (Exception e) {
	    Reporter.log(e);
	}
    }

    /**
     * Prefers the project named in the working copy and returns null for an empty name; with no
     * working copy it returns advProject. root.getProject only makes a handle, so the project may
     * not exist.
     */
    public IProject getProject() {
	ILaunchConfigurationWorkingCopy wc = getWorkingCopy();

		if (wc != null) {
		String projectName = EMPTY_STRING;
		try {
		    projectName = wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING); //$NON-NLS-1$
		    if (projectName.isEmpty()) {
			return null;
		    }
		} catch (CoreException e1) {
		    Reporter.log(e1);
		}

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		return root.getProject(projectName);
	}

	return advProject;
    }

    /**
     * Returns null when there is no active workbench window, as happens when called off the UI
     * thread.
     */
    public Shell getWorkbenchShell() {
	IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	if (window == null) {
	    return null;
	}
	return window.getShell();
    }

    /**
     * Runs on the UI thread. A null message shows nothing, an error shows an error dialog, and
     * success shows information or, with the repeat option on, asks whether to run advWorkItem
     * again. The run button is re-enabled in every case.
     */
    public void operationDone(final boolean error, final String message, final AbstractFlashWorkItem workItem) {
	Display.getDefault().syncExec(new Runnable() {
	    public void run() {
		if (message != null) {
		    if (error) {
			MessageDialog.openError(shell, workItem.getTooltip(), message);
		    } else {
			// getOptionValue gives null for a missing or disabled option, which counts as false
			// here.
			if (Boolean.TRUE.equals(getOptionValue(ID_REPEAT_ON_COMPLETION, advOptions))) {
			    if (MessageDialog.openQuestion(shell, workItem.getTooltip(), message + "\n" + Messages.AbstractNXPLaunchConfigHandler_32)) { //$NON-NLS-1$
				try {
				    scheduleOperation(advWorkItem);
				} catch (Exception e) {
				    Reporter.log(e);
				    operationDone(true, Messages.LinkServerFlashWorkItem_8 + e.getMessage(), advWorkItem);
				}
			    }
			} else {
			    MessageDialog.openInformation(shell, workItem.getTooltip(), message);
			}
		    }
		}
		if (runButton != null && !runButton.isDisposed()) {
		    runButton.setEnabled(true);
		}
	    }
	});
    }

    protected String getSpecificLabel() {
	return null;
    }

    /**
     * Steps in order: build the command and script, let the user confirm or edit them if asked to,
     * prepare and write to the console, store the final texts on the item, then run it.
     */
    protected void scheduleOperation(final AbstractFlashWorkItem workItem) throws Exception {
	String command = workItem.buildCommand();
	String script = workItem.buildSpecificScript();

	final String dialogCommand = command;

	// The target config is passed to cleanCommand to produce the command preview.
	final TargetConfig targetConfig = TargetConfigDatabase.getDefault().findTargetConfig(getProject().getName());

	if (Boolean.TRUE.equals(getOptionValue(ID_CONFIRM_COMMAND, generalOptions))) {
	    FlashCommandMessageDialog dialog = FlashCommandMessageDialog.openOkCancelConfirm(shell, workItem.getTooltip(), Messages.AbstractNXPLaunchConfigHandler_22, command, script,
	            getSpecificLabel(), new FlashCommandMessageDialog.FlashCommandDialogCustomArea() {

		// Custom area of the confirmation dialog: a read-only preview of the command cleaned for
		// the chosen shell, a copy button and a shell menu.
		Text text;

		FlashCommandMessageDialog dialog;

		public void updateCustomArea(String content) {
		    // Uses the shared defaultShell, so the shell chosen last persists for later runs of
		    // this handler.
		    updateCustomArea(content, defaultShell);
		}

		public void updateCustomArea(String content, ScriptShell shell) {
		    // A null result from cleanCommand leaves the preview unchanged.
		    String cleaned = cleanCommand(content, targetConfig, shell);
		    if (cleaned != null) {
			text.setText(cleaned);
		    }
		}

		public void createCustomArea(Composite parent) {
		    String cleaned = cleanCommand(dialogCommand, targetConfig, defaultShell);

		    // When cleanCommand returns null, the preview, copy button and shell menu are not
		    // created at all.
		    if (cleaned != null) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			composite.setLayoutData(layoutData);

			Label label = new Label(composite, SWT.NONE);
			label.setText(Messages.AbstractNXPLaunchConfigHandler_33);

			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			label.setLayoutData(layoutData);

			text = new Text(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.WRAP);

			FontDescriptor fontDescriptor = FontDescriptor.createFrom(text.getFont()).setStyle(SWT.ITALIC);

			text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

			Font font = fontDescriptor.createFont(text.getDisplay());

			text.setFont(font);

			text.setEditable(false);
			layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The preview is fixed at a minimum of 150 pixels high and 500 wide.
			layoutData.heightHint = 150;
			layoutData.minimumHeight = 150;
			layoutData.widthHint = 500;
			layoutData.minimumWidth = 500;
			text.setLayoutData(layoutData);
			text.setText(cleaned);

			ToolBar tb = new ToolBar(composite, SWT.VERTICAL | SWT.FLAT);
			tb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

			ToolItem item = new ToolItem(tb, SWT.NONE);
			item.setToolTipText(Messages.AbstractNXPLaunchConfigHandler_34);
			item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_COPY));
			item.addSelectionListener(new SelectionAdapter() {
			    public void widgetSelected(SelectionEvent e) {
				// Copies the cleaned preview text, not the dialog's editable command, to the
				// system clipboard.
				Clipboard cb = new Clipboard(e.widget.getDisplay());
				try {
				    String textData = text.getText();
				    TextTransfer textTransfer = TextTransfer.getInstance();
				    cb.setContents(new Object[] { textData }, new Transfer[] { textTransfer });
				} finally {
				    cb.dispose();
				}
			    }
			});

			item = new ToolItem(tb, SWT.DROP_DOWN);
			item.setToolTipText("Select the shell for the script to be generated"); //$NON-NLS-1$
			item.setImage(Activator.getDefault().getImage("shell.gif")); //$NON-NLS-1$
			DropDownSelectionListener listener = new DropDownSelectionListener(item);

			// Each menu entry stores its shell in defaultShell and recleans the dialog's current
			// content; the last argument marks the entry that matches the current shell.
			listener.add(ScriptShell.C_SHELL.value(), new DropDownSelectionListener.IDDExecute() {

			    public void executeCommand(String text) {
				defaultShell = ScriptShell.C_SHELL;
				updateCustomArea(dialog.getContent(), defaultShell);
			    }

			}, defaultShell == ScriptShell.C_SHELL);


			listener.add(ScriptShell.BOURNE_SHELL.value(), new DropDownSelectionListener.IDDExecute() {

			    public void executeCommand(String text) {
				defaultShell = ScriptShell.BOURNE_SHELL;
				updateCustomArea(dialog.getContent(), defaultShell);
			    }

			}, defaultShell == ScriptShell.BOURNE_SHELL);


			listener.add(ScriptShell.POWERSHELL.value(), new DropDownSelectionListener.IDDExecute() {

			    public void executeCommand(String text) {
				defaultShell = ScriptShell.POWERSHELL;
				updateCustomArea(dialog.getContent(), defaultShell);
			    }

			}, defaultShell == ScriptShell.POWERSHELL);

			listener.add(ScriptShell.COMMAND_SHELL.value(), new DropDownSelectionListener.IDDExecute() {

			    public void executeCommand(String text) {
				defaultShell = ScriptShell.COMMAND_SHELL;
				updateCustomArea(dialog.getContent(), defaultShell);
			    }

			}, defaultShell == ScriptShell.COMMAND_SHELL);

			item.addSelectionListener(listener);
		    }

		}

		// Receives the owning dialog so the menu entries can read its current content.
		public void setDialog(FlashCommandMessageDialog dialog) {
		    this.dialog = dialog;
		}

	    });

	    // Cancel ends the operation with no message, which only re-enables Run.
	    if (dialog.getReturnCode() != Dialog.OK) {
		operationDone(false, null, workItem);
		return;
	    }

	    // The user may have edited the texts, so the dialog's versions replace the generated ones.
	    command = dialog.getContent();
	    script = dialog.getScriptContent();

	}

		MessageConsole console = getConsole();

	if (Boolean.TRUE.equals(getOptionValue(ID_CLEAR_CONSOLE, generalOptions))) {
	    console.clearConsole();
	}
	console.activate();
	// Header line with the item name, its tooltip and the current time, printed in the normal,
	// dark green stream.
	String msg = NLS.bind(Messages.AbstractNXPLaunchConfigHandler_35, new Object[] { workItem.getName(), workItem.getTooltip(), new Date() });
	consoleLog(msg, iMSG_NORMAL);

	// The final command and script are stored on the item before it runs.
	workItem.setCommand(command);
	workItem.setSpecificScript(script);

	// Inside the launch dialog the item runs forked and cancelable under the dialog's progress
	// monitor, and errors are logged; without that dialog, as in the flash dialog, the item
	// schedules itself.
	if (getLaunchConfigurationDialog() != null) {
	    try {
		getLaunchConfigurationDialog().run(true, true, new IRunnableWithProgress() {
		    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			workItem.run(monitor);
		    }
		});
	    } catch (InvocationTargetException e) {
		Reporter.log(e);
	    } catch (InterruptedException e) {
		Reporter.log(e);
	    }
	} else {
	    workItem.schedule();
	}
    }

    /**
     * One console per probe id (see equals); on first use it is created, given colored streams
     * and registered.
     */
    private MessageConsole getConsole() {
	MessageConsole console = consoles.get(this);
	if (console == null) {
	    console = new MessageConsole(Messages.AbstractNXPLaunchConfigHandler_23 + getProbeName(), ImageDescriptor.createFromImage(getImage()));
	    createStreams(console);
	    addConsole(console);
	}
	return console;
    }

     /**
      * Creates one stream per color entry at once so consoleLog can print immediately, and sets
      * their colors later on the UI thread, because Display.getCurrent returns a display only
      * there.
      */
     private void createStreams(MessageConsole console)
         {
         msgConsoleStream = new MessageConsoleStream[iMsgColor.length];
         for (int i=0; i<iMsgColor.length; i++)
             msgConsoleStream[i] = console.newMessageStream();

         Display.getDefault().asyncExec(
             new Runnable() {
                public void run()
                 {
                 for (int i = 0; i < iMsgColor.length; i++) {
                    if (iMsgColor[i] != DEFAULT_COLOR)
                         {
                         Color color = Display.getCurrent().getSystemColor(iMsgColor[i]);
                         msgConsoleStream[i].setColor(color);
                         }
                     }
                 }
            });
         }

    /**
     * Returns the value of the first enabled option with the given id, or null when none matches
     * or it is disabled; a disabled clear-console option gives null, so the console is not
     * cleared.
     */
    public static Object getOptionValue(String id, List<AbstractUIProperty> list) {
	for (AbstractUIProperty option : list) {
	    if (option.getId().equals(id) && option.isEnabled()) {
		return option.getValue();
	    }
	}

	return null;
    }

    /**
     * Does nothing if the console manager already holds this console; otherwise registers it and
     * records it under this handler's probe id.
     */
    private void addConsole(MessageConsole console) {
	for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
	    if (c.equals(console)) {
		return;
	     }
	}

	ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
	consoles.put(this, console);
    }

    /**
     * Callers pass one past a separator at index 2 or 4, so msgStart is 3 or 5. For 'E :FAILED: no
     * probe', errCode is 'E' and errTxt is 'FAILED: no probe', which is logged as 'FAILED: no
     * probe (E)'.
     */
    private int handleError(String text, int flags, int msgStart)
        {
        flags |= iIsError|iShowInStatus|iShowInConsole;
        final String errTxt = text.substring(msgStart).trim();
        final String errCode = text.substring(0, msgStart-2);
        Reporter.log(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), errTxt + " (" + errCode + ")")); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        return flags;
        }

    /**
     * Takes the first ':', or the first '.' if there is no colon, and accepts it only at index 2
     * or 4: 'Ns: ready' gives 2, while 'Flash: done' gives 5 and so -1.
     */
    private int getSeparatorPos(String msg)
    {
        int sep = msg.indexOf(':');
        if (sep < 0)
            sep = msg.indexOf('.');
        if ((sep == 2) || (sep == 4))
            return sep;
        return (-1);
    }

     /**
      * The whole line must match; only the trailing error or warning part is returned.
      */
     private String findSubMessage(String statusMsg)
     {
         Matcher m = fSubMessagePattern.matcher(statusMsg);
         if (m.matches())
             return m.group(2);
         return null;
     }

    /**
     * Lines without a type code at the start are printed whole in the stream of the caller's type.
     * The type argument must be one of the iMSG values, because it indexes the streams.
     */
    public void consoleLog(String line, int type)
        {
        // Streams are created lazily for this handler's console when none exist yet; the console
        // itself is created when a line comes before the first run (the bin conversion).
        if (msgConsoleStream == null)
            {
            if (consoles.get(this) == null)
                getConsole();
            else
                createStreams(consoles.get(this));
            }

        int flags, flagsDefault;
        boolean warningAsNote = CRTDebugUtils.getWarningAsNote();

        flagsDefault = iNone;
        String text = line.trim();
        if ((text != null) && (!text.equals(EMPTY_STRING)))
            {
            flags = flagsDefault;
            if (streamAll)
                flags |= iShowInConsole;

            // Untyped 'WARNING:' and 'FAILED:' lines are rewritten with 'W ' and 'E ' codes, so
            // they are classified as a warning and an error.
            text = text.replace("WARNING:", "W :WARNING:"); //$NON-NLS-1$ //$NON-NLS-2$
            text = text.replace("FAILED:", "E :FAILED:"); //$NON-NLS-1$ //$NON-NLS-2$
            int sepPos = getSeparatorPos(text);
            final int msgStart = sepPos + 1;
            char sep = ' ';
            if (sepPos > 0)
                sep = text.charAt(sepPos);
            String statusMsg = text.substring(msgStart).trim();
            if ((sep == ':') || (sep == '.'))
                {
                // The second character refines the first, as in the 'Os' and 'Nc' codes, which are
                // always shown.
                char subType = text.charAt(1);
                // Do we know this type of message?
                char mainType = text.charAt(0);
                switch (mainType)
                    {
                    case 'C':
                    case 'N':
                    case 'O':
                        flagsDefault = iNone;
                        if ((mainType == 'O') && (subType == 's'))
                            flagsDefault = iShowInConsole;
                        if ((mainType == 'N') && (subType == 'c'))
                            flagsDefault = iShowInConsole;

                        /* messages carrying an error or warning sub message are reported as errors */
                        String subMessage = findSubMessage(text);
                        // With a sub message the line is reported as an error; otherwise it is
                        // information, except for the monitor-command-completed text.
                        if (subMessage != null)
                            {
                            type = iMSG_ERROR;
                            flags = handleError(text, flags, msgStart);
                            }
                        else
                            {
                            /* Strip off the formatting code */
                            if ((mainType == 'C') && ((statusMsg.charAt(0) == 'v')))
                                statusMsg = statusMsg.substring(2);
                            // the monitor command completion message is not shown as information
                            if (!statusMsg.equalsIgnoreCase(MONITOR_COMMAND_COMPLETED)) {
                                flags |= iShowInConsole;
                                // info
                                type = iMSG_INFORMATION;
                            }
                            }
                        break;

                      // The leading token up to the first space is dropped, so 'E :FAILED: no
                      // probe' prints 'no probe' in red and logs 'FAILED: no probe (E)'.
                      case 'E':
                            flagsDefault = iNone;
                            type = iMSG_ERROR;
                            flags = handleError(text, flags, msgStart);
                            // strip off e(code)
                            int space = statusMsg.indexOf(' ');
                            if (space > 0)
                                statusMsg = statusMsg.substring(space).trim();
                            break;
                      // 'L' lines are always printed, in the caller's type stream.
                      case 'L':
                            flagsDefault = iNone;
                            flags |= iShowInConsole;
                            break;
                        // Progress lines reach the console only when showProgressInLog is set.
                        case 'P':
                            flagsDefault = iNone;
                            if (showProgressInLog)
                                flags |= iShowInConsole;
                            break;
                        // Status lines go to the status bar as errors: 'S+' replaces the text with
                        // a waiting-for-input note, and any other 'S' line leaves statusMsg null.
                        case 'S':
                            flagsDefault = iNone;
                            statusMsg = null;
                            if (subType == '+')
                                {
                                flags |= iShowMainConsole;
                                statusMsg = "Waiting for input..."; //$NON-NLS-1$
                                }
                            flags |= (iShowInStatus|iIsError);
                            break;
                        // Warnings print in the warning color, or in the information stream when
                        // the warning-as-note preference is set.
                        case 'W':
                            flagsDefault = iNone;
                            // Show warnings as notes if WarningAsNotes is enabled in preference page
                            if (warningAsNote) {
                                flags |= iShowInConsole;
                                type = iMSG_INFORMATION;
                            } else {
                                type = iMSG_WARNING;
                                flags |= iShowInConsole;
                            }
                            break;
                        case 'X':
                            flagsDefault = iNone;
                            if (showExtended)
                                flags |= iShowInConsole;
                            break;
                    }
                }
                // Printing uses the type as the stream index, after the switch may have reassigned
                // it; a status line without text ('S' other than 'S+') only clears the status bar.
                if ((flags & iShowInConsole) != iNone && statusMsg != null)
                    msgConsoleStream[type].println(statusMsg);
                if ((flags & iShowInStatus) != iNone)
                    {
                    final boolean isError = ((flags & iIsError) == iIsError);
                    Reporter.statusMessage(statusMsg, isError);
                    }
            }
        }

    /**
     * Returns the given probe untouched when it is non-null; null is also returned when checkProbe
     * accepts the stored details. Otherwise it shows the probe dialog, throws a cancel
     * DebugException on cancel, and saves probes flagged for saving along with their serial.
     */
    public IDebugProbe promptDiscovery(IDebugProbe probe, IProject project, ILaunchConfiguration launchConfig, ILaunchConfiguration[] current) throws CoreException {

	String emuDetails = null;
	if (launchConfig != null) {
	    emuDetails = launchConfig.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", (String) null); //$NON-NLS-1$
	}
	if (emuDetails != null) {
	    if (emuDetails.trim().isEmpty()) {
		emuDetails = null;
	    }
	}

	if (probe == null) {
	    if (emuDetails == null || !checkProbe(probe, project, launchConfig)) {
		List<ILaunchConfigHandler> extensions = new ArrayList<ILaunchConfigHandler>();
		extensions.add(NXPLaunchConfigUtils.findHandle(getProbeId()));
		ProbesDialog dialog = new ProbesDialog(extensions, shell, project, launchConfig, emuDetails, false, true, true, true);

		if (dialog.open() == Dialog.OK) {
		    probe = dialog.getResult();
		} else {
		    throw new DebugException(Status.CANCEL_STATUS);
		}
		if (probe != null && probe.isSaveState()) {
		    setProbe(current, getProbeId() + probe.getProbeSerial(), probe);

		    if (launchConfig != null) {
			ILaunchConfigurationWorkingCopy wc = launchConfig.getWorkingCopy();
			setSerial(probe, wc, emuDetails);

			wc.doSave();

		    }
		} else if (probe == null) {
		    return null;
		}
	    }

	}
	return probe;
    }

    /**
     * Variable reference syntax: 'FLASH' becomes '$FLASH' for both Unix shells and PowerShell, and
     * '%FLASH%' for the command shell.
     */
    protected String useVar(String var, ScriptShell shell)
    {
        switch (shell) {
        case C_SHELL:
            return "$" + var; //$NON-NLS-1$
        case BOURNE_SHELL:
            return "$" + var; //$NON-NLS-1$
        case POWERSHELL:
            return "$" + var; //$NON-NLS-1$
        case COMMAND_SHELL:
            return "%" + var + "%"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Handlers are equal when their probe ids match, which lets the static consoles map share one
     * console per probe id; hashCode uses the same id.
     */
    @Override
    public boolean equals(Object obj) {
	if (obj instanceof AbstractNXPLaunchConfigHandler) {
	    return getProbeId().equals(((AbstractNXPLaunchConfigHandler) obj).getProbeId());
	}
	return super.equals(obj);
    }

    @Override
    public int hashCode() {
	return getProbeId().hashCode();
    }

    /**
     * Resets the probe options that require a clean default to their default values.
     */
    protected void setProbeDefaults(IProject project) {
	// Probe options may be null, in which case nothing is reset.
	if (getProbeOptions() != null) {
	    for (AbstractUIProperty option : getProbeOptions()) {
		if (option.isCleanDefault()) {
		    option.setValue(option.getDefaultValue());
		}
	    }

	    return;
	}
    }

    // string used in variable declarations
    protected String addEqual(ScriptShell shell)
    {
         // Used together with addSet, a variable X is declared as 'set X=' in the C shell and
         // command shell, 'X=' in the Bourne shell, and 'set X ' in PowerShell.
         String equalString = "="; //$NON-NLS-1$
        switch (shell) {
        case C_SHELL:
            return equalString;
        case BOURNE_SHELL:
            return equalString;
        case POWERSHELL:
            return " "; //$NON-NLS-1$
        case COMMAND_SHELL:
            return equalString;
        }
        return " "; //$NON-NLS-1$
    }

    // string used in variable declarations
    protected String addSet(ScriptShell shell)
    {
         // Only the Bourne shell declares variables without a 'set ' prefix.
         String setString = "set "; //$NON-NLS-1$
        switch (shell) {
        case C_SHELL:
            return setString;
        case BOURNE_SHELL:
            return ""; //$NON-NLS-1$
        case POWERSHELL:
            return setString;
        case COMMAND_SHELL:
            return setString;
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Printable means ASCII 32 through 126; tabs, newlines and non-ASCII characters fail.
     */
    private boolean isPrintable(char ch)
        {
        if ((ch >= 32) && (ch < 127)) {
            return true;
        }
        return false;
        }

    private boolean isPrintable(String str)
        {
        // Null counts as not printable, so needQuoting would quote it, but string.contains would
        // throw first.
        if (str == null) {
            return false;
        }
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            if (!isPrintable(str.charAt(i)))
                return false;
            }
        return true;
        }

    /**
     * Adds quotes when the string contains a space, is empty, or has a character outside printable
     * ASCII: 'app.axf' stays as it is, 'my app.axf' gets quotes, and an empty string becomes two
     * quotes.
     */
    protected String needQuoting(String string)
        {
        if ((!string.contains(SPACE)) && (!string.isEmpty())
                && (isPrintable(string))) {
            return string;
        }
        return QUOTE + string + QUOTE;
        }

    /**
     * discovery and promptDiscovery skip the probe dialog when this accepts the probe details
     * stored in the configuration.
     */
    public abstract boolean checkProbe(IDebugProbe selectedProbe, IProject project, ILaunchConfiguration launch) throws CoreException;

    public abstract void erase(ILaunchConfiguration configuration);

    public abstract void program(ILaunchConfiguration configuration);

    /**
     * Together with getProgrammUI and getProbeSpecific, this supplies the tabs; these run from
     * this class's constructor, and null results are skipped.
     */
    protected abstract AbstractFlashWorkItem getEraseUI();

    protected abstract AbstractFlashWorkItem getProgrammUI();

    protected abstract List<AbstractFlashWorkItem> getProbeSpecific();

    /**
     * May return null; every caller in this class checks for that.
     */
    public abstract List<AbstractUIProperty> getProbeOptions();

    /**
     * Called first inside the contents area, before the operations section, and only when the
     * flash programmer is enabled.
     */
    protected abstract void createProbeControl(Composite comp);

    /**
     * Called from the folder listener each time a tab is selected.
     */
    protected abstract void updateProbeOptions(AbstractFlashWorkItem workItem);

    /**
     * Returns the command as previewed for the given shell; null suppresses the preview area in
     * the confirmation dialog.
     */
    protected abstract String cleanCommand(String commandString, TargetConfig targetConfig, ScriptShell shell);

}
