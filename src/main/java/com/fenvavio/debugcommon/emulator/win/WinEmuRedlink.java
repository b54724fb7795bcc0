package com.fenvavio.debugcommon.emulator.win;

import com.fenvavio.debugcommon.emulator.common.RedlinkData;
import com.fenvavio.debugcommon.emulator.common.VidPid;
import com.fenvavio.utils.general.Utils;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

public class WinEmuRedlink extends AbstractWinCommonDFUHidProbe {

    protected RedlinkData redlink = new RedlinkData();

    @Override
    public String getName() {
        return redlink.getName();
    }

    @Override
    public String getParameter() {
        return redlink.getParameter();
    }

    @Override
    public String getStubExeName() {
        return redlink.getStubExeName();
    }

    @Override
    public boolean isSuitableFor(String platform, String company, String partNumber) {
        return redlink.isSuitableFor(platform, company, partNumber);
    }

    @Override
    protected VidPid getBootedVidPid() {
        return redlink.getBootedVidPid();
    }

    @Override
    protected String getBootPicture() {
        return redlink.getBootPicture();
    }

    @Override
    protected VidPid getDfuVidPid() {
        return redlink.getDfuVidPid();
    }

    @Override
    protected String getImageName() {
        return redlink.getImageName();
    }

	@Override
	public boolean isEnabled() {
		// Only if the stub version is present and runnable is it enabled.
		File stub = Utils.findInDirs(getStubExeName() + Utils.getExeExtension(), true);
		return stub != null && stub.canExecute() && super.isEnabled();
	}

    @Override
    public int optionSupported(String option) {
        return redlink.optionSupported(option);
    }

    @Override
    public boolean shouldBeBooted(Shell shell) {
        return redlink.shouldBeBooted(shell);
    }
}
