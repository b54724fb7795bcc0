/*
 * Stand-in for the DSF view-model provider (org.eclipse.cdt.dsf.ui.viewmodel): a type only, named by the unused interface
 * com.fenvavio.debugcommon.interfaces.INXPNonStopFactory.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

public interface IVMProvider {
}
