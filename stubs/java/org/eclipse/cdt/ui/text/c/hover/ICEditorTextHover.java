/*
 * Stand-in for the C editor text hover (org.eclipse.cdt.ui.text.c.hover): a type only, named by the unused interface
 * com.fenvavio.debugcommon.interfaces.INXPNonStopFactory.
 */
package org.eclipse.cdt.ui.text.c.hover;

public interface ICEditorTextHover {
}
