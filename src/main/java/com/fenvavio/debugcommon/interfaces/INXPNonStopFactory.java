/*
 * Factory for the non-stop debug UI pieces: a view-model provider for a DSF session and
 * presentation context, and a C editor text hover.
 */
package com.fenvavio.debugcommon.interfaces;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.ui.text.c.hover.ICEditorTextHover;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

public interface INXPNonStopFactory
	{
	/**
	 * Id string for the global variables view.
	 */
	public static final String	ID_GLOBAL_VARIABLE_VIEW		= "NXPGlobalVariablesView";	//$NON-NLS-1$

	public IVMProvider getProvider(AbstractVMAdapter vmAdapter, IPresentationContext presentationContext, DsfSession session);
	public ICEditorTextHover getTextHover();
	}
