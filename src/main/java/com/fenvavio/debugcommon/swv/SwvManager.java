/*
 * Drives an SWV session over a stub server. Each manager registers itself in a static list for
 * lookup by launch and owns a SwvPacketManager, whose SwvPacketServer listens on a port derived
 * from configuration. Posting a packet stamps it with a sequence number from 0 to 127, records it
 * in a table indexed by that number and sends its bytes. The caller then blocks until the reply
 * handler, running on the server thread, matches a reply by sequence and completes the packet, or
 * until the timeout passes. Listeners hear about each packet before it is sent and after the wait
 * ends.
 */
package com.fenvavio.debugcommon.swv;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.stub.IStubServerListener;
import com.fenvavio.debugcommon.stub.StubServer;
import com.fenvavio.debugcommon.stub.StubServerException;
import com.fenvavio.debugcommon.swv.packets.SwvInitializationRequest;
import com.fenvavio.debugcommon.swv.packets.SwvTerminateConnection;
import com.fenvavio.debugcommon.swv.test.SwvClientTest;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.utils.general.Reporter;

import java.util.ArrayList;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;

public class SwvManager {
    private static final String tracingID = Activator.getDefault().getPluginID() + ".swv"; //$NON-NLS-1$
    public static final boolean isTracing = Reporter.isTracing(tracingID);

    // list of instances for lookup by launch
    private static ArrayList<SwvManager> instanceList = null;
    private static void addInstance(final SwvManager instance) {
        if (instanceList == null) {
            instanceList = new ArrayList<SwvManager>();
        }
        instanceList.add(instance);
    }

    /**
     * Returns the first registered manager whose launch equals the given one, or the first
     * registered manager when launch is null; returns null when none is registered or none
     * matches.
     */
    public static SwvManager getDefault(final ILaunch launch) {
        if (instanceList != null) {
            for (final SwvManager inst : instanceList) {
                if (inst.getLaunch().equals(launch)) {
                    return inst;
                }
                if (launch == null) {
                    return inst;
                }
            }
        }
        return null;
    }

    private static void removeInstance(final SwvManager instance) {
        if (instanceList != null) {
            instanceList.remove(instance);
        }
    }

    private ILaunch launch;
    private SwvPacketManager packetManager = null;
    private boolean swvInitialized = false;

    /**
     * Listener list management
     */
    protected ListenerList listenerList = new ListenerList();

    /**
     * Creating the packet manager binds and starts the server, so a bind failure surfaces here as
     * SwvException before the instance is registered.
     */
    public SwvManager(final ILaunch launch, final boolean isTesting) throws SwvException {
        Activator.getDefault().trace("SwvManager: started");
        this.launch = launch;
        packetManager = new SwvPacketManager();
        addInstance(this);

        // When testing, a SwvClientTest is built on this manager's server port and its run() is
        // called.
        if (isTesting) {
            // start a test client on the server port
            (new SwvClientTest(getPort())).run();
        }
    }

    /**
     * Add a swv packet listener to the list of listeners to be notified when a
     * swv event occurs
     *
     * @param listener
     */
    public synchronized void addListener(final ISwvPacketListener listener) {
        listenerList.add(listener);
    }

    /**
     * Disposal only posts a terminate packet; the server and the registration remain until kill().
     */
    public void dispose() {
        terminate();
    }

    public ILaunch getLaunch() {
        return launch;
    }

    protected SwvPacketNotifier getNotifier() {
        return new SwvPacketNotifier();
    }

    public int getPort() {
        return packetManager.getServerPort();
    }

    // initialize swv engine
    public void initialize() {
        try {
            final SwvPacket pkt = new SwvInitializationRequest();
            // swvInitialized becomes true only if posting throws no SwvException; on failure the
            // exception is reported and the flag keeps its previous value.
            pkt.post(this);
            swvInitialized = true;
            final String msg = getClass().getSimpleName() + ":swvInitialize";
            Activator.getDefault().trace(msg);
        } catch (final SwvException e) {
            Activator.getDefault().reportException(e);
        }
    }

    public boolean isInitialized() {
        return swvInitialized;
    }

    public void kill() {
        Activator.getDefault().trace("SwvManager:killed");
        // Dropping the packet manager makes postPacket and supportsSwv return false from then on.
        packetManager.kill();
        packetManager = null;
        removeInstance(this);
    }

    /**
     * Notify the listeners that a packet is about to be posted or was answered
     *
     * @param type
     * @param packet
     */
    protected void notifySnoopPacket(final int type, final SwvPacket packet) {
        getNotifier().notifySnoop(type, packet);
    }

    public boolean postPacket(final SwvPacket pkt) throws SwvException {
        // Returns false without sending once kill() has dropped the packet manager; otherwise
        // returns the packet manager's result.
        boolean outcome = false;
        if (packetManager != null)
            outcome = packetManager.postPacket(pkt);
        return outcome;
    }

    /**
     * Remove a listener from the list of listeners that are notified
     * when a swv packet is posted
     * @param listener
     */
    public synchronized void removeListener(final ISwvPacketListener listener) {
        listenerList.remove(listener);
    }

    public boolean supportsSwv() {
        if (packetManager != null)
            return true;
        return false;
    }

    public void terminate() {
        try {
            final SwvPacket pkt = new SwvTerminateConnection();
            pkt.post(this);
            // The flag is cleared only when the terminate packet posts without an SwvException.
            swvInitialized = false;
        } catch (final SwvException e) {
            Activator.getDefault().reportException(e);
        }
    }

    class SwvPacketNotifier implements ISafeRunnable {
        private ISwvPacketListener fListener;
        private int type;
        private SwvPacket packet;

        public void handleException(final Throwable e) {
            DebugPlugin.log(e);
        }

        /**
         * Stores type and packet in fields because SafeRunner.run takes no arguments, then runs
         * once per listener; one listener's exception is logged and does not stop the rest.
         */
        public void notifySnoop(final int type, final SwvPacket packet) {
            this.type = type;
            this.packet = packet;
            final Object[] listeners = listenerList.getListeners();
            for (int i = 0; i < listeners.length; ++i) {
                fListener = (ISwvPacketListener)listeners[i];
                SafeRunner.run(this);
            }
            fListener = null;
            this.type = 0;
            this.packet = null;
        }

        public void run() throws Exception {
            fListener.snoopPacket(type, packet);
        }
    }

    class SwvPacketManager implements IStubServerListener {
        /**
         * Milliseconds to wait for a reply: 5000 unless configuration supplies a nonzero number of
         * seconds.
         */
        private int packetTimeout = 5000;

        public class SwvPacketSequencer {
            private int sequence = 0;
    
            /**
             * Hands out 0 to 127 in turn: after 127, the next call resets to 0 and returns it.
             * Synchronized so concurrent callers get distinct numbers.
             */
            public synchronized int next() {
                if (sequence >= MAX_SEQUENCE) {
                    sequence = 0;
                }
                return sequence++;
            }
        }
    
        private static final int MAX_SEQUENCE = 128;
    
        protected SwvPacketSequencer sequencer = new SwvPacketSequencer();
    
        protected SwvPacketServer server = null;
    
        /**
         * Pending packets indexed by sequence number; a slot is cleared when its reply is
         * processed and reused when the sequence wraps.
         */
        private SwvPacket[] packetList = null;
    
        public SwvPacketManager() throws SwvException {
            try {
                // The configured value is in seconds. A negative value becomes Integer.MAX_VALUE /
                // 1000 = 2147483 s, which still fits an int after multiplying by 1000; zero keeps
                // the 5000 ms default; 3 gives 3000 ms.
                int timeout = CRTDebugUtils.getSwvPacketTimeout();
                if (timeout < 0) {
                    timeout = Integer.MAX_VALUE / 1000;
                }
                if (timeout > 0)
                    packetTimeout = timeout * 1000;
                // A configured base port is shifted by SERVER_SWV_PORT_MOD, so 2331 gives 2329;
                // ANY_PORT stays 0, letting the system pick a free port.
                int port = CRTDebugUtils.getStubServerPort();
                if (port != StubServer.ANY_PORT)
                    port += StubServer.SERVER_SWV_PORT_MOD;
                packetList = new SwvPacket[MAX_SEQUENCE];
                server = new SwvPacketServer(port);
                // run() starts the dispatcher thread; registering this manager as listener then
                // routes received buffers to bufferReceived.
                server.run();
                server.addListener(this);
                Activator.getDefault().trace("SwvPacketManager: started");
            } catch (final StubServerException e) {
                throw new SwvException(e.getMessage());
            }
        }
    
        /**
         * Scans one read for replies, possibly several. A byte with the high bit clear starts a
         * reply, and its sequence byte, masked to 0..255, selects the pending packet. That packet
         * consumes its reply bytes (the returned count advances index), is marked completed and is
         * removed from the table. Bytes with the high bit set are skipped one at a time.
         */
        public void bufferReceived(final byte[] buffer, final int length) throws SwvException {
            int index = 0;
            String msg = null;
            try {
                while (index < length) {
                    // look for packet
                    boolean isReply = false;
                    final int loc = index;
                    final byte command = SwvPacket.getCommandFromPacket(buffer, loc);
                    // True only when bit 7 of the command byte is clear: 0x05 passes, while 0x85,
                    // negative as a byte, fails.
                    if ((command & 0x7F) == command) {
                        // found a packet
                        isReply = true;
                        final int sequence = SwvPacket.getSequenceFromPacket(buffer, loc) & 0x000000FF;
                        SwvPacket pkt = null;
                        if ((sequence >= 0) && (sequence < MAX_SEQUENCE)) {
                            pkt = packetList[sequence];
                        }
                        if (pkt != null) {
                            index += pkt.processReply(buffer, loc);
                            pkt.notifyCompleted();
                            packetList[sequence] = null;
                        }
                        else {
                            // A reply with no pending packet is skipped by its declared length.
                            // The message is kept and thrown after the scan, so later replies in
                            // the buffer are still handled; only the last such message is
                            // reported.
                            msg = String.format(Messages.getString("SwvManager.0"), command, sequence); //$NON-NLS-1$
                            index += SwvPacket.getLengthFromPacket(buffer, loc);
                        }
                    }
                    if (!isReply) {
                        // todo: skip chars for now
                        index++;
                    }
                }
            } catch (final Exception e) {
                // Any exception while parsing aborts the scan and is rethrown as SwvException with
                // its message.
                Activator.getDefault().trace(e);
                throw new SwvException("bufferReceived:" + e.getMessage());
            }
            if (msg != null) {
                throw new SwvException("bufferReceived:" + msg);
            }
        }
    
        public int getServerPort() {
            return server.getPort();
        }
    
        public void kill() {
            // Closing the server ends its dispatcher thread; with server null, later posts fail
            // with SwvException.
            server.kill();
            server = null;
        }
    
        /**
         * Synchronized, so one packet is in flight per manager and the caller blocks until a reply
         * or a timeout. The packet enters packetList before sending because the server thread may
         * handle its reply before waitForReply starts. Returns the packet's isError() value, not
         * whether a reply came.
         */
        synchronized boolean postPacket(final SwvPacket packet) throws SwvException {
            try {
                // assign sequence
                final int sequence = sequencer.next();
                packet.setSequence((byte)sequence);
                packetList[sequence] = packet;
                // write
                final byte[] buffer = packet.toBytes();
                if (isTracing) {
                    Reporter.trace(tracingID, "\n" + "Posting:" + packet.formatPostPacket(buffer));
                }
                if (server == null) {
                    throw new SwvException(Messages.getString("SwvManager.1")); //$NON-NLS-1$
                }
                notifySnoopPacket(ISwvPacketListener.BEFORE_POST, packet);
                server.post(buffer);
                final boolean result = waitForReply(packet);
                if (isTracing) {
                    Reporter.trace(tracingID, "completed:" + result);
                }
            } catch (final SwvException e) {
                throw new SwvException("postPacket:" + e.getMessage());
            }
            // Reached after the wait whether or not a reply came, so listeners also see timed-out
            // packets.
            notifySnoopPacket(ISwvPacketListener.REPLY_RECEIVED, packet);
            return packet.isError();
        }
    
        /**
         * Waits on the packet's monitor in slices of packetTimeout until completed() is true.
         * Elapsed time is measured from the first call, so an interrupt or early wake-up does not
         * restart the clock. Once elapsed time exceeds packetTimeout, the error text is set on the
         * packet and the loop stops. Returns completed(), which is false after a timeout.
         */
        private boolean waitForReply(final SwvPacket pkt) {
            long end = System.currentTimeMillis();
            final long start = end;
            synchronized (pkt) {
                while (!pkt.completed()) {
                    try {
                        pkt.wait(packetTimeout);
                        end = System.currentTimeMillis();
                        if ((end - start) > packetTimeout) {
                            throw new SwvException(String.format(Messages.getString("SwvManager.2"), packetTimeout));
                        }
                    } catch (final InterruptedException e) {
                        Activator.getDefault().trace("WaitForReply:interrupted");
                    } catch (final SwvException e) {
                        pkt.setError(e.getMessage());
                        break;
                    }
                }
            }
            return pkt.completed();
        }
    
    }
}
