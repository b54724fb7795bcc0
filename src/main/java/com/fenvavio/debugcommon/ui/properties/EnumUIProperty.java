/*
 * Shows a choice among fixed strings, as radio buttons laid out in a number of columns (style
 * SWT.RADIO) or as a read-only combo (any other style). The value is the chosen string; load and
 * store move it between the control and the launch configuration attribute named by the id.
 * Single choices can be disabled with setEnabled(choice, enabled).
 */
package com.fenvavio.debugcommon.ui.properties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * An enumeration UIProperty
 */
public class EnumUIProperty extends AbstractUIProperty<String>
{
   /** The choices */
   private List<String> enums;
   /** SWT.RADIO for radio buttons, else a read-only combo */
   private int type;
   /** Columns of the radio buttons */
   private int columns;
   /** Listener for the verification of the combo text; may be null */
   private VerifyListener verifyListener;
   /** Choices disabled through setEnabled(choice, enabled) */
   private Set<String> disabled = new HashSet<String>();

   private Composite group;
   private List<Button> buttons = new ArrayList<Button>();
   private Combo combo;

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
   public EnumUIProperty(IDirtyable tab, String id, String name, String defaultValue, String tooltip, List<String> enums, int type, int columns)
   {
      this(tab, id, name, defaultValue, tooltip, enums, type, columns, null);
   }

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
   public EnumUIProperty(IDirtyable tab, String id, String name, String defaultValue, String tooltip, List<String> enums, int type, int columns, VerifyListener verifyListener)
   {
      super(tab, id, name, defaultValue, tooltip);
      this.enums = enums;
      this.type = type;
      this.columns = columns;
      this.verifyListener = verifyListener;
   }

   private boolean isRadio()
   {
      return (type & SWT.RADIO) != 0;
   }

   @Override
   public void create(Composite parent)
   {
      boolean tableWrap = parent.getLayout() instanceof TableWrapLayout;
      if (!getName().isEmpty())
      {
         Label label = new Label(parent, SWT.NONE);
         label.setText(getName());
         label.setToolTipText(getTooltip());
         label.setLayoutData(tableWrap ? new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE) : new GridData(SWT.FILL, SWT.CENTER, false, false));
      }
      if (isRadio())
      {
         buttons.clear();
         group = new Composite(parent, SWT.NONE);
         group.setLayout(new GridLayout(Math.max(1, columns), false));
         for (final String choice : enums)
         {
            final Button button = new Button(group, SWT.RADIO);
            button.setText(choice);
            button.setToolTipText(getTooltip());
            button.addSelectionListener(new SelectionAdapter()
            {
               @Override
               public void widgetSelected(SelectionEvent e)
               {
                  // The button losing the selection also reports it; only the chosen one counts.
                  if (button.getSelection())
                  {
                     setValue(choice);
                     update();
                  }
               }
            });
            buttons.add(button);
            setListeners(button);
         }
      }
      else
      {
         combo = new Combo(parent, SWT.READ_ONLY);
         combo.setItems(enums.toArray(new String[enums.size()]));
         combo.setToolTipText(getTooltip());
         if (verifyListener != null)
         {
            combo.addVerifyListener(verifyListener);
         }
         combo.addSelectionListener(new SelectionAdapter()
         {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
               setValue(combo.getText());
               update();
            }
         });
         setListeners(combo);
      }
      Control control = getControl();
      control.setLayoutData(tableWrap ? new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE, 1, span) : new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
      show();
   }

   /**
    * Enables or disables one choice; takes effect on the control at the next load
    */
   public void setEnabled(String choice, boolean enabled)
   {
      if (enabled)
      {
         disabled.remove(choice);
      }
      else
      {
         disabled.add(choice);
      }
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      load();
   }

   @Override
   public void load(ILaunchConfiguration configuration) throws CoreException
   {
      setValue(configuration.getAttribute(getId(), getDefaultValue()));
      load();
   }

   @Override
   public void load()
   {
      Control selected = show();
      // Setting the selection from code raises no event, so the registered listeners are fired
      // on the combo or the chosen button.
      if (selected != null)
      {
         notifyListeners(selected);
      }
   }

   /**
    * Puts the value and the enabled states into the control
    * @return the combo or the chosen button; null when there is none
    */
   private Control show()
   {
      String value = getValue();
      if (combo != null)
      {
         combo.setText(value == null ? "" : value); //$NON-NLS-1$
         combo.setEnabled(isEnabled());
         return combo;
      }
      Button selected = null;
      for (Button button : buttons)
      {
         button.setSelection(button.getText().equals(value));
         button.setEnabled(isEnabled() && !disabled.contains(button.getText()));
         if (button.getSelection())
         {
            selected = button;
         }
      }
      return selected;
   }

   @Override
   public void store(ILaunchConfigurationWorkingCopy configuration, boolean defaults)
   {
      configuration.setAttribute(getId(), defaults ? getDefaultValue() : getValue());
   }

   @Override
   public Control getControl()
   {
      return combo != null ? combo : group;
   }
}
