/*
 * Stand-in for CDT's C model (org.eclipse.cdt.core.model.CoreModel), which is not part of this
 * host. A project is a C/C++ project when its project-scoped preference node "org.eclipse.cdt.core"
 * (the file .settings/org.eclipse.cdt.core.prefs) names its build configurations:
 *   configurations      comma-separated configuration names, e.g. "Debug,Release"
 *   activeConfiguration the active one (default: the first)
 *   artifactName        the build artifact's name (default: "${ProjName}")
 *   artifactExtension   its extension (default: "axf")
 * Each configuration builds into the project folder of its own name; its id is
 * "com.fenvavio.managedbuild.config." followed by the name. The binaries are the ELF files of the
 * project.
 */
package org.eclipse.cdt.core.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.settings.model.ICBuildSetting;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICOutputEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.extension.CBuildData;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.Preferences;

public class CoreModel {
	/** The project-scoped preference node holding a project's build configurations */
	public static final String NODE = "org.eclipse.cdt.core"; //$NON-NLS-1$
	/** Prefix of every build configuration id */
	public static final String CONFIG_ID_PREFIX = "com.fenvavio.managedbuild.config."; //$NON-NLS-1$

	private static final CoreModel model = new CoreModel();

	public static CoreModel getDefault() {
		return model;
	}

	/**
	 * @return The project's build configurations, or null when it is not an open C/C++ project
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		Preferences node = new ProjectScope(project).getNode(NODE);
		String names = node.get("configurations", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
		if (names.isEmpty()) {
			return null;
		}
		String artifact = node.get("artifactName", "${ProjName}"); //$NON-NLS-1$ //$NON-NLS-2$
		String extension = node.get("artifactExtension", "axf"); //$NON-NLS-1$ //$NON-NLS-2$
		List<Configuration> configs = new ArrayList<Configuration>();
		for (String name : names.split(",")) { //$NON-NLS-1$
			configs.add(new Configuration(project, name.trim(), artifact, extension));
		}
		String active = node.get("activeConfiguration", configs.get(0).getName()); //$NON-NLS-1$
		return new ProjectDescription(configs, active);
	}

	public ICProjectDescriptionManager getProjectDescriptionManager() {
		return new ICProjectDescriptionManager() {
			public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException {
				ICProjectDescription description = getProjectDescription(project);
				if (description == null) {
					throw new CoreException(new Status(IStatus.ERROR, NODE, project.getName() + " is not a C/C++ project")); //$NON-NLS-1$
				}
				return description;
			}
		};
	}

	/**
	 * @return The C project of the resource's project, or null when that is not a C/C++ project
	 */
	public ICProject create(IResource resource) {
		final IProject project = resource.getProject();
		if (getProjectDescription(project) == null) {
			return null;
		}
		return new ICProject() {
			public boolean exists() {
				return project.isOpen();
			}

			public IProject getProject() {
				return project;
			}

			public IBinaryContainer getBinaryContainer() {
				return () -> findBinaries(project);
			}
		};
	}

	/**
	 * @return The ELF files in the project, in resource-tree order
	 */
	private static IBinary[] findBinaries(IProject project) throws CModelException {
		List<IBinary> binaries = new ArrayList<IBinary>();
		try {
			project.accept(resource -> {
				if (resource.getType() == IResource.FILE && isElf((IFile) resource)) {
					binaries.add(new IBinary() {
						public IResource getUnderlyingResource() {
							return resource;
						}

						public IResource getResource() {
							return resource;
						}

						public IPath getPath() {
							return resource.getProjectRelativePath();
						}
					});
				}
				return true;
			});
		} catch (CoreException e) {
			throw new CModelException(e.getStatus());
		}
		return binaries.toArray(new IBinary[binaries.size()]);
	}

	private static boolean isElf(IFile file) {
		byte[] magic = new byte[4];
		try (InputStream in = file.getContents(true)) {
			return in.read(magic) == 4 && Arrays.equals(magic, new byte[] { 0x7f, 'E', 'L', 'F' });
		} catch (Exception e) {
			return false;
		}
	}

	/** One project's configurations */
	private static class ProjectDescription implements ICProjectDescription, IManagedBuildInfo {
		private final List<Configuration> configs;
		private final String active;

		ProjectDescription(List<Configuration> configs, String active) {
			this.configs = configs;
			this.active = active;
		}

		public ICConfigurationDescription[] getConfigurations() {
			return configs.toArray(new ICConfigurationDescription[configs.size()]);
		}

		public Configuration getActiveConfiguration() {
			for (Configuration config : configs) {
				if (config.getName().equals(active)) {
					return config;
				}
			}
			return configs.get(0);
		}

		public String getConfigurationName() {
			return getActiveConfiguration().getName();
		}

		public IConfiguration getDefaultConfiguration() {
			return getActiveConfiguration();
		}
	}

	/** A build configuration, both as a project setting and as a managed build configuration */
	public static class Configuration extends CBuildData implements ICConfigurationDescription, IConfiguration, ICBuildSetting {
		private final IProject project;
		private final String name;
		private final String artifactName;
		private final String artifactExtension;

		Configuration(IProject project, String name, String artifactName, String artifactExtension) {
			this.project = project;
			this.name = name;
			this.artifactName = artifactName;
			this.artifactExtension = artifactExtension;
		}

		public String getId() {
			return CONFIG_ID_PREFIX + name;
		}

		public String getName() {
			return name;
		}

		public String getArtifactName() {
			return artifactName;
		}

		public String getArtifactExtension() {
			return artifactExtension;
		}

		public CBuildData getBuildData() {
			return this;
		}

		public ICBuildSetting getBuildSetting() {
			return this;
		}

		public ICOutputEntry[] getOutputDirectories() {
			IPath output = new Path(name);
			return new ICOutputEntry[] { () -> output };
		}

		/**
		 * Replaces ${ProjName} and ${ConfigName}; any other macro becomes the given value.
		 */
		public String resolve(String value, String nonexistentMacrosValue) {
			Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(value); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				String macro = m.group(1);
				String resolved = "ProjName".equals(macro) ? project.getName() //$NON-NLS-1$
						: "ConfigName".equals(macro) ? name : nonexistentMacrosValue; //$NON-NLS-1$
				m.appendReplacement(sb, Matcher.quoteReplacement(resolved));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}
}
