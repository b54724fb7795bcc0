/*
 * Console page for a Redlink server console that adds a save action, a drop-down of named scripts
 * and a kill action to its toolbar. Script definitions are read from an XML file when the page is
 * built, and their names fill the drop-down when the toolbar is configured. Choosing a name runs
 * executeCommand, which prompts for any declared parameters. It then either invokes a builtin
 * operation or sends each script line to the server, so every server action goes through
 * fCallback.
 */
package com.fenvavio.debugcommon.emulator.client;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.emulator.client.scripts.RedlinkScriptElement;
import com.fenvavio.debugcommon.emulator.client.scripts.RedlinkScriptElementManager;
import com.fenvavio.debugcommon.emulator.client.scripts.RedlinkServerScript;
import com.fenvavio.debugcommon.utils.LocalConsoleSaveAction;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.dialogs.GadgetDialog;
import com.fenvavio.utils.dialogs.GadgetText;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.internal.console.IOConsolePage;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

@SuppressWarnings("restriction")
public class RedlinkServerConsolePage extends IOConsolePage {

	/**
	 * Resolved against the install home by readScripts; if the file is absent there, the manager
	 * looks for redlinkscripts.xml in the plugin data area instead.
	 */
	private static final String REDLINKSCRIPTS_XML = "bin/redlinkscripts.xml";

	/**
	 * Receives every server action from the toolbar and from scripts; setCallback replaces it, and
	 * actions taken afterwards use the new one.
	 */
	private RedlinkServerConsole.IRedlinkServerConsoleCallback fCallback;
	private RedlinkServerCommands toolbarContribution;
	/**
	 * Set by readScripts and never null after construction; executeCommand searches it at the
	 * moment a menu item is chosen.
	 */
	private RedlinkServerScript[] redlinkScripts;

	/**
	 * Owns a pop-up menu with one item per script name, shown only when the arrow part of the
	 * drop-down tool item is pressed.
	 */
	class DropdownSelectionListener extends SelectionAdapter {
		private final Menu menu;
	 
		public DropdownSelectionListener(ToolItem dropdown) {
			menu = new Menu(dropdown.getParent().getShell());
		}
	 
		/**
		 * A null item adds a separator; any other item runs executeCommand with its own label, so
		 * the label must match a script name, ignoring case.
		 */
		public void add(String item) {
			if (item == null) {
				new MenuItem(menu, SWT.SEPARATOR);
			} else {
				MenuItem menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setText(item);
				menuItem.addSelectionListener(new SelectionAdapter() {
			        public void widgetSelected(SelectionEvent event) {
			        	MenuItem selected = (MenuItem)event.widget;
			        	executeCommand(selected.getText());
			        }
				});
			}
		}
	 
		public void widgetSelected(SelectionEvent event) {
		  // Clicking the button body rather than the arrow does nothing here.
		  if (event.detail == SWT.ARROW) {
		    ToolItem item = (ToolItem) event.widget;
		    Rectangle rect = item.getBounds();
		    // Item bounds are relative to the toolbar, so they are converted to display
		    // coordinates and the menu is placed just under the item, at its y plus its height.
		    Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
		    menu.setLocation(pt.x, pt.y + rect.height);
		    menu.setVisible (true);
		  }
		}
	}

	/**
	 * Toolbar contribution holding a single drop-down button with image and tooltip but no text,
	 * whose menu lists the given command names.
	 */
	class RedlinkServerCommands extends WorkbenchWindowControlContribution {

		private static final String BUILT_IN_COMMANDS = "Built in Commands";
		private final Image REDLINK_SCRIPT_IMG = Activator.getDefault().getImage("RedlinkScript");

		String[] commands;
		CCombo combo;

		RedlinkServerCommands(String[] commands) {
			// A null list becomes empty so createControl can always iterate.
			this.commands = commands == null ? new String[] {} : commands;
		}

		@SuppressWarnings("unused")
		@Override
		protected Control createControl(Composite comp) {
		    Composite parent = new Composite(comp, SWT.NONE);

		    RowLayout rl = new RowLayout(SWT.HORIZONTAL);
			parent.setLayout(rl);

			ToolBar tb = new ToolBar(parent, SWT.HORIZONTAL);

			ToolItem item = createToolItem(tb, SWT.DROP_DOWN, null, REDLINK_SCRIPT_IMG, null, BUILT_IN_COMMANDS);
			DropdownSelectionListener listener = new DropdownSelectionListener(item);
			// Menu items keep the array order, which is the order the scripts were read from the
			// file.
			for (String command : commands) { listener.add(command); }
		    item.addSelectionListener(listener);

		    return parent;
		}

		private ToolItem createToolItem(ToolBar parent, int type, String text, Image image, Image hotImage, String toolTipText) {
			ToolItem item = new ToolItem(parent, type);
			if (text != null) {
				item.setText(text);
			}
			item.setImage(image);
			item.setHotImage(hotImage);
			item.setToolTipText(toolTipText);
			return item;
		}
	}

	public RedlinkServerConsolePage(IOConsole console, IConsoleView view, RedlinkServerConsole.IRedlinkServerConsoleCallback callback) {
		super(console, view);
		this.fCallback = callback;
		// Scripts are loaded here so that configureToolBar already has their names when it runs.
		this.readScripts();
	}

	public void setCallback(RedlinkServerConsole.IRedlinkServerConsoleCallback callback) {
		this.fCallback = callback;
	}

	/**
	 * Parses the scripts file, keeps only script elements that are RedlinkScriptElement instances,
	 * wraps each as a RedlinkServerScript and replaces the previous array.
	 */
	public void readScripts() {
		RedlinkScriptElementManager mgr =  new RedlinkScriptElementManager();
		Object[] scriptInfo = mgr.parse(Utils.getInstallHome().append(REDLINKSCRIPTS_XML));
		Object[] scripts = AbstractXMLElement.findType(scriptInfo, "script");
		ArrayList<RedlinkServerScript> scriptList = new ArrayList<RedlinkServerScript>();
		for (Object script : scripts) {
			if (script instanceof RedlinkScriptElement) {
				scriptList.add(new RedlinkServerScript((RedlinkScriptElement)script));
			}
		}
		
		this.redlinkScripts = scriptList.toArray(new RedlinkServerScript[0]);
	}

	/**
	 * Returns the script names in order, or an empty array when no scripts were read.
	 */
	private String[] getScripts() {
		ArrayList<String> names = new ArrayList<String>();
		if (redlinkScripts != null) {
			for (RedlinkServerScript redlinkScript : redlinkScripts) {
				names.add(redlinkScript.getName());
			}
		}

		return names.toArray(new String[0]);
	}

	/**
	 * Appends save, the script drop-down and kill to the output group in that order. The names are
	 * captured now, so a later readScripts changes what executeCommand finds but not what the menu
	 * shows.
	 */
	protected void configureToolBar(IToolBarManager mgr) {
		super.configureToolBar(mgr);

		// Add in 'Save' button
		LocalConsoleSaveAction save = new LocalConsoleSaveAction((IOConsole)this.getConsole());
		mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, save);

		toolbarContribution = new RedlinkServerCommands(getScripts());
		mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, toolbarContribution);

		Action stop = new Action("Kill server", Activator.getDefault().getImageDescriptor("terminate")) {
			public void run() {
				// Uses whichever callback is current when the button is pressed.
				fCallback.killServer();
			}
		};
		mgr.appendToGroup(IConsoleConstants.OUTPUT_GROUP, stop);

	}

	private Shell getShell() {
		return getControl().getShell();
	}

    /**
     * Inserts a space before each capital that follows a lower-case letter or digit, for example
     * clockSpeed becomes clock Speed and port2Id becomes port2 Id.
     */
    private String camelCaseToString(String camelCase) {
    	return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
    }

    /**
     * Shows one text field per parameter, labelled with the spaced-out name, and returns
     * name-value pairs in parameter order, keyed by the original names; returns null when the
     * dialog closes with anything other than OK, which executeCommand treats as cancel.
     */
    private KeyValuePair[] promptForParameters(String title, String[] params) {

		GadgetDialog dialog = new GadgetDialog(this.getShell(), title, "Advanced options");

		GadgetData[] gadgetData = new GadgetData[params.length];
		for (int i = 0; i < gadgetData.length; ++i) {
			String label = camelCaseToString(params[i]);
			gadgetData[i] = new GadgetText(SWT.BORDER, label, String.format("Enter value for %s", label), null);
		}

		dialog.setData(gadgetData);

		if (dialog.open() == Window.OK) {
			KeyValuePair[] values = new KeyValuePair[params.length];
			for (int i = 0; i < values.length; ++i) {
				values[i] = new KeyValuePair(params[i], gadgetData[i].getValue());
			}

			return values;
		}

		return null;
    }

	/**
	 * Runs the first script whose name equals the given one ignoring case; if none matches,
	 * nothing happens.
	 */
	private void executeCommand(String name) {
		for (RedlinkServerScript redlinkScript : redlinkScripts) {
			if (name.equalsIgnoreCase(redlinkScript.getName())) {
				String[] params = redlinkScript.getParams();
				KeyValuePair[] parameters = null;
				// Parameters are prompted for before anything runs, and cancelling the dialog
				// aborts the whole command.
				if (params != null) {
					parameters = promptForParameters(name, params);
					if (parameters == null) {
						return;
					}
				}

				String builtin = redlinkScript.getBuiltin();
				// A builtin takes precedence over script lines: stop, kill and start map to
				// callback calls with case ignored, and any other value only produces a status
				// message.
				if (builtin != null) {
					if (builtin.equalsIgnoreCase("stop")) {
						fCallback.exitAndShutdownServer();
					} else if (builtin.equalsIgnoreCase("kill")) {
						fCallback.killServer();
					} else if (builtin.equalsIgnoreCase("start")) {
						fCallback.start();
					} else {
						Reporter.statusMessage(String.format("Unknown builtin: %s", builtin), false);
					}
					return;
				}

				String[] script = redlinkScript.getScript();
				// Lines are sent in order after variable replacement with the entered values; the
				// first exception stops the remaining lines and its message is reported.
				try {
					for (String element : script) {
						String line = Utils.replaceVariables(element, parameters, true);
						fCallback.sendReceive(line, true);
					}
				} catch (Exception e) {
					Reporter.statusMessage(e.getMessage(), true);
				}
				return;
			}
		}

	}

}
