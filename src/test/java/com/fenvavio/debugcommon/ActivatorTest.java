/*
 * Checks, inside the IDE that IdeExtension runs, that the plug-in's shared instance exists, its
 * bundle is active, it reports the expected plug-in ID, and it can load an image from its bundle.
 */
package com.fenvavio.debugcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Bundle;

import com.fenvavio.debugcommon.test.IdeExtension;

/** The plug-in as the running IDE started it. */
@ExtendWith(IdeExtension.class)
class ActivatorTest {
	@Test
	void startedPluginIsTheDefault() {
		Activator plugin = Activator.getDefault();
		assertNotNull(plugin);
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
		assertEquals("com.fenvavio.debugcommon", plugin.getPluginID());
	}

	@Test
	void probeImageLoads() {
		AtomicReference<Image> image = new AtomicReference<>();
		// getImage runs on the UI thread through syncExec, and the lambda cannot assign a local
		// variable, so the AtomicReference carries the image back to the test thread for the null
		// check.
		Display.getDefault().syncExec(() -> image.set(Activator.getDefault().getImage("nxp_probe.png")));
		assertNotNull(image.get());
	}
}
