/*
 * Runs a standalone listener that receives byte buffers from the target and writes each line of
 * them to the trace log. main reads an optional port from the first argument and then loops
 * forever. Each pass builds a server, prints its port as -msg-port=N, registers a MsgListener on
 * it, runs it, and waits for its serverThread to end before starting the next pass.
 */
package com.fenvavio.debugcommon.stub;

import com.fenvavio.utils.general.Reporter;

/**
 * Listens for and processes messages from the target.
 */
public class StubMsgServer extends StubServer {
    public static final int MAX_BUFFER_SIZE = 64 * 1024;

    private class MsgListener implements IStubServerListener {
        public MsgListener(StubMsgServer server) {
            server.addListener(this);
        }

        private static final String TRACE_ID = "com.fenvavio.utils/debug/com.fenvavio.debugcommon.stub";

        private static final String splitPattern = "\n|\r\n|(\\\\n)";

        @Override
        public void bufferReceived(byte[] buffer, int bufferLength) {
            // Bytes are decoded with the platform default charset and split on LF, CRLF or the
            // two-character text backslash-n, so "a\r\nb\\n" gives "a" and "b"; String.split drops
            // trailing empty pieces.
            String msgs = new String(buffer, 0, bufferLength);
            String[] msgList = msgs.split(splitPattern);
            for(String element : msgList) {
                Reporter.trace(TRACE_ID, element);
            }
        }

    }

    public static void main(String[] args) {
        try {
            int port = ANY_PORT;

            if (args.length > 0) {
                try {
                    // A non-numeric argument prints the stack trace and exits with status 1; with
                    // no argument the port stays 0.
                    port = Integer.parseInt(args[0]);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    System.exit(1);
                }
            }

            while (true) {
                // create a new server each time round
                StubMsgServer server = new StubMsgServer(port);
                server.standalone = true;
                System.out.println(String.format("-msg-port=%d", server.getPort()));
                server.new MsgListener(server);
                server.run();
                server.serverThread.join();
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public StubMsgServer(int port) throws StubServerException {
        super(port, MAX_BUFFER_SIZE, false);
    }

}
