/*
 * Stand-in for CDT's binary container (org.eclipse.cdt.core.model.IBinaryContainer); see CoreModel.
 */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer {
	IBinary[] getBinaries() throws CModelException;
}
