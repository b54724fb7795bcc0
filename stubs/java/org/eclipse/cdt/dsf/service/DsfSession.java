/*
 * Stand-in for the DSF debug session (org.eclipse.cdt.dsf.service): a type only, named by the unused interface
 * com.fenvavio.debugcommon.interfaces.INXPNonStopFactory.
 */
package org.eclipse.cdt.dsf.service;

public class DsfSession {
}
