package com.fenvavio.debugcommon.emulator.common.redlinkserver;

/**
 * Interface to be implemented by composite emulator
 *
 */
public interface ICompositeEmulator {

}
