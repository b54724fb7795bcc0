/*
 * Runs a single-client TCP server. The constructor binds a ServerSocket, and run() starts a daemon
 * thread that executes dispatcher(). The dispatcher accepts one connection, reads it in chunks and
 * passes each chunk to every registered IStubServerListener through a fresh ServerNotifier.
 * Listener registration and dispatch lock the same monitor, so the listener set cannot change
 * during a dispatch. kill() sets fKilled and closes the sockets to unblock the thread; when
 * reading ends, the dispatcher closes everything, including the listening socket, so an instance
 * serves only one connection.
 */
package com.fenvavio.debugcommon.stub;

import com.fenvavio.debugcommon.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;

public abstract class StubServer {
    static public final int ANY_PORT = 0;
    /**
     * Offsets added to a configured base port to derive a sibling server's port; SwvPacketManager
     * adds SERVER_SWV_PORT_MOD, so a base of 2331 yields 2329.
     */
    static public final int SERVER_PORT_MOD = 0;
    static public final int SERVER_MSG_PORT_MOD = -1;
    static public final int SERVER_SWV_PORT_MOD = -2;
    protected ListenerList listenerList = new ListenerList();
    protected ServerSocket stubServer = null;
    protected OutputStream serverOutput = null;
    protected Boolean connected = new Boolean(false);
    protected Thread serverThread;
    /**
     * Volatile because kill() sets it from another thread; the read loop checks it before each
     * read, and the error handlers use it to tell a deliberate shutdown from a failure.
     */
    protected volatile boolean fKilled = false;
    protected long lastSleep;
    protected boolean allowOutput = true;
    protected int readBufferSize;
    protected boolean standalone = false;
    /**
     * Volatile so kill(), running on another thread, sees the socket that accept() assigned in the
     * dispatcher thread.
     */
    protected volatile Socket clientSocket = null;

    class ServerNotifier implements ISafeRunnable {
        private IStubServerListener fListener;
        private byte[] fBuffer;
        private int iBufferLength;

        public void handleException(final Throwable e) {
            DebugPlugin.log(e);
        }

        /**
         * Copies the first length bytes into a new array of exactly that size, then runs itself
         * through SafeRunner once per listener, so one listener's exception is logged by
         * handleException and the rest still get the data. All listeners share that one copy, and
         * a null or empty source buffer is ignored.
         */
        public void notifyBufferReceived(final byte[] buffer, final int length) {
            if (buffer == null || buffer.length == 0) {
                return;
            }
            fBuffer = new byte[length];
            System.arraycopy(buffer, 0, fBuffer, 0, length);
            iBufferLength = length;
            final Object[] listeners = listenerList.getListeners();
            for (int i = 0; i < listeners.length; ++i) {
                fListener = (IStubServerListener)listeners[i];
                SafeRunner.run(this);
            }
            fListener = null;
            fBuffer = null;
        }

        public void run() throws Exception {
            fListener.bufferReceived(fBuffer, iBufferLength);
        }
    }

    /**
     * Port ANY_PORT (0) lets the system choose a free port, which getPort() reports afterwards; a
     * bind failure becomes a StubServerException naming the subclass and port.
     */
    protected StubServer(int port, int readBufferSize, boolean allowOutput) throws StubServerException {
        this.allowOutput = allowOutput;
        this.readBufferSize = readBufferSize;
        try {
            stubServer = new ServerSocket(port);
        } catch (final IOException e) {
            throw new StubServerException(String.format("%s: Attempt to open port %d: %s", myName(), port, e.getMessage()));
        }
    }

    /**
     * Add a listener to the list of listeners to be notified when a
     * TcpServerSocket buffer is received
     * @param listener
     */
    public synchronized void addListener(final IStubServerListener listener) {
        listenerList.add(listener);
    }

    /**
     * Body of the server thread; it blocks in accept() until one client connects, so nothing is
     * delivered before then.
     */
    protected void dispatcher() {
        InputStream serverInput = null;
        try {
            final int listenPort = stubServer.getLocalPort();
            trace(String.format("%s:waiting for accept() on port %d at %d",
            myName(), listenPort, System.currentTimeMillis()));
            clientSocket = stubServer.accept();
            final int localSocketPort = stubServer.getLocalPort();
            trace(String.format("%s:accept() on port %d at %d",
                    myName(), localSocketPort, System.currentTimeMillis()));

            // When allowOutput is false the output stream is never fetched and serverOutput stays
            // null.
            if (allowOutput) {
                serverOutput = clientSocket.getOutputStream();
                if (serverOutput == null) {
                    final String msg = String.format("clientSocket: getOutputStream=null: isBound=%b, isClosed=%b, isConnected=%b, isInputShutdown=%b, isOutputShutdown=%b",
                            clientSocket.isBound(),
                            clientSocket.isClosed(),
                            clientSocket.isConnected(),
                            clientSocket.isInputShutdown(),
                            clientSocket.isOutputShutdown());
                    Activator.getDefault().log(msg, null);
                }
            }
            serverInput = clientSocket.getInputStream();
            connected = new Boolean(true);

            int numRead = 0;
            lastSleep = System.currentTimeMillis();
            final byte[] readBuffer = new byte[readBufferSize];

            trace(myName() + ":read buffer size=" + readBuffer.length);
            // read() returns -1 at end of stream, which ends the loop; zero-length reads are only
            // traced.
            while (numRead >= 0) {
                try {
                    // Checked before each read, so a kill() between reads stops the loop without
                    // another blocking call.
                    if (fKilled) {
                        trace(myName() + ":killed");
                        connected = new Boolean(false);
                        return;
                    }
                    numRead = serverInput.read(readBuffer);
                    if (numRead > 0) {
                        // Locks the same monitor as addListener and removeListener, so the
                        // listener list cannot change mid-dispatch.
                        synchronized (this) {
                            firePacketReceived(readBuffer, numRead);
                        }
                    }
                    else
                        trace(myName() + ": read size=" + numRead);
                } catch (final IOException e) {
                    // A SocketException is what a blocked read gets when kill() closes the socket,
                    // so it ends the loop silently; other I/O errors are reported first.
                    if (!(e instanceof SocketException)) {
                        reportException(e);
                    }
                    break;
                } catch (final NullPointerException e) {
                    if (!fKilled && serverThread != null) {
                        reportException(e);
                    }
                    break;
                }

                // check to sleep
                final long now = System.currentTimeMillis();
                // Pauses 1 ms at most once per second of reading to yield the CPU; with lastSleep
                // at 0, a read at 1500 ms sleeps and moves lastSleep to 1500.
                if (now - lastSleep > 1000L) {
                    lastSleep = now;
                    try {
                        Thread.sleep(1L);
                    } catch (final InterruptedException e) {
                        // no problem
                    }
                }
            }
        } catch (final IOException e) {
            // An accept() aborted by kill() closing the listening socket lands here and is not
            // reported.
            if (!fKilled) {
                reportException(e);
            }
        } finally {
            try {
                if (serverInput != null) {
                    serverInput.close();
                }
                if (serverOutput != null) {
                    serverOutput.close();
                    serverOutput = null;
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
                // Closing the listening socket frees the port, so once this connection ends no new
                // client is accepted.
                stubServer.close();
            } catch (final IOException e) {
                reportException(e);
            }
            trace(myName() + ":dispatcher exits");
        }
    }

    protected void firePacketReceived(final byte[] readBuffer, final int numRead) {
        getNotifier().notifyBufferReceived(readBuffer, numRead);
    }

    /**
     * A new notifier per packet keeps its buffer and listener fields from being shared between
     * dispatches.
     */
    protected ServerNotifier getNotifier() {
        return new ServerNotifier();
    }

    /**
     * Returns the port the server is listening on
     * @return
     */
    public int getPort() {
        int port = ANY_PORT;
        if (stubServer != null) {
            port = stubServer.getLocalPort();
        }
        return port;
    }

    /**
     * Terminates the server and thread
     */
    public void kill() {
        // Set before closing, so the dispatcher treats the resulting exceptions as shutdown rather
        // than errors.
        fKilled = true;
        try {
            // closing the sockets ends a blocked accept() or read() and frees the port
            stubServer.close();
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (final IOException e) {
            // already closed
        }
    }

    protected String myName() {
        return getClass().getSimpleName();
    };

    /**
     * Remove a listener from the list of listeners that are notified
     * when a TcpServerSocket buffer is received
     * @param listener
     */
    public synchronized void removeListener(final IStubServerListener listener) {
        listenerList.remove(listener);
    }

    protected void reportException(final Exception e) {
        Activator.getDefault().reportException(e);
    }

    /**
     * Initiates the thread for reading input
     */
    public void run() {
        // Only the first call starts a thread. It is a low-priority daemon named after the
        // concrete class, so it does not keep the JVM alive.
        if (serverThread == null) {
            serverThread = new Thread(new Runnable() {
                public void run() {
                    dispatcher();
                }
            }, this.getClass().getName());
            serverThread.setDaemon(true);
            serverThread.setPriority(Thread.MIN_PRIORITY);
            serverThread.start();
        }
    }

    public void trace(final String message) {
        if (standalone) {
            System.out.println(message);
        } else {
            Activator.getDefault().trace(message);
        }
    }
}
