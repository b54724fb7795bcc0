/*
 * Provides one Eclipse console that both shows server output and forwards typed input. getConsole
 * lazily creates and registers the IOConsole subclass, whose constructor starts a daemon thread
 * that splits typed input into lines and passes each one to the callback. Output goes through four
 * coloured streams, one per ConsoleType, created by out on first use; info, error, println and
 * printValue choose the stream by message kind. setCallback may run before or after the page
 * exists, because the callback is kept on the console and pushed to the page when there is one.
 */
package com.fenvavio.debugcommon.emulator.client;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * Console showing RedlinkServer output.
 *
 * Each line typed into the console is passed on to the registered
 * callback, which sends it to the RedlinkServer.
 */
public class RedlinkServerConsole {

	/**
	 * value indexes both iMsgColor and msgConsoleStream, so this order must match those arrays:
	 * INFO blue, ERROR red, NORMAL black, VALUES dark gray.
	 */
	enum ConsoleType {
		INFO (0),
		ERROR (1),
		NORMAL(2),
		VALUES(3);

		private final int value;
		ConsoleType (int newValue) {
			this.value = newValue;
		}
		public int getValue() {
			return value;
		}
	};
	/**
	 * Within this class only sendReceive is called, with echo false, once per typed line.
	 */
	public static interface IRedlinkServerConsoleCallback {
		public void start();

		public String[] sendReceive(String cmd, boolean echo) throws Exception;

		public void exitAndShutdownServer();

		public void killServer();
	}

	class RedlinkServerMessageConsole extends IOConsole {
		RedlinkServerConsolePage fPage;
		IRedlinkServerConsoleCallback fCallback;
		private Thread serverThread = null;

		/**
		 * Starting the reader here means input is consumed from the moment the console exists,
		 * before any page or callback is set.
		 */
		public RedlinkServerMessageConsole(String name, ImageDescriptor imageDescriptor) {
			super(name, imageDescriptor);
			runThread();
		}

		@Override
		public IPageBookViewPage createPage(IConsoleView view) {
			// The page gets the callback current at creation; later changes reach it through
			// setCallback.
			fPage = new RedlinkServerConsolePage(this, view, fCallback);
			return fPage;
		}

		/**
		 * Runs on the reader thread until the input stream ends. Characters, decoded with the
		 * console's charset, build up in sb until a newline, and the line is then sent without its
		 * newline; failures are traced and reading goes on. With no callback set, the newline is
		 * dropped and the buffer is kept, so text typed before a callback exists is sent joined to
		 * the next line.
		 */
		private void dispatcher() {

			InputStreamReader input = new InputStreamReader(getInputStream(), getCharset());
			StringBuilder sb = new StringBuilder();
			while (true) {
				try {
					int ch = input.read();
					if (ch == -1)
						break;

					if (ch == '\n') {
						if (fCallback != null) {
							// NOTE - the reply is just ignored
							try {
								fCallback.sendReceive(sb.toString(), false);
							} catch (Exception e) {
								Activator.getDefault().trace(e);
							}
							sb.setLength(0);
						}
					} else {
						sb.append (Character.toChars(ch));
					}
				} catch (Exception e) {
					Activator.getDefault().trace(e);
				}
			}
		}

		/**
		 * The null check keeps it to one reader thread per console. Daemon status lets the JVM
		 * exit while the thread blocks on read.
		 */
		private void runThread() {
			if (serverThread == null) {
				serverThread = new Thread(new Runnable() {
					@Override
                    public void run() {
						dispatcher();
					}
				}, this.getClass().getName());
				serverThread.setDaemon(true);
				serverThread.setPriority(Thread.MIN_PRIORITY);
				serverThread.start();
			}
		}

		public void setCallback(IRedlinkServerConsoleCallback callback) {
			fCallback = callback;
			if (fPage != null)
				fPage.setCallback (fCallback);
		}
	};
	private RedlinkServerMessageConsole fMsgConsole = null;


	private static RedlinkServerConsole instance = null;
	public static RedlinkServerConsole getDefault() {
		if (instance == null) {
			instance = new RedlinkServerConsole();
		}

		return instance;
	}

	private RedlinkServerConsole() {

	}

	/**
	 * Indexed by ConsoleType.value; its length sets how many output streams are created.
	 */
	private static final int iMsgColor[] = { SWT.COLOR_BLUE, SWT.COLOR_RED, SWT.COLOR_BLACK, SWT.COLOR_DARK_GRAY };
	private IOConsoleOutputStream msgConsoleStream[];

	/**
	 * The streams are created on the calling thread, but the colours are set inside syncExec
	 * because Display.getCurrent returns a display only on the UI thread. syncExec waits until the
	 * colours are set before returning. Typed input is shown dark cyan.
	 */
	private void createStreams(final IOConsole console) {
		msgConsoleStream = new IOConsoleOutputStream[iMsgColor.length];
		for (int i = 0; i < iMsgColor.length; i++) {
			msgConsoleStream[i] = console.newOutputStream();
		}

		Display.getDefault().syncExec(new Runnable() {
			@Override
            public void run() {
				for (int i = 0; i < iMsgColor.length; i++) {
					Color col = Display.getCurrent().getSystemColor(iMsgColor[i]);
					msgConsoleStream[i].setColor(col);
				}
				console.getInputStream().setColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN));
			}
		});
	}

	/**
	 * Creates the console and registers it with the Eclipse console manager once; later calls
	 * return the same console.
	 */
	public RedlinkServerMessageConsole getConsole() {
		if (fMsgConsole == null) {
			fMsgConsole = new RedlinkServerMessageConsole("RedlinkServer", Activator.getDefault().getImageDescriptor("RedlinkServer"));
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { fMsgConsole });
		}

		return fMsgConsole;
	}

	public void setCallback (IRedlinkServerConsoleCallback callback) {
		getConsole().setCallback(callback);
	}
	/**
	 * Write a message to RedlinkServer console (for the users eyes)
	 * @param message
	 *            message to be displayed in the console.
	 */
	public void info(String message) {
		out(RedlinkServerConsole.ConsoleType.INFO, message);
	}

	/**
	 * The streams are created on the first write from fMsgConsole, so getConsole must have run
	 * first. Each message gets a newline and is flushed at once.
	 */
	private void out(ConsoleType type, String message) {
		if (msgConsoleStream == null) {
			createStreams(fMsgConsole);
		}

		try {
			msgConsoleStream[type.value].write(message);
			msgConsoleStream[type.value].write("\n");
			msgConsoleStream[type.value].flush();
		} catch (IOException e) {
			Reporter.log (e);
		}
	}

	public void error(String message) {
		out(RedlinkServerConsole.ConsoleType.ERROR, message);
	}

	/**
	 * Splits on '=' and shows the key in black and the value in gray: "Speed = 1000" prints "Speed
	 * = " and then "1000". Input that does not give exactly two parts, such as "a=b=c" or "a="
	 * (split drops the trailing empty part), goes to println. This path writes to the streams
	 * directly, so out must already have created them.
	 */
	public void printValue(String message) {
		String tokens[] = message.split("=");
		if (tokens.length == 2) {
			try {
				msgConsoleStream[RedlinkServerConsole.ConsoleType.NORMAL.value].write(tokens[0].trim() + " = ");
				msgConsoleStream[RedlinkServerConsole.ConsoleType.NORMAL.value].flush();
				msgConsoleStream[RedlinkServerConsole.ConsoleType.VALUES.value].write(tokens[1].trim());
				msgConsoleStream[RedlinkServerConsole.ConsoleType.VALUES.value].write("\n");
				msgConsoleStream[RedlinkServerConsole.ConsoleType.VALUES.value].flush();
			} catch (IOException e) {
				Reporter.log(e);
			}
		} else {
			println(message);
		}
	}

	/**
	 * Matches substrings case-insensitively: "Connect FAILED" and "0 errors" both go to the red
	 * error stream, and everything else goes to black.
	 */
	public void println(String message) {
		if (message.toLowerCase().contains("error") || message.toLowerCase().contains("fail"))
			out(RedlinkServerConsole.ConsoleType.ERROR, message);
		else
			out(RedlinkServerConsole.ConsoleType.NORMAL, message);
	}
}
