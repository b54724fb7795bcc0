/*
 * Supplies a table viewer's rows: a JtagConfig input yields its chain's entries as an array, one
 * row per entry, and any other input yields null.
 */
package com.fenvavio.debugcommon.jtag;

import com.fenvavio.debugcommon.interfaces.IJtagEntry;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class JtagConfigContentProvider implements IStructuredContentProvider
{

	public JtagConfigContentProvider() {
		super();
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public Object[] getElements(Object input)
	{
		if (input instanceof JtagConfig)
		{
			ArrayList<IJtagEntry> entries = ((JtagConfig)input).getEntries();
			// toArray copies the references into a new array, so entries added to the chain
			// afterwards are not in it.
			return entries.toArray(new IJtagEntry[entries.size()]);
		}
		return null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}

}
