/*
 * Stand-in for the DSF view-model adapter (org.eclipse.cdt.dsf.ui.viewmodel): a type only, named by the unused interface
 * com.fenvavio.debugcommon.interfaces.INXPNonStopFactory.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

public abstract class AbstractVMAdapter {
}
