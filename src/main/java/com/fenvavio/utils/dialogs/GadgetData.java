/*
 * One field of a GadgetDialog: its name, label, tooltip and value. The dialog creates each
 * gadget's control in array order and, on OK, writes the controls' values back into the gadgets,
 * where the callers read them with getValue().
 */
package com.fenvavio.utils.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public abstract class GadgetData {

	protected final String name;
	protected final int style;
	protected final String label;
	protected final String tooltip;
	protected String value;

	protected GadgetData(String name, int style, String label, String tooltip, String value) {
		this.name = name;
		this.style = style;
		this.label = label;
		this.tooltip = tooltip;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Creates the gadget's controls in a two-column composite.
	 */
	protected abstract void createControl(Composite parent);

	/**
	 * Copies the control's value into the gadget; called when the dialog is closed with OK.
	 */
	protected abstract void save();

	/** Creates the label column; the control then takes the second column */
	protected void createLabel(Composite parent) {
		new Label(parent, SWT.NONE).setText(label == null ? "" : label); //$NON-NLS-1$
	}

	protected void setTooltip(Control control) {
		control.setToolTipText(tooltip);
	}

	/**
	 * @return The gadget of this name, or null when there is none (or no array)
	 */
	public static GadgetData findName(String name, GadgetData[] data) {
		if (data != null) {
			for (GadgetData gadget : data) {
				if (gadget != null && name.equals(gadget.getName())) {
					return gadget;
				}
			}
		}
		return null;
	}

	/**
	 * @return The gadgets of the arrays in order; null arrays are skipped
	 */
	public static GadgetData[] mergeGadgets(GadgetData[]... arrays) {
		List<GadgetData> all = new ArrayList<>();
		for (GadgetData[] data : arrays) {
			if (data != null) {
				all.addAll(Arrays.asList(data));
			}
		}
		return all.toArray(new GadgetData[0]);
	}

	/**
	 * @return A new array with the gadget inserted at the position (at the end when the array is shorter)
	 */
	public static GadgetData[] addGadget(GadgetData[] data, GadgetData gadget, int position) {
		List<GadgetData> all = new ArrayList<>(data == null ? List.of() : Arrays.asList(data));
		all.add(Math.min(position, all.size()), gadget);
		return all.toArray(new GadgetData[0]);
	}
}
