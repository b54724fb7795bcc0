/*
 * Holds the per-launch helpers for a debug session: an SWV manager, created only when requested,
 * and a stub message server, which the constructor creates and starts at once. completeLaunch
 * initializes SWV if it exists. cancelLaunch kills both helpers and clears the fields, so the port
 * getters then return 0 and isSwvRunning returns false.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.stub.StubServer;
import com.fenvavio.debugcommon.swv.SwvManager;

import org.eclipse.debug.core.ILaunch;

@SuppressWarnings("all")
public class StubManager {
	private SwvManager				swvManager		= null;
	private StubMsgServer			stubMsgServer	= null;

	public StubManager(ILaunch launch, boolean startSwv) throws Exception {
		String executable = CRTDebugUtils.getProgramName(launch);
		Activator.getDefault().trace("Creating commandHandler for " + executable); //$NON-NLS-1$
		this.swvManager = null;
		this.stubMsgServer = null;

		if (startSwv) {	// Should we activate SWV Management
			this.swvManager = new SwvManager(launch, false);
		}

		// A configured port of 0 stays 0 rather than becoming -1; for example, a configured 3000
		// gives the message server port 2999.
		int portNum = CRTDebugUtils.getStubServerPort();
		if (portNum != StubServer.ANY_PORT) {
			// The message server uses the port one below the configured stub server port
			portNum--;
		}
		this.stubMsgServer = new StubMsgServer(portNum);
		this.stubMsgServer.run();
	}

	/**
	 * Each helper is killed and cleared only if it is present, so a repeated call does nothing
	 * more; the result is always true.
	 */
	public boolean cancelLaunch(ILaunch launch) {
		if (swvManager != null) {
			swvManager.kill();
			swvManager = null;
		}
		
		if (stubMsgServer != null) {
			stubMsgServer.kill();
			stubMsgServer = null;
		}
		
		return true;
	}

	public void completeLaunch(ILaunch launch) {
		if (swvManager != null) {
			swvManager.initialize();
		}
	}
	
	public int getMsgPort() {
		int result = 0;
		if (stubMsgServer != null) {
			result = stubMsgServer.getPort();
		}		
		return result;
	}

	public StubMsgServer getStubMsgServer() {
		return stubMsgServer;
	}

	public int getSwvPort() {
		int result = 0;
		if (swvManager != null) {
			result = swvManager.getPort();
		}		
		return result;
	}

	public boolean isSwvRunning() {
		boolean result = false;
		if (swvManager != null) {
			result = true;
		}
		return result;
	}
}
