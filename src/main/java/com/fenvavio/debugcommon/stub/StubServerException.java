/*
 * Checked exception for stub server setup failures such as an unbindable port; the constructors
 * just forward message and cause.
 */
package com.fenvavio.debugcommon.stub;

public class StubServerException extends Exception {
    static final long serialVersionUID = 0L;

    public StubServerException() {
    }

    public StubServerException(final String msg) {
        super(msg);
    }

    public StubServerException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public StubServerException(final Throwable t) {
        super(t);
    }
}
