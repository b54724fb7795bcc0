/*
 * Builds the command options for a stub for one TargetConfig. configureFlashAndMemory adds a flash
 * driver option and, when the configuration was edited or names a local chip file, calls
 * exportXMLFiles. That method writes or locates the chip XML, copies the support files beside it
 * and appends an option naming that directory. writeLines and writeLine format the generated XML,
 * and copyfile copies install files byte for byte.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class StubUtilities {
	IProject project;
	TargetConfig targetConfig;

	public StubUtilities(String rawName) {
		this(TargetConfig.findTargetConfig(rawName));
	}

	public StubUtilities(TargetConfig targetConfig) {
		super();
		this.targetConfig = targetConfig;
		project = targetConfig.getProject();
	}

	public String configureFlashAndMemory(IPath tempLocation, String commandOptions, IProgressMonitor monitor) throws Exception {
		// A null override makes the target's own flash driver apply.
		return configureFlashAndMemory(tempLocation, commandOptions, null, monitor);
	}

	public String configureFlashAndMemory(IPath tempLocation, String commandOptions, String overrideDriver, IProgressMonitor monitor) throws Exception {
		String flashDriver = overrideDriver;
		// Only a null override falls back to the config; an empty override stays empty, and the
		// check below then adds no driver option.
		if (flashDriver == null) {
			flashDriver = targetConfig.getFlashDriver();
		}
		// The contains check keeps a caller's own driver option from being doubled; e.g. "-p LPC"
		// with driver "d.cfx" becomes "-p LPC -flash-driver=d.cfx".
		if (flashDriver != null && !flashDriver.isEmpty() && !commandOptions.contains(FLASH_DRIVER)) {
			commandOptions = commandOptions.concat(SPACE).concat(FLASH_DRIVER).concat(flashDriver);
		}

		// Without an edit or a local chip file, the options go back with at most the driver added.
		if (targetConfig.configEdited() || targetConfig.getLocalChipFile() != null) {
			commandOptions = exportXMLFiles(targetConfig, tempLocation, commandOptions);
			// refresh the project so the exported files are picked up
			targetConfig.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		}

		return commandOptions;
	}

	/**
	 * Copies in 4096-byte chunks, overwriting the destination; try-with-resources closes both
	 * streams even if a write fails.
	 */
	private void copyfile(File source, File destination) throws Exception {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
			byte[] buf = new byte[4096];

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	private String exportXMLFiles(TargetConfig targetConfig, IPath tempLocation, String commandOptions) throws Exception {
		IPath installHomePath;
		String hrefValue;
		File targetFile;
		File partFile;
		BufferedWriter bufferWriter = null;

		// export any edits to the chip XML directories...
		IPath targetLocation = tempLocation;
		// A null tempLocation means the system temp directory, or, if that property is missing,
		// the parent of a freshly made temp file.
		if (targetLocation == null) {
			String cpyFilePath = System.getProperty("java.io.tmpdir");

			if (cpyFilePath == null) {
				// derive the temporary directory from a temporary file
				File tempFile = File.createTempFile("export", ".xml");
				IPath filePath = new Path(tempFile.getAbsolutePath());
				targetLocation = filePath.removeLastSegments(1);
				tempFile.delete();
			} else {
				targetLocation = new Path(cpyFilePath);
			}
		}

		// read and copy over the contents of the infolist and all DTs from the install
		installHomePath = Utils.getInstallHome().append("bin");
		String localChipFile = targetConfig.getLocalChipFile();
		// With no local chip file, every file is generated from the install and the infolist;
		// otherwise the workspace chip file's folder is used as is.
		if (localChipFile == null) {
			hrefValue = targetConfig.getInfolistDB().getConfigInfo().getLinkHREF();
			copyfile(installHomePath.append(hrefValue).toFile(), targetLocation.append(hrefValue).toFile());

			// export the selected chip XMLs for the flash drivers.
			// This is based on the Infolist selected and the native tools DTs.
			// we use vendor name in hierarchical manner for export
			String vendor = targetConfig.getVendor();
			String pkg = targetConfig.getPackage();
			// Slashes and whitespace become underscores so the package can name files, e.g. "LQFP
			// 64/A" becomes "LQFP_64_A". Only the exact text "-p" directly followed by the old
			// package is rewritten in the options.
			String updatedPkg = pkg.replaceAll("[/\\s]", "_");
			if (!pkg.equals(updatedPkg)) {
				commandOptions = commandOptions.replace(PART_OPTION + pkg, PART_OPTION + updatedPkg);
			}
			// Produces "<pkg>.xml" as the directory file and "<pkg>_part.xml" for the chip body.
			targetFile = targetLocation.append(updatedPkg).addFileExtension(XML_EXT).toFile();
			partFile = targetLocation.append(updatedPkg + PART).addFileExtension(XML_EXT).toFile();

			// directory
			bufferWriter = new BufferedWriter((new OutputStreamWriter(new FileOutputStream(targetFile))));
			try {
				// The positional specifiers in xmlRoot take vendor, package and the part file's
				// bare name, so the directory refers to its sibling by relative name.
				writeLines(bufferWriter, xmlRoot, vendor, updatedPkg, partFile.getName());
			} finally {
				bufferWriter.close();
			}

			// already containing ALL the necessary chip part XML
			String chipBody = targetConfig.getInfolistDB().toString();
			if (!pkg.equals(updatedPkg)) {
				// Keeps the chip body consistent with the renamed part file and -p option.
				chipBody = chipBody.replace(pkg, updatedPkg);
			}
			bufferWriter = new BufferedWriter((new OutputStreamWriter(new FileOutputStream(partFile))));
			try {
				// the chip XML is text, not a format
				writeLine(bufferWriter, "%s", chipBody);
			} finally {
				bufferWriter.close();
			}
		} else {
			// A missing workspace member aborts with an exception that names the path.
			IResource chipFile = ResourcesPlugin.getWorkspace().getRoot().findMember(localChipFile);
			if (chipFile != null) {
				targetLocation = chipFile.getLocation().removeLastSegments(1);
			} else {
				throw new Exception(String.format("Unable to find local chip file: %s", localChipFile));
			}
		}

		// Every support file found in the install's bin folder is copied next to the chip XML.
		for (String file : STARTUP_COPY_FILES) {
			// Only copy the files that exist in the install.
			File checkFile = installHomePath.append(file).toFile();
			if (checkFile.exists()) {
				copyfile(checkFile, targetLocation.append(file).toFile());
			}
		}

		// Appends the directory with no space after -x, e.g. "-p LPC" and /tmp give -p LPC
		// -x"/tmp"; portable form uses '/' separators.
		String cmdstr = commandOptions.concat(SPACE).concat(XML_OPTION);
		String exportString = targetLocation.toPortableString();
		boolean quoteInstallLocation = true;
		if (quoteInstallLocation) {
			cmdstr = cmdstr.concat(QUOTE);
		}

		cmdstr = cmdstr.concat(exportString);

		if (quoteInstallLocation) {
			cmdstr = cmdstr.concat(QUOTE);
		}

		return cmdstr;
	}

	/**
	 * A null line is skipped; otherwise the line is used as the format string and the platform
	 * line separator follows.
	 */
	private void writeLine(BufferedWriter writer, String line, Object... objects) throws Exception {
		if (line != null) {
			String formattedString = String.format(line, objects);
			writer.write(formattedString);
			writer.write(LINE_SEPARATOR);
		}
	}

	/**
	 * Every line gets the same arguments; positional specifiers let each line pick its own.
	 */
	private void writeLines(BufferedWriter writer, String[] lines, Object... objects) throws Exception {
		for (int i = 0; i < lines.length; i++) {
			writeLine(writer, lines[i], objects);
		}
	}

	private void writeLinesReplace(BufferedWriter writer, String pattern, String replacement, String[] lines, Object... objects)
			throws Exception {
		for (int i = 0; i < lines.length; i++) {
			// The literal replacement happens before formatting, so it can also alter format
			// specifiers.
			writeLine(writer, lines[i].replace(pattern, replacement), objects);
		}
	}

	/**
	 * Template lines for the directory XML; %1$s is the vendor, %2$s the package and %3$s the part
	 * file name.
	 */
	private static final String[] xmlRoot = new String[] { "<directory>", " <chips chipVendor='%1$s' >",
			"  <chip name='%2$s' xml_file='%3$s' />", " </chips>", "</directory> " };

	private static final String XML_EXT = "xml";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String BIN = "bin";
	private static final String FLASH_DRIVER = "-flash-driver=";
	private static final String XML_OPTION = "-x";
	private static final String PART_OPTION = "-p";
	private static final String SPACE = " ";
	private static final String QUOTE = "\"";
	private static final String PART = "_part";

	private static final String CRT_INFOLIST_DTD = "crt_infolist.dtd";
	private static final String CRT_PERIPHERAL_DEFS_DTD = "crt_peripheral_defs.dtd";
	private static final String CRT_COMMON_XME = "crt_common.xme";

	private static final String[] STARTUP_COPY_FILES = new String[] { CRT_INFOLIST_DTD, CRT_PERIPHERAL_DEFS_DTD, CRT_COMMON_XME };
}
