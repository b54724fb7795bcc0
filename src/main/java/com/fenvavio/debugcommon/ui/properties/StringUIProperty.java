/*
 * Edits a text setting in a Text field after a label. An optional regular expression gives the
 * format the value must have while the property is enabled; load and store move the string between
 * the field and the launch configuration attribute named by the id.
 */
package com.fenvavio.debugcommon.ui.properties;

import com.fenvavio.debugcommon.exceptions.FlashDialogException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * A string UIProperty
 */
public class StringUIProperty extends AbstractUIProperty<String>
{
   /** The format of the value; null accepts any text */
   private String regex;
   /** Listener for the verification of the text; may be null */
   private VerifyListener verifyListener;

   /**
    * Both widgets stay null until create runs; setEnabled and load test text for null and then use
    * label too, since create sets the two together.
    */
   private Label label;
   private Text text;

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
   public StringUIProperty(IDirtyable tab, String id, String name, String defaultValue, String tooltip, String regex)
   {
      // Builds the property without a verify listener.
      this(tab, id, name, defaultValue, tooltip, regex, null);
   }

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
   public StringUIProperty(IDirtyable tab, String id, String name, String defaultValue, String tooltip, String regex, VerifyListener verifyListener)
   {
      super(tab, id, name, defaultValue, tooltip);
      this.regex = regex;
      this.verifyListener = verifyListener;
   }

   @Override
   public void create(Composite parent)
   {
      // Layout data must match the parent's layout, so a TableWrapLayout parent gets TableWrapData
      // and any other parent gets GridData; the field spans span columns and grabs the spare
      // width.
      boolean tableWrap = parent.getLayout() instanceof TableWrapLayout;
      label = new Label(parent, SWT.NONE);
      label.setText(getName());
      label.setLayoutData(tableWrap ? new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE) : new GridData(SWT.FILL, SWT.CENTER, false, false));
      text = new Text(parent, SWT.BORDER);
      text.setToolTipText(getTooltip());
      text.setLayoutData(tableWrap ? new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE, 1, span) : new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
      // A null value leaves the field empty.
      if (getValue() != null)
      {
         text.setText(getValue());
      }
      if (verifyListener != null)
      {
         text.addVerifyListener(verifyListener);
      }
      // Each edit, typed or set from code, copies the text into the value and then calls update.
      text.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent e)
         {
            setValue(text.getText());
            update();
         }
      });
      // The enabled state is applied here because a setEnabled call made before create skips the
      // widgets.
      label.setEnabled(isEnabled());
      text.setEnabled(isEnabled());
      setListeners(text);
   }

   @Override
   public void isValid() throws FlashDialogException
   {
      super.isValid();
      // The check runs only while the property is enabled and has a regex, and the whole value
      // must match: with regex "\\d+", "12" passes and "12a" fails. The thrown exception carries
      // the field so the form can mark it.
      if (isEnabled() && regex != null && !getValue().matches(regex))
      {
         throw new FlashDialogException(Messages.StringUIProperty_0 + getName(), getControl());
      }
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      // Before create there are no widgets, so only the stored state changes.
      if (text != null)
      {
         label.setEnabled(enabled);
         text.setEnabled(enabled);
      }
   }

   @Override
   public void load(ILaunchConfiguration configuration) throws CoreException
   {
      // A configuration without this attribute yields the default value.
      setValue(configuration.getAttribute(getId(), getDefaultValue()));
      load();
   }

   @Override
   public void load()
   {
      // Before create, only the value set by the caller changes; once the field exists, a null
      // value is shown as empty text.
      if (text != null)
      {
         text.setText(getValue() == null ? "" : getValue()); //$NON-NLS-1$
         notifyListeners(text);
      }
   }

   @Override
   public void store(ILaunchConfigurationWorkingCopy configuration, boolean defaults)
   {
      // With defaults true, the default value is stored instead of the current one.
      configuration.setAttribute(getId(), defaults ? getDefaultValue() : getValue());
   }

   @Override
   public Control getControl()
   {
      // Null until create has run.
      return text;
   }
}
