/*
 * Sets up a generic Windows DFU probe from the plugin preference store. Its initialize copies the
 * settle time, VID/PID, parameter, stub-match and enabled settings into inherited fields and fixes
 * its boot image, name and script names. getImageName picks the boot image preference for the
 * running OS.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Utils;

import org.eclipse.jface.preference.IPreferenceStore;

public class WindowsEmuDFUProbe extends AbstractWindowsEmuDFUProbe {

  /**
   * Image name to use for Generic DFU 
   */
  private final static String GENERIC_BOOT_IMAGE = "Generic_boot";
  
  /**
   * VID/PID script name to use for Generic DFU 
   */
  private final static String VIDPID_SCRIPT = "vidpid.vbs";

  /**
   * Name of this probe.
   */
  private final static String GENERIC_NAME = "GenericProbe";
  
  @Override
  public void initialize(String stubBasename) {
    // The base class runs first, so the values assigned below replace any that it set.
    super.initialize(stubBasename);

    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    this.downloadSettle = store.getInt("probe_settle");
    this.genericVID = store.getInt("genericVID");
    this.genericPID = store.getInt("genericPID");
    this.genericParameter = store.getString("genericParameter");
    this.genericStubMatch = store.getString("genericStubMatch");
    
    String script = store.getString("genericVidpidScript");
    // A blank script preference keeps the inherited script value; otherwise the trimmed name is
    // used.
    if (!script.trim().isEmpty())
      genericVidpidScript = script.trim();
    
    genericBootImage = GENERIC_BOOT_IMAGE;
    genericName = GENERIC_NAME;
    internalVidpidScript = VIDPID_SCRIPT;
    enabled = store.getBoolean("genericEnabled");
  };
  
  @Override
  protected String getImageName() {
    
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    String dfuBootImage;

    // XP is checked first, and any OS that is not XP, Linux or Mac OS X falls through to the Vista
    // key.
    if (Utils.isWindowsXP()) {
      dfuBootImage = store.getString("genericImageXP");
    } else if (Utils.isLinux()) {
      dfuBootImage = store.getString("genericImageLinux");
    } else if (Utils.isMacOSX()) {
      dfuBootImage = store.getString("genericImageMacOSX");
    }
    else {
      dfuBootImage = store.getString("genericImageVista");
    }

    // A null preference value is turned into an empty string, so callers never receive null.
    if (dfuBootImage == null)
      dfuBootImage = new String();
    
    return dfuBootImage;
  }

  @Override
  public void setOption(String option) {
    // No-op.
  };
}
