/*
 * Callback receiving a byte buffer plus length; implementations may throw StubServerException.
 */
package com.fenvavio.debugcommon.stub;

public interface IStubServerListener {

	public void bufferReceived(byte buffer[], int length) throws StubServerException;
	
}
