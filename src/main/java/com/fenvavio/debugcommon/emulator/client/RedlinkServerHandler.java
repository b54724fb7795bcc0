/*
 * Command handler whose enablement follows RedlinkServerClient.isServerPresent and whose execution
 * looks up the shared client.
 */
package com.fenvavio.debugcommon.emulator.client;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RedlinkServerHandler extends AbstractHandler {

	// Shows the Redlink server console; enabled only while a server is present.

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Exceptions are swallowed, so the result is null if the lookup failed, or the client even
		// if showConsole failed.
		RedlinkServerClient result = null;
		try {
			result = RedlinkServerClient.getRedlinkServer();
			result.showConsole();
		} catch (Exception e) {
		}

		return result;
	}

	@Override
	public boolean isEnabled() {
		return RedlinkServerClient.isServerPresent();
	}
}
