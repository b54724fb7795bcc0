/*
 * Windows probe served through the Redlink server. Its device identities, image, boot picture,
 * wire parameters and boot decision all come from an IRedlinkData supplied by RedlinkDataFactory.
 * DFU device lookup is overridden: unless relink_dfu_find is set, it runs a broad USB query or
 * VID/PID script and keeps only entries equal to the requested DFU pair. getProbeName uses the
 * IRedlinkData2 form when the data object implements it.
 */
package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.debugcommon.IRedlinkData;
import com.fenvavio.debugcommon.IRedlinkData2;
import com.fenvavio.debugcommon.emulator.common.RedlinkDataFactory;
import com.fenvavio.debugcommon.emulator.common.redlinkserver.ICompositeEmulator;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPid;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidCscriptFactory;
import com.fenvavio.debugcommon.emulator.common.vidpid.VidPidWmicFactory;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.util.ArrayList;

public class WinEmuRedlinkServer extends AbstractWinServerProbe implements
        ICompositeEmulator {
    /**
     * Assigned only after AbstractWinServerProbe's constructor has built the handler, so
     * initRedlinkServerEmuHandler overrides see it as null.
     */
    protected IRedlinkData redlink = new RedlinkDataFactory().getRedlinkData();

    @Override
    public String getParameter(IJtagDiscovery.ConnectionType connectionType, IJtagDiscovery.WireType wireType) {
        return redlink.getParameter(connectionType, wireType);
    }

    @Override
    public VidPid[] getBootedVidPid() {
        return redlink.getBootedVidPid();
    }

    @Override
    public String getBootPicture() {
        return redlink.getBootPicture();
    }

    @Override
    public VidPid getDfuVidPid() {
        return redlink.getDfuVidPid();
    }

    @Override
    public String getImageName() {
        return redlink.getImageName();
    }

    @Override
    public boolean shouldBeBooted() {
        return redlink.shouldBeBooted();
    }
    
    /**
     * Separate script names from the inherited HID lookup, again with a Windows 10 variant chosen
     * at class load.
     */
    private static final String HID_SCRIPT = (Utils.isWindows10()) ? "vidpid_win10.vbs"
            : "vidpid.vbs"; //$NON-NLS-1$
    private static final String CSCRIPT_FORMAT = "cscript //E:vbscript //NoLogo \"%1$s\""; //$NON-NLS-1$
    /**
     * Matches any device whose service contains usb, far broader than the parent's dfu or winusb
     * query; the loop below narrows the result.
     */
    private static final String WMIC_SCRIPT = "wmic path Win32_PnpEntity where (service like \"%%usb%%\" ) get pnpdeviceid" + //$NON-NLS-1$
            ((Utils.isWindows10()) ? ",present" : ""); //$NON-NLS-1$ //$NON-NLS-2$


    @Override
    protected VidPid[] getAllDfuVidPids(final VidPid dfu)
    {
        if(Activator.getDefault().getPreferenceStore().getBoolean("relink_dfu_find")) //$NON-NLS-1$
        {
            // With this preference set, the parent's DFU query is used and its result is returned
            // unfiltered.
            return super.getAllDfuVidPids(dfu);
        }
        
        File hidScript = Activator.getDefault().getPluginDataFile(HID_SCRIPT);
        
        // The script must exist even when WMIC is selected; otherwise an error is reported and an
        // empty array returned.
        if (hidScript != null && hidScript.exists()) {
            ArrayList<VidPid> dfuVidPids = new ArrayList<VidPid>();
            VidPid[] vidpids = null;
            
            if(Activator.getDefault().getPreferenceStore().getBoolean("redlink_useWmic")) { //$NON-NLS-1$
                vidpids = extractVidPids(runScript(WMIC_SCRIPT), new VidPidWmicFactory());
            }
            else {
                vidpids = extractVidPids(runScript(String.format(CSCRIPT_FORMAT, hidScript)), new VidPidCscriptFactory());
            }
            for(VidPid vidpid : vidpids) {
                // Keeps every entry equal to dfu under VidPid.equals, duplicates included. For
                // example, three listed pairs of which two equal dfu give a two-element array.
                if(dfu.equals(vidpid)) {
                    dfuVidPids.add(vidpid);
                }
            }
            // An empty array, not null, when nothing matches.
            return dfuVidPids.toArray(new VidPid[dfuVidPids.size()]);
        }
        else {
            Activator.getDefault().reportError("Unable to find script: " + HID_SCRIPT); //$NON-NLS-1$
            return new VidPid[0];
        }
    }

    @Override
    public String getProbeName() {
        if (redlink instanceof IRedlinkData2) {
            // Only IRedlinkData2 offers getProbeName; plain IRedlinkData falls back to the
            // inherited name.
            return ((IRedlinkData2) redlink).getProbeName();
        } else {
            return super.getProbeName();
        }
    }
}
