/*
 * Renders one column of the symbol table: name, hex address or size. In the name column, a symbol
 * that occurs more than once in globals gets a warning icon and a suffix drawn in dark yellow
 * italics. Each cell's tooltip lists the files that reference the symbol.
 */
package com.fenvavio.debugcommon.ui;

import com.fenvavio.utils.general.SymbolWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DialogColumnLabelProvider extends StyledCellLabelProvider {

	private static final String LF = "\n";

	private final int column;
	private static final String RESULT_MAY_NOT_BE_SAFE = Messages.DialogColumnProvider_0;

	private List<SymbolWrapper> globals = null;
	private static final Color WARNING_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW);
	/** The italic font of the duplicate suffix, made on first use and disposed with the provider */
	private Font italicFont;

	public DialogColumnLabelProvider(List<SymbolWrapper> globals, int column) {
		this.column = column;
		this.globals = globals;
	}

	@Override
	public void update(ViewerCell cell) {
		Assert.isTrue(cell.getElement() instanceof SymbolWrapper);
		SymbolWrapper symbol = (SymbolWrapper) cell.getElement();

		String text = getText(symbol);
		cell.setImage(getImage(symbol));
		// Collections.frequency counts entries equal to the symbol, so a name seen once gets plain
		// text, and twice or more triggers the warning.
		if ((column == 0) && (Collections.frequency(globals,symbol)>1)) {
			// a duplicated variable
			String textWithWarning =  new StringBuilder(String.valueOf(text)).append(RESULT_MAY_NOT_BE_SAFE).toString();
			List<StyleRange> styleRange = new ArrayList<StyleRange>();

			// The style covers only the suffix: for a 6-character name, the range starts at index
			// 6 and spans the message length.
			int start = text.length();
			int length = RESULT_MAY_NOT_BE_SAFE.length();

			StyleRange myStyledRange = new StyleRange(start,length, WARNING_COLOR, null);
			if (italicFont == null) {
				// FontData with no arguments is SWT's default font description, here given italic
				// style.
				FontDescriptor italicDescriptor = FontDescriptor.createFrom(new FontData()).setStyle(SWT.ITALIC);
				italicFont = italicDescriptor.createFont(Display.getCurrent());
			}

			myStyledRange.font=italicFont;
			styleRange.add(myStyledRange);

			cell.setText(textWithWarning);
			cell.setStyleRanges(styleRange.toArray(new StyleRange[styleRange.size()]));
		} else {
			cell.setText(text);
			// A reused row may still hold the suffix style of the symbol it showed before.
			cell.setStyleRanges(null);
		}
	}

	@Override
	public void dispose() {
		if (italicFont != null) {
			italicFont.dispose();
		}
		super.dispose();
	}

	@Override
	public String getToolTipText(Object element) {
		Assert.isTrue(element instanceof SymbolWrapper);
		SymbolWrapper symbol = (SymbolWrapper) element;

		StringBuffer buffer = new StringBuffer();

		Map<String, HashSet<Integer>> refs = symbol.getFilesRefs();
		Set<String> keys = refs.keySet();

		// One line per referencing file: the label, the file key, then its location set in HashSet
		// print form such as [12, 40] when the set is not empty.
		for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
			String ref = it.next();
			HashSet<Integer> locs = refs.get(ref);

			buffer.append(Messages.DialogColumnLabelProvider_0);
			buffer.append(new StringBuilder(" ").append(ref).toString());
			if (!locs.isEmpty()) {
				buffer.append(new StringBuilder(" ").append(locs).toString());
			}
			buffer.append(LF);
		}
		// trim drops the line feed after the last entry.
		return buffer.toString().trim();
	}

	private String getText(SymbolWrapper symbol) {
		// Columns outside 0 to 2 give null.
		switch (this.column) {
		case 0:
			return symbol.getName();
		case 1:
			return symbol.getSymbol().getAddress().toHexAddressString();
		case 2:
			return String.valueOf(symbol.getSymbol().getSize());
		default:
			return null;
		}
	}

	public Image getImage(Object element) {
		// Uses the same duplicate test as update, so the icon and the suffix always appear
		// together.
		if ((column == 0) && (Collections.frequency(globals,element)>1)) {
			return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_WARN_TSK");
		} else {
			return null;
		}
	}
}
