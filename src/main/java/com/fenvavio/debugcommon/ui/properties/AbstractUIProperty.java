/*
 * Holds one typed launch-configuration setting together with its SWT widget. Subclasses build the
 * control in create, move the value between the configuration and the widget in load and store,
 * and expose the widget through getControl. The base keeps the shared state: id, labels, current
 * and default value, the required, enabled and advanced flags, the column span, and a map from SWT
 * event type to listeners. Callers fill that map with addListener before create, and setListeners
 * then attaches it to the control. Changes reach the owning IDirtyable through update, and isValid
 * checks the value before it is used.
 */
package com.fenvavio.debugcommon.ui.properties;

import com.fenvavio.debugcommon.exceptions.FlashDialogException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * <p>Abstract base representation of a UI Property.<br></p>
 *
 * <p>A UI property is a form of metadata on a Launch Configuration, including
 * how a Launch Configuration property should appear in the Eclipse UI.</p>
 *
 * <p>A UI Property should be usable from within a FlashDialog to transparently
 * retrieve or configure a Launch Configuration.</p>
 */
public abstract class AbstractUIProperty<T>
{
	/** The unique identifier of this property */
	private String id;
   /** Friendly name of this property */
	private String name;
   /** Tool tip description of this property */
	private String tooltip;
   /** The value of this property */
	private T value;
   /** The default value of this property */
	private T defaultValue;
	/** Does this property require a populated value? */
	private boolean required = false;
	/** Is this widget enabled? */
	private boolean enabled = true;
	/** Is this an advanced option? */
	private boolean advanced = false;
	/** does setting this widget cause the FlashTab to be marked dirty? */
	private boolean cleanDefault = false;

	/** The FlashTab this UIProperty is installed on */
	private IDirtyable tab;

	/** Defines the number of columns this property spans */
	protected int span = 1;

   /** All the listeners registered on this control */
	protected Map<Integer, List<Listener>> listeners = new HashMap<Integer, List<Listener>>();


	public AbstractUIProperty(IDirtyable tab, String id, String name, T defaultValue, String tooltip)
	{
	   this.id = id;
	   this.name = name;
	   this.tooltip = tooltip;
	   this.defaultValue = defaultValue;
	   this.tab = tab;
	   // The current value starts out equal to the default, so getValue returns the default until
	   // load or a control edit replaces it.
	   setValue(defaultValue);
	   // The asserts run only after all fields are assigned; a null id, name or tooltip raises an
	   // assertion failure, while a null defaultValue is accepted here.
	   Assert.isNotNull(id);
	   Assert.isNotNull(name);
	   Assert.isNotNull(tooltip);
	}

	/**
	 * Tests if the widget represents a "dirty" setting, and should
	 * mark the FlashTab as being modified
	 * @return true if the FlashTab should be marked as dirty, false otherwise
	 */
	public boolean isCleanDefault()
	{
	   return cleanDefault;
	}

   /**
    * Sets if the widget represents a "dirty" setting, and should
    * mark the FlashTab as being modified
    * Defaults to false.
    * @param cleanDefault - true if the FlashTab should be marked
    *        as dirty, false otherwise
    */
	public void setCleanDefault(boolean cleanDefault)
	{
	   this.cleanDefault = cleanDefault;
	}

	/**
	 * Registers all the listeners for this control
	 * @param control - the control on which to register the listeners
	 */
	protected void setListeners(Control control)
	{
      // Every listener in each event type's list is added to the control for that type; listeners
      // registered with addListener after this call are not attached unless setListeners runs
      // again.
      Set<Integer> keys = listeners.keySet();
      for (Iterator<Integer> it = keys.iterator(); it.hasNext();)
      {
         Integer key = it.next();
         for (Listener listener: listeners.get(key))
         {
            control.addListener(key.intValue(), listener);
         }
      }
	}

   /**
    * Fires all the listeners registered on this widget
    * @param control - the control to fire the listeners on
    */
   protected void notifyListeners(Control control)
   {
      // Fires one empty Event per registered event type, not one per listener; the control then
      // delivers it to all of its listeners of that type.
      Set<Integer> keys = listeners.keySet();
      for (Iterator<Integer> it = keys.iterator(); it.hasNext();)
      {
         Integer key = it.next();
         // Subclasses call this after setting their control from code, so that registered
         // listeners also see values that arrive through load.
         control.notifyListeners(key.intValue(), new Event());
      }
   }

	/**
	 * Create and install the graphical interface for this widget
    * The interface should be stored by it's generic superclass "Control". <br>
    * The control should be initialized with the defaultValue for this property.<br>
    * @param parent - the parent container hosting this Control
    */
	public abstract void create(Composite parent);

	/**
	 * Stores this property in the ILaunchConfigurationWorkingCopy
	 * @param configuration - the ILaunchConfigurationWorkingCopy to store into
    * @param defaults - Use the default value(s) to generated new configuration(s)
	 */
	abstract public void store(ILaunchConfigurationWorkingCopy configuration, boolean defaults);

	/**
	 * Loads this property from the ILaunchConfiguration
	 * @param configuration - the ILaunchConfiguration to load from
	 * @throws CoreException
	 */
	abstract public void load(ILaunchConfiguration configuration) throws CoreException;

   /**
    * Loads this property from this.value and populates the Control.
    * This function exists to avoid the overhead associated with
    * loading from a launch configuration.
    */
	abstract public void load();

	/**
	 * Retrieves whether this widget is enabled
	 * @return true if this widget is enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

   /**
    * Lets FlashTabs perform any special interface changes after this widget registers an event
    */
	protected void update()
	{
	   // Only refresh the dialog once the tab has finished initializing
	   if( !tab.initializing())
	   {
	      tab.updateDialog();
	   }
	}

   /**
    * Is this property required to be set to a valid value?
    * @return - true if this property is required
    */
	public boolean isRequired()
	{
		return required;
	}

   /**
    * Is this property required to be set to a valid value?
    * @param required - true if this property is required
    */
	public void setRequired(boolean required)
	{
		this.required = required;
	}

   /**
    * Defines how many columns this widget will span
    * @param span - The number of columns this widget will span
    */
	public void setSpan(int span)
	{
	   // Subclasses read span only while building layout data in create, so it must be set before
	   // create to take effect.
	   this.span = span;
	}

   /**
    * Retrieve this widget's default value
    * @return - The default value for this widget
    */
	public T getDefaultValue()
	{
		return defaultValue;
	}

   /**
    * Sets this widget's default value
    * @param defaultValue - The default value for this widget
    */
	public void setDefaultValue(T defaultValue)
	{
		this.defaultValue = defaultValue;
	}

   /**
    * Retrieves the unique identifier for this widget
    * This is normally also this widget's key in an ILaunchConfiguration
    * @return - The unique ID for this widget
    */
	public String getId()
	{
		return id;
	}

   /**
    * Sets the unique identifier for this widget
    * @param id - The unique ID for this widget
    */
	public void setId(String id)
	{
		// Subclasses use getId as the attribute key in both load and store, so changing it between
		// the two makes store write under the new key.
		this.id = id;
	}

   /**
    * Retrieves the friendly name for this widget
    * @return - The friendly name for this widget
    */
	public String getName()
	{
		return name;
	}

   /**
    * Sets the friendly name for this widget
    * @param name - The friendly name for this widget
    */
	public void setName(String name)
	{
		this.name = name;
	}

   /**
    * Retrieves the tool tip for this widget
    * @return - The tool tip for this widget
    */
	public String getTooltip()
	{
		return tooltip;
	}

   /**
    * Sets the tool tip for this widget
    * @param tooltip - The tool tip for this widget
    */
	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}

   /**
    * Retrieves the value of this widget
    * @return - The value of this widget
    */
	public T getValue()
	{
		return value;
	}

   /**
    * Sets the value of this widget.
    * @param value - The value of this widget
    */
	public void setValue(T value)
	{
		// Only the stored value changes here; the control shows it only after load() is called.
		this.value = value;
	}

   /**
    * Sets this property's associated Control to enabled or disabled
    * @param enabled - true to enable this property
    */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// The base stores only the flag; subclasses override this to also enable their widgets,
		// and update lets the tab react to the change.
		update();
	}

   /**
    * Registers a listener on this property
    * @param type - The type of event this listener is registering on
    * @param listener - The listener to add to this property
    */
	public void addListener(int type, Listener listener)
	{
      // The int type is boxed to an Integer key, and a missing key gets a fresh list. The put is
      // what stores that new list, so a first registration sticks. Adding the same listener twice
      // keeps both entries, so it is attached and fired twice.
      List<Listener> list = listeners.get(type);
      if (list == null)
      {
         list = new ArrayList<Listener>();
      }
	   list.add(listener);
	   listeners.put(type, list);
	}

   /**
    * @param composite - The parent container
    * @param title - The title of this section
    * @param description - The description of this section
    * @param columns - The number of columns in this section
    * @param toolkit - The toolkit hosting this section
    * @param span - The number of columns of the parent to consume
    * @return The newly created and installed section
    */
   public static Composite createSection(Composite composite, String title, String description, int columns, FormToolkit toolkit, int span)
   {
   	// The section gets a title bar and description line, and it fills and grabs space in both
   	// directions of its TableWrapLayout cell, which spans the requested columns of the parent.
   	Section section = toolkit.createSection(composite, Section.TITLE_BAR | Section.DESCRIPTION);
   	section.setLayout(new TableWrapLayout());
   	TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB,TableWrapData.FILL_GRAB);
   	layoutData.colspan = span;
   	section.setLayoutData(layoutData);
   	section.setText(title);
   	section.setDescription(description);
   	section.setExpanded(true);
   	// Controls go into this client composite rather than into the section itself; its
   	// TableWrapLayout has the requested number of columns.
   	Composite sectionClient = toolkit.createComposite(section, SWT.NONE);
   	TableWrapLayout layout = new TableWrapLayout();
   	layout.numColumns = columns;
   	sectionClient.setLayout(layout);
   	layoutData = new TableWrapData(TableWrapData.FILL_GRAB,TableWrapData.FILL_GRAB);
   	sectionClient.setLayoutData(layoutData);
   	// Returns the client so callers create their properties' controls inside it.
   	section.setClient(sectionClient);
      return sectionClient;
   }


   /**
    * Factory class to create a boolean widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @return The requested interface for this property
    */
   public static AbstractUIProperty<Boolean> createBoolean(IDirtyable tab, String id, String name, Boolean defaultValue, String tooltip)
   {
      // The factories only forward to the concrete constructors and return the base type, so
      // callers work through create, load, store and getValue.
      return new BooleanUIProperty(tab, id, name, defaultValue, tooltip);
   }

   /**
    * Factory class to create an enum widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @param enums - the enumeration list for this property
    * @param type - The style of this widget
    * @param columns - how many columns will be made visible
    * @return - The requested interface for this property
    */
   public static AbstractUIProperty<String> createEnum(IDirtyable tab, String id, String name, String defaultValue, String tooltip, List<String>enums, int type, int columns)
   {
      return new EnumUIProperty(tab, id, name, defaultValue, tooltip, enums,type, columns);
   }

   /**
    * Factory class to create an enum widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @param enums - the enumeration list for this property
    * @param type - The style of this widget
    * @param columns - how many columns will be made visible
    * @param modifyListener - The modify listener to set on this control
    * @return - The requested interface for this property
    */
   public static AbstractUIProperty<String> createEnum(IDirtyable tab, String id, String name, String defaultValue, String tooltip, List<String>enums, int type, int columns, VerifyListener modifyListener)
   {
      // Same as the overload above, except that the VerifyListener is also passed to the
      // EnumUIProperty constructor.
      return new EnumUIProperty(tab, id, name, defaultValue, tooltip, enums, type, columns, modifyListener);
   }

   /**
    * Factory class to create a string widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @param regex - the Java regex that specifies the format for the string value.
    * @param modifyListener - The modify listener to set on this control
    * @return - The requested interface for this property
    */
   public static AbstractUIProperty<String> createString(IDirtyable tab, String id, String name, String defaultValue, String tooltip, String regex, VerifyListener modifyListener)
   {
      // The regex and VerifyListener are handed unchanged to StringUIProperty.
      return new StringUIProperty(tab, id, name, defaultValue, tooltip, regex, modifyListener);
   }

   /**
    * Factory class to create a string widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @param regex - the Java regex that specifies the format for the string value.
    * @return - The requested interface for this property
    */
   public static AbstractUIProperty<String> createString(IDirtyable tab, String id, String name, String defaultValue, String tooltip, String regex)
   {
      return new StringUIProperty(tab, id, name, defaultValue, tooltip, regex);
   }

   /**
    * Factory class to create a file browse widget of choice
    * @param tab - the FlashTab that will host this property
    * @param id - the logical ID or name of this property
    * @param name - the friendly name of this property
    * @param defaultValue - the default of this property
    * @param tooltip - the tooltip for this property
    * @return - The requested interface for this property
    */
   public static AbstractUIProperty<String> createBrowseWidget(IDirtyable tab, String id, String name, String defaultValue, String tooltip)
   {
      return new BrowseUIProperty(tab, id, name, defaultValue, tooltip);
   }

   /**
    * Helper method to validate this UIProperty
    * @throws FlashDialogException - if the property is invalid, this exception will be thrown.
    * The control causing the invalid set is also referenced
    */
   public void isValid() throws FlashDialogException
   {
      // A null value always fails, regardless of the enabled and required flags. The message is
      // the Messages text followed by the property name. For the subclasses here, getControl is
      // null until create has run.
      if( getValue() == null)
      {
         throw new FlashDialogException( Messages.AbstractUIProperty_0 + getName(), getControl());
      }
      // An empty string form fails only for properties that are both enabled and required; for
      // example, a disabled required property holding "" passes. A Boolean never fails this check,
      // because its string form is "true" or "false".
      if( isEnabled() && isRequired() && getValue().toString().isEmpty())
      {
         throw new FlashDialogException( Messages.AbstractUIProperty_1 + getName(), getControl());
      }
   }

   /**
    * @return the advanced
    */
   public boolean isAdvanced()
   {
      return advanced;
   }

   /**
    * @param advanced the advanced to set
    */
   public void setAdvanced(boolean advanced)
   {
      this.advanced = advanced;
   }

   /**
    * Helper method for retrieving the underlying Control for this property
    * @return the underlying control for this property
    */
   abstract public Control getControl();

}
