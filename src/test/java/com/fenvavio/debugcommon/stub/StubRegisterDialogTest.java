/*
 * Parses a register dump with a bad line and checks both the error dialog and the exception kept
 * on the parsed register. A daemon thread polls every 100 ms through syncExec, because widgets can
 * only be touched on the display thread. When it finds the visible "Error accessing" shell, it
 * records the title and every label text in it, then closes it.
 */
package com.fenvavio.debugcommon.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.fenvavio.debugcommon.test.IdeExtension;

/**
 * An unparsable register line is reported in an error dialog, which the test reads and closes.
 */
@ExtendWith(IdeExtension.class)
class StubRegisterDialogTest {

	/**
	 * Walks nested composites depth-first and collects each Label's text in widget order.
	 */
	private static void texts(Composite parent, List<String> out) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label label) {
				out.add(label.getText());
			} else if (c instanceof Composite composite) {
				texts(composite, out);
			}
		}
	}

	@Test
	void anUnparsableLineIsReported() throws Exception {
		Display display = Display.getDefault();
		List<String> shown = new ArrayList<>();
		Thread closer = new Thread(() -> {
			// Stops once anything has been recorded, because the title is the first entry.
			while (shown.isEmpty()) {
				display.syncExec(() -> {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getText().startsWith("Error accessing")) { //$NON-NLS-1$
							shown.add(shell.getText());
							texts(shell, shown);
							shell.close();
						}
					}
				});
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();

		StubRegister[] regs = StubRegister.parse("R0=0x1\nbad line here"); //$NON-NLS-1$

		// The wait is bounded at 10 seconds so the test cannot hang; if no dialog appeared,
		// shown.get(0) fails.
		closer.join(10000);
		assertEquals("R0", regs[0].getName()); //$NON-NLS-1$
		// The parse error is kept on R0, the last register parsed before the bad line.
		StubRegisterException error = assertThrows(StubRegisterException.class, regs[0]::checkError);
		assertEquals("Invalid register descriptor 'bad line here'", error.getMessage()); //$NON-NLS-1$
		assertEquals("Error accessing " + StubRegister.class.getName(), shown.get(0)); //$NON-NLS-1$
		String text = String.join("\n", shown); //$NON-NLS-1$
		assertTrue(text.contains("Error reading R0") && text.contains(error.getMessage()), text); //$NON-NLS-1$
	}
}
