/*
 * SWV-specific subtype of StubServerException, so handlers of the stub server exception also catch
 * it; the constructors forward message and cause.
 */
package com.fenvavio.debugcommon.swv;

import com.fenvavio.debugcommon.stub.StubServerException;

public class SwvException extends StubServerException {
    static final long serialVersionUID = 0L;

    public SwvException() {
        super();
    }

    public SwvException(final String message) {
        super(message);
    }

    public SwvException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SwvException(final Throwable cause) {
        super(cause);
    }
}
