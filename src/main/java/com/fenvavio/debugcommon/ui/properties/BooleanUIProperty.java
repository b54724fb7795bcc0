/*
 * Shows a Boolean setting as an SWT check box. create builds the box from the name, tooltip and
 * default, and clicks copy the selection into the value and call update. load and store move the
 * value between the box and the launch configuration attribute named by the id.
 */
package com.fenvavio.debugcommon.ui.properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A boolean UIProperty
 */
public class BooleanUIProperty extends AbstractUIProperty<Boolean>
{
   /** The Control hosting this boolean */
	private Button button;

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
	public BooleanUIProperty(IDirtyable tab, String id, String name, Boolean defaultValue, String tooltip)
	{
		super(tab, id, name, defaultValue, tooltip);
	}

	@Override
	public void create(Composite parent)
	{
		button = new Button(parent, SWT.CHECK);
		button.setText(getName());
		button.setToolTipText(getTooltip());
		// A null default leaves the box unchecked at creation.
		if (getDefaultValue() != null)
		{
			button.setSelection(getDefaultValue().booleanValue());
		}
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only user clicks arrive here; setSelection called from load does not raise a
				// Selection event.
				setValue(button.getSelection());
			    update();
			}
		});
      if (parent.getLayout() instanceof TableWrapLayout)
      {
         // The layout data must match the parent's layout class; span becomes the column span in
         // both cases.
         button.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE, 1, span));
      }
      else
      {
         button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, span, 1));
      }
		button.setEnabled(isEnabled());
		setListeners(button);
	}

	@Override
	public void load(ILaunchConfiguration configuration) throws CoreException
	{
		// The default is the fallback, so a missing attribute yields the default value; a null
		// default reads as false, as the unchecked box of create shows it.
		boolean value = configuration.getAttribute(getId(), Boolean.TRUE.equals(getDefaultValue()));
		setValue(value);
		if (button != null)
		{
   		button.setSelection(value);
   		// Because setSelection raises no Selection event, the registered event types are fired
   		// explicitly.
   		notifyListeners(button);
		}
	}

	@Override
	public void store(ILaunchConfigurationWorkingCopy configuration, boolean defaults)
	{
      	// The flag picks what is written: true writes the default, false the current value.
      	configuration.setAttribute(getId(), Boolean.TRUE.equals(defaults ? getDefaultValue() : getValue()));
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (button != null)
			button.setEnabled(enabled);
	}

   @Override
   public void load()
   {
       boolean value = Boolean.TRUE.equals(getValue());
       if (button != null)
       {
             button.setSelection(value);
             notifyListeners(button);
       }
   }

   @Override
   public Control getControl()
   {
      return button;
   }
}
