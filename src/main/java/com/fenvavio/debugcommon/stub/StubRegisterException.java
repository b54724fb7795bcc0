/*
 * Checked exception for a register line that could not be parsed or that reported an error.
 * getStatus builds an Eclipse ERROR status from the plugin id, this message and the exception
 * itself.
 */
package com.fenvavio.debugcommon.stub;

import com.fenvavio.debugcommon.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StubRegisterException extends Exception {
    static final long serialVersionUID = 0;

    public StubRegisterException() {
        super();
    }

    public StubRegisterException(String message) {
        super(message);
    }

    public StubRegisterException(String message, Throwable cause) {
        super(message, cause);
    }
    public StubRegisterException(Throwable cause) {
        super(cause);
    }

    public IStatus getStatus() {
        return new Status(Status.ERROR,
                          Activator.getDefault().getPluginID(),
                          getMessage(),
                          this);
    }

}
