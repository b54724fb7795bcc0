/*
 * Adds a target's flash driver and memory map to a stub command line. The memory map reaches the
 * stub as chip XML files (a chip directory <chip>.xml naming the part file <chip>_part.xml, which
 * holds the chip description) in a folder given with -x"<folder>"; the chip-data file and the DTDs
 * of the install's bin folder are copied beside them when present. Built on the earlier
 * emulator.StubUtilities.
 */
package com.fenvavio.config.database;

import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class StubXMLUtilities {
	IProject project;
	TargetConfig targetConfig;

	public StubXMLUtilities(String rawName) {
		this(TargetConfig.findTargetConfig(rawName));
	}

	public StubXMLUtilities(TargetConfig targetConfig) {
		super();
		this.targetConfig = targetConfig;
		project = targetConfig.getProject();
	}

	public String configureFlashAndMemory(IPath tempLocation, String commandOptions, IProgressMonitor monitor) throws Exception {
		return configureFlashAndMemory(tempLocation, commandOptions, null, monitor);
	}

	/**
	 * @param overrideDriver The flash driver to use: null takes the target's, "" none
	 */
	public String configureFlashAndMemory(IPath tempLocation, String commandOptions, String overrideDriver, IProgressMonitor monitor) throws Exception {
		String flashDriver = overrideDriver;
		if (flashDriver == null) {
			flashDriver = targetConfig.getFlashDriver();
		}
		commandOptions = addFlashDriver(commandOptions, flashDriver);

		if (targetConfig.configEdited() || targetConfig.getLocalChipFile() != null) {
			commandOptions = exportXMLFiles(targetConfig, tempLocation, commandOptions);
			// refresh the project so the exported files are picked up
			targetConfig.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		}

		return commandOptions;
	}

	/**
	 * Adds the target's flash driver: its default driver, otherwise the driver of its default flash.
	 */
	public String configureFlashDriver(String commandOptions) throws Exception {
		String flashDriver = targetConfig.getFlashDriver();
		if (flashDriver == null || flashDriver.isEmpty()) {
			for (ConfigMemory memory : targetConfig.getInfolistDB().getConfigInfo().getConfigMemory()) {
				if (memory.isDefaultFlash()) {
					flashDriver = memory.getDriver();
				}
			}
		}
		return addFlashDriver(commandOptions, flashDriver);
	}

	/**
	 * Gives the stub the target's part: when the command has no chip XML folder yet and the target
	 * has a memory map, its chip XML files are written to the temporary folder and named with -x.
	 */
	public String addPartSupportOptions(String commandOptions, TargetConfig targetConfig) throws Exception {
		if (commandOptions.contains(SPACE + XML_OPTION) || targetConfig.getInfolistDB().getConfigInfo().getConfigMemory().length == 0) {
			return commandOptions;
		}
		return exportXMLFiles(targetConfig, null, commandOptions);
	}

	/**
	 * Writes the target's chip XML files into the folder.
	 */
	public void generateXMLFiles(IPath exportLocation) throws Exception {
		exportXMLFiles(targetConfig, exportLocation, ""); //$NON-NLS-1$
	}

	private String addFlashDriver(String commandOptions, String flashDriver) {
		if (flashDriver != null && !flashDriver.isEmpty() && !commandOptions.contains(FLASH_DRIVER)) {
			commandOptions = commandOptions.concat(SPACE).concat(FLASH_DRIVER).concat(flashDriver);
		}
		return commandOptions;
	}

	private void copyfile(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private String exportXMLFiles(TargetConfig targetConfig, IPath tempLocation, String commandOptions) throws Exception {
		// export the chip XML files to the given folder, or the temporary folder
		IPath targetLocation = tempLocation;
		if (targetLocation == null) {
			targetLocation = new Path(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
		}

		// the infolist and the DTDs come from the install
		IPath installHomePath = Utils.getInstallHome().append(BIN);
		String localChipFile = targetConfig.getLocalChipFile();
		if (localChipFile == null) {
			targetLocation.toFile().mkdirs();
			String hrefValue = targetConfig.getInfolistDB().getConfigInfo().getLinkHREF();
			if (hrefValue != null && installHomePath.append(hrefValue).toFile().exists()) {
				copyfile(installHomePath.append(hrefValue).toFile(), targetLocation.append(hrefValue).toFile());
			}

			// the chip directory names the part file; file names are the chip with '/' and blanks made '_'
			String vendor = targetConfig.getVendor();
			String pkg = targetConfig.getPackage();
			String updatedPkg = pkg.replaceAll("[/\\s]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!pkg.equals(updatedPkg)) {
				commandOptions = commandOptions.replace(PART_OPTION + pkg, PART_OPTION + updatedPkg);
			}
			File targetFile = targetLocation.append(updatedPkg).addFileExtension(XML_EXT).toFile();
			File partFile = targetLocation.append(updatedPkg + PART).addFileExtension(XML_EXT).toFile();
			Files.writeString(targetFile.toPath(), String.format(XML_ROOT, vendor, updatedPkg, partFile.getName()));

			// the part file holds the chip description with its memory map
			String chipBody = targetConfig.getInfolistDB().toString();
			if (!pkg.equals(updatedPkg)) {
				chipBody = chipBody.replace(pkg, updatedPkg);
			}
			Files.writeString(partFile.toPath(), chipBody + LINE_SEPARATOR);
		} else {
			IResource chipFile = ResourcesPlugin.getWorkspace().getRoot().findMember(localChipFile);
			if (chipFile != null) {
				targetLocation = chipFile.getLocation().removeLastSegments(1);
			} else {
				throw new Exception(String.format("Unable to find local chip file: %s", localChipFile)); //$NON-NLS-1$
			}
		}

		for (String file : STARTUP_COPY_FILES) {
			// Only copy the files that exist in the install.
			File checkFile = installHomePath.append(file).toFile();
			if (checkFile.exists()) {
				copyfile(checkFile, targetLocation.append(file).toFile());
			}
		}

		return commandOptions.concat(SPACE).concat(XML_OPTION).concat(QUOTE).concat(targetLocation.toPortableString()).concat(QUOTE);
	}

	private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
	private static final String XML_ROOT = String.join(LINE_SEPARATOR, "<directory>", " <chips chipVendor='%1$s' >", //$NON-NLS-1$ //$NON-NLS-2$
			"  <chip name='%2$s' xml_file='%3$s' />", " </chips>", "</directory> ", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String XML_EXT = "xml"; //$NON-NLS-1$
	private static final String BIN = "bin"; //$NON-NLS-1$
	private static final String FLASH_DRIVER = "-flash-driver="; //$NON-NLS-1$
	private static final String XML_OPTION = "-x"; //$NON-NLS-1$
	private static final String PART_OPTION = "-p"; //$NON-NLS-1$
	private static final String SPACE = " "; //$NON-NLS-1$
	private static final String QUOTE = "\""; //$NON-NLS-1$
	private static final String PART = "_part"; //$NON-NLS-1$

	private static final String CRT_INFOLIST_DTD = "crt_infolist.dtd"; //$NON-NLS-1$
	private static final String CRT_PERIPHERAL_DEFS_DTD = "crt_peripheral_defs.dtd"; //$NON-NLS-1$
	private static final String CRT_COMMON_XME = "crt_common.xme"; //$NON-NLS-1$

	private static final String[] STARTUP_COPY_FILES = new String[] { CRT_INFOLIST_DTD, CRT_PERIPHERAL_DEFS_DTD, CRT_COMMON_XME };
}
