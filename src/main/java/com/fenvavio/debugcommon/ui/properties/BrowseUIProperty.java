/*
 * Edits a file path setting with an editable combo and two buttons, which pick a file from the
 * workspace tree or from the file system. create places an optional label, then the combo and
 * buttons in a three-column composite without margins. Every change to the combo text, including
 * text set by either browse dialog, is copied into the value and followed by update. Extension
 * filters and an optional base path shape the dialogs. Texts present when focus leaves the combo
 * are kept as history, and load and store move the string between the combo and the launch
 * configuration.
 */
package com.fenvavio.debugcommon.ui.properties;

import com.fenvavio.debugcommon.flash.AbstractFlashWorkItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * File browsing widget
 */
public class BrowseUIProperty extends AbstractUIProperty<String>
{
   // Maximum width of the text control on TableWrapLayouts
   private static final int MAX_TEXT_WIDTH = 400;

   /** The text box */
   private Combo text;

   /** The list of extensions to filter through */
   private List<String> extensions = new ArrayList<String>();

   /** The base path to constrain the file browser to */
   private IPath basePath;

   /** The file history */
   private List<String> history = new ArrayList<String>();

   /** Browse the workspace button */
   private Button browseWS;

   /** Browse the file system button */
   private Button browseFS;

   /** A copy of the label, used to set the disable state */
   private Label label;

   /**
    * @see com.fenvavio.debugcommon.ui.properties.AbstractUIProperty
    */
   public BrowseUIProperty(IDirtyable tab, String id, String name, String defaultValue, String tooltip)
   {
      super(tab, id, name, defaultValue, tooltip);
   }

   /**
    * Helper method to retrieve the file extension filters
    * @return The extension filter list, ending with *.*
    */
   public List<String> getExtensions()
   {
      // Builds a fresh list of glob patterns on each call; for example, extensions ["a", "b"] give
      // ["*.a", "*.b", "*.*"], and an empty list gives just ["*.*"].
      List<String> list = new ArrayList<String>();
      for (String extension : extensions)
      {
         list.add("*." + extension); //$NON-NLS-1$
      }
      list.add("*.*"); //$NON-NLS-1$
      return list;
   }

   /**
    * Sets the list of file extensions to search through.
    * The extension *.* should NOT be added.
    * It is added automatically.
    * @param extensions The list of extensions to filter through
    */
   public void setExtensions(List<String> extensions)
   {
      // The caller's list itself is kept rather than a copy, so later changes to it affect both
      // dialogs.
      this.extensions = extensions;
   }

   @Override
   public void create(Composite parent)
   {
      // Without a name no label is created, so label stays null and setEnabled skips it.
      if (getName() != null && !getName().isEmpty())
      {
         label = new Label(parent, SWT.NONE);
         label.setText(getName());
         if (parent.getLayout() instanceof TableWrapLayout)
         {
            label.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
         }
         else
         {
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
         }
      }
      // The combo and both buttons share this three-column composite, whose margins and spacing
      // are all zero, so the group sits in the parent's cell like a single field.
      final Composite comp = new Composite(parent, SWT.NONE);
      Layout layout = null;
      if (parent.getLayout() instanceof TableWrapLayout)
      {
         layout = new TableWrapLayout();
         ((TableWrapLayout) layout).makeColumnsEqualWidth = false;
         ((TableWrapLayout) layout).numColumns = 3;
         ((TableWrapLayout) layout).horizontalSpacing = 0;
         ((TableWrapLayout) layout).leftMargin = 0;
         ((TableWrapLayout) layout).rightMargin = 0;
         ((TableWrapLayout) layout).bottomMargin = 0;
         ((TableWrapLayout) layout).topMargin = 0;
         ((TableWrapLayout) layout).verticalSpacing = 0;
         comp.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE, 1, span));
      }
      else
      {
         layout = new GridLayout(3, false);
         ((GridLayout) layout).marginLeft = 0;
         ((GridLayout) layout).marginRight = 0;
         ((GridLayout) layout).marginWidth = 0;
         ((GridLayout) layout).marginTop = 0;
         ((GridLayout) layout).marginBottom = 0;
         ((GridLayout) layout).marginHeight = 0;
         ((GridLayout) layout).horizontalSpacing = 0;
         ((GridLayout) layout).verticalSpacing = 0;
         comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
      }
      comp.setLayout(layout);
      text = new Combo(comp, SWT.NONE);
      // The items are the history at creation time; entries added later on focus loss appear only
      // if create runs again.
      text.setItems(getHistory());
      text.setToolTipText(getTooltip());
      Object layoutData = null;
      if (parent.getLayout() instanceof TableWrapLayout)
      {
         // On a TableWrapLayout the combo is also capped at MAX_TEXT_WIDTH pixels wide.
         layoutData = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE);

         //Limit the width of the text control on TableWrapLayouts.
         ((TableWrapData) layoutData).maxWidth = BrowseUIProperty.MAX_TEXT_WIDTH;
      }
      else
      {
         layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      }
      text.setLayoutData(layoutData);
      // The default is set before the modify listener is attached, so it does not pass through
      // setValue or update here.
      if (getDefaultValue() != null)
         text.setText(getDefaultValue());
      text.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent e)
         {
            // Combo.setText raises a Modify event, so text set by load and by both browse dialogs
            // also reaches the value through this listener.
            setValue(text.getText());
            update();
         }
      });
      text.addFocusListener(new FocusListener()
      {
         @Override
         public void focusLost(FocusEvent e)
         {
            // Every distinct text, including an empty one, is recorded when focus leaves; the
            // contains check keeps duplicates out.
            addHistory(text.getText());
         }

         @Override
         public void focusGained(FocusEvent e)
         {
         }
      });
      text.setEnabled(isEnabled());
      browseWS = new Button(comp, SWT.PUSH);
      browseWS.setText("Workspace..."); //$NON-NLS-1$
      browseWS.setToolTipText("Browse Workspace resources");
      if (parent.getLayout() instanceof TableWrapLayout)
      {
         layoutData = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
      }
      else
      {
         layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
      }
      browseWS.setLayoutData(layoutData);
      browseWS.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            browseWorkspace();
         }
      });
      browseFS = new Button(comp, SWT.PUSH);
      browseFS.setText("File System..."); //$NON-NLS-1$
      browseFS.setToolTipText("Browse File System resources");
      if (parent.getLayout() instanceof TableWrapLayout)
      {
         layoutData = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
      }
      else
      {
         layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
      }
      browseFS.setLayoutData(layoutData);
      browseFS.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            browseFileSystem();
         }
      });
      // Registered listeners are attached to the combo only, and load fires them on the same
      // combo.
      setListeners(text);
   }

   protected void addHistory(String entry)
   {
      if (!history.contains(entry))
      {
         history.add(entry);
      }
   }

   private String[] getHistory()
   {
      return history.toArray(new String[history.size()]);
   }

   protected void browseFileSystem()
   {
      FileDialog dlg = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
      dlg.setText(getTooltip());
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // The dialog's filters come from getExtensions, so the list always ends with *.*.
      dlg.setFilterExtensions(getExtensions().toArray(new String[getExtensions().size()]));
      // The dialog starts in basePath when one is set, otherwise in the file system location of
      // the workspace root.
      if (basePath != null)
      {
         dlg.setFilterPath(basePath.toPortableString());
      }
      else
      {
         dlg.setFilterPath(workspace.getRoot().getLocation().toPortableString());
      }
      // open returns null when the dialog is cancelled, and the combo text is then left unchanged.
      String filename = dlg.open();
      if (filename != null)
         text.setText(filename);
   }

   protected void browseWorkspace()
   {
      ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getDefault().getActiveShell(), new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
      dialog.setTitle(getTooltip());
      dialog.setAllowMultiple(false);
      dialog.setMessage("Select an element from the tree:");
      dialog.addFilter(new ViewerFilter()
      {
         @Override
         public boolean select(Viewer viewer, Object parentElement, Object element)
         {
            // Non-file elements always pass, so folders and projects stay visible. A file passes
            // only when its name ends with one of the raw extension strings, without the "*." that
            // getExtensions adds; with an empty list every file passes, as *.* does in the file
            // system dialog.
            if (element instanceof IFile)
            {
               IFile ifile = (IFile) element;

               for (final Iterator iterator = extensions.iterator(); iterator.hasNext();)
               {
                  final String extension = (String) iterator.next();
                  if (ifile.getName().endsWith(extension))
                  {
                     return true;
                  }
               }
               return extensions.isEmpty();
            }
            return true;
         }
      });
      dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
      // Folders and projects stay selectable in the tree, so only accept files
      if (dialog.open() == ElementTreeSelectionDialog.OK && dialog.getFirstResult() instanceof IFile)
      {
         // The chosen file is converted to a string by AbstractFlashWorkItem.variableReplace and
         // placed in the combo, whose modify listener copies it into the value.
         text.setText(AbstractFlashWorkItem.variableReplace((IFile) dialog.getFirstResult()));
      }
   }

   @Override
   public void store(ILaunchConfigurationWorkingCopy configuration, boolean defaults)
   {
      // The flag picks what is written: true writes the default string, false the current value.
      configuration.setAttribute(getId(), (defaults ? getDefaultValue() : getValue()));
   }

   @Override
   public void load(ILaunchConfiguration configuration) throws CoreException
   {
      // A missing attribute falls back to the default; if that is null as well, the value and the
      // combo are left unchanged.
      String value = configuration.getAttribute(getId(), getDefaultValue());
      if (value == null)
         return;
      setValue(value);
      if (text != null)
      {
         text.setText(value);
         notifyListeners(text);
      }
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      if (text != null)
         text.setEnabled(enabled);
      if (browseWS != null)
         browseWS.setEnabled(enabled);
      if (browseFS != null)
         browseFS.setEnabled(enabled);
      if (label != null)
      {
         label.setEnabled(enabled);
         // The label is dimmed by its color as well as by setEnabled: dark gray when disabled,
         // black when enabled.
         label.setForeground(enabled ? Display.getDefault().getSystemColor(SWT.COLOR_BLACK) : Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
      }
   }

   @Override
   public void load()
   {
       String value = getValue();
       // A null value clears the combo to an empty string instead of passing null to setText.
       if (value == null)
       {
          if (text != null)
          {
            text.setText("");
            notifyListeners(text);
          }
          return;
       }
       setValue(value);
       if (text != null)
       {
             text.setText(value);
             notifyListeners(text);
       }
   }

   /**
    * Sets the base path for this file browser
    * @param basePath The base path to set
    */
   public void setBasePath(IPath basePath)
   {
      this.basePath = basePath;
   }

   @Override
   public Control getControl()
   {
      return text;
   }
}
