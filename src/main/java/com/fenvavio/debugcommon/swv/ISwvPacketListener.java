/*
 * Listener told about each SWV packet before posting and after its reply wait.
 */
package com.fenvavio.debugcommon.swv;

public interface ISwvPacketListener {
    static final int BEFORE_POST = 0;
    static final int REPLY_RECEIVED = 1;

    void snoopPacket(int type, SwvPacket packet);
}
