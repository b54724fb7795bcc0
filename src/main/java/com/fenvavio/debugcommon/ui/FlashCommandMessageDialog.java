/*
 * Shows a resizable confirm dialog whose body is an editable copy of a command text, optionally
 * followed by a labelled editable script box and a caller-supplied custom area. The constructor
 * hands itself to the custom area through setDialog. Every edit in the command box is stored in
 * content and pushed to the custom area through updateCustomArea, so outside widgets stay in step.
 * After the dialog closes, callers read the edited text through getContent and getScriptContent,
 * and both stay null unless createCustomArea ran in BIG mode.
 */
package com.fenvavio.debugcommon.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FlashCommandMessageDialog extends MessageDialog {
	public enum CustomDialogType {
		NORMAL, BIG
	}
	
	public interface FlashCommandDialogCustomArea {
		/**
		 * Create a custom widget for the user to modify the Flash command in the MessageDialog
		 * @param parent
		 */
		public void createCustomArea(Composite parent);
		
		/**
		 * Change the text of the Flash command when the user makes a change to it in the MessageDialog. Allows the 
		 * implementing dialog to synchronise external changes whilst the MessageDialog is being displayed.
		 * @param command {@link String}
		 */
		public void updateCustomArea(String command);
		
		/**
		 * A reference to the MessageDialog for influencing its state
		 * @param dialog {@link FlashCommandMessageDialog}
		 */
		public void setDialog(FlashCommandMessageDialog dialog);
	}

	private CustomDialogType type;
	private String bigMessage;
	private String content;
	private String scriptContent;
	private FlashCommandDialogCustomArea customArea; 
	private String script;
	private String specificLabel;

	public FlashCommandMessageDialog(Shell parentShell, String dialogTitle,
			Image image, String messageTitle,
			String message, String script, String specificLabel, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, CustomDialogType type,
			FlashCommandDialogCustomArea customArea) {
		// In BIG mode the short line under the title shows messageTitle, while the full message
		// goes into the editable box built in createCustomArea; in any other mode the message
		// itself is shown there.
		super(parentShell, dialogTitle, image, type != CustomDialogType.BIG ? message : messageTitle, dialogImageType, dialogButtonLabels,
				defaultIndex);
		this.type = type;
		this.customArea = customArea;
		this.bigMessage = message;
		this.script = script;
		this.specificLabel = specificLabel;
		// customArea must not be null here, because it is dereferenced before the dialog is ever
		// shown.
		customArea.setDialog(this);
	}

	public static FlashCommandMessageDialog openOkCancelConfirm(Shell parent,
			String title, String messageTitle, String message, String script, final String specificLabel, FlashCommandDialogCustomArea customArea) {
		// Always builds a BIG dialog with the confirm icon and a null image, so the default window
		// icon is used.
		FlashCommandMessageDialog dialog = new FlashCommandMessageDialog(parent, title, null, // accept
																	// the
																	// default
																	// window
																	// icon
				messageTitle, message, script, specificLabel,  MessageDialog.CONFIRM,
				new String[] { IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL }, 0, CustomDialogType.BIG, customArea); // OK
																	// is
																	// the
																	// default
		dialog.setShellStyle(dialog.getShellStyle());
		// A JFace Dialog blocks on open by default, so the returned dialog already holds the final
		// edited text; callers check getReturnCode to tell OK from Cancel.
		dialog.open();
		return dialog;
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		// Only BIG mode with a non-null message builds widgets; otherwise nothing is added and
		// content stays null.
		if(type == CustomDialogType.BIG && bigMessage != null) {
			final Text text = new Text(parent, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
			text.setEditable(true);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The 600 by 200 hints and minimums keep the command box usable, and the grab flags
			// let it grow when the dialog is resized.
			layoutData.heightHint = 200;
			layoutData.minimumHeight = 200;
			layoutData.widthHint = 600;
			layoutData.minimumWidth = 600;
			text.setLayoutData(layoutData);
			text.setText(this.bigMessage);
			// Seeded so that getContent returns the original message when the user never edits it.
			content = bigMessage;
			text.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					FlashCommandMessageDialog.this.content = text.getText();
					if (FlashCommandMessageDialog.this.customArea != null) {
						FlashCommandMessageDialog.this.customArea.updateCustomArea(FlashCommandMessageDialog.this.content);
					}
				}
			});
			
			
			// The labelled script box appears only when a script was given, and specificLabel is
			// the text shown above it.
			if (script != null) {
				Label lab = new Label(parent, SWT.NONE);
				lab.setText(specificLabel);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				lab.setLayoutData(layoutData);
				final Text scriptText = new Text(parent, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
				layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
				layoutData.heightHint = 100;
				layoutData.minimumHeight = 100;
				scriptText.setLayoutData(layoutData);
				scriptText.setText(script);
				// Seeded for the same reason as content, so an untouched script is returned as
				// given.
				this.scriptContent = script;
				scriptText.addModifyListener(new ModifyListener() {
					
					@Override
					public void modifyText(ModifyEvent e) {
						FlashCommandMessageDialog.this.scriptContent= scriptText.getText();
					}
				});
			}
			
			if (customArea != null) {
				// The caller's widgets are added below the command and script boxes, in the same
				// parent.
				customArea.createCustomArea(parent);
			}
			
		}
		// The widgets were added straight to parent, so no single control is returned.
		return null;
	}
	
	public String getScriptContent() {
		return scriptContent;
	}
	
	public String getContent() {
		return content;
	}
}
