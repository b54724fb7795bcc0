/*
 * Helpers for building C/C++ workspace projects and for reading their managed-build configurations
 * and binaries. Project builds first go through pruneResources, which pulls in referenced projects
 * and orders them. The build then runs either synchronously on a supplied monitor or in a
 * scheduled job, with auto-build switched off while it runs. The boolean buildProject wrapper
 * chooses how to wait: not at all, by joining a UIJob from a non-UI thread, or under a progress
 * dialog on the UI thread, and all three paths go through buildWithProgress. The remaining static
 * methods look up configurations, artifact paths, program names and binaries through CDT.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.SafeUIJob;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.general.WSBuildState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICOutputEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.actions.BuildUtilities;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.progress.UIJob;

@SuppressWarnings({"restriction"})
public class BuildUtils {

    /** Job name to use when running a build operation */
    private static final String BUILD_JOB_NAME = "Building %1$s"; //$NON-NLS-1$
    // Aliases of the platform build kinds so that callers can pass buildType without importing
    // IncrementalProjectBuilder.
    public static final int FULL_BUILD = IncrementalProjectBuilder.FULL_BUILD;
    public static final int AUTO_BUILD = IncrementalProjectBuilder.AUTO_BUILD;
    public static final int INCREMENTAL_BUILD = IncrementalProjectBuilder.INCREMENTAL_BUILD;
    public static final int CLEAN_BUILD = IncrementalProjectBuilder.CLEAN_BUILD;

	// Adds project and then, depth first, everything it references. The contains check drops
	// duplicates and also stops cycles such as A referencing B referencing A from recursing
	// forever. Closed or missing projects are skipped together with their references, and a
	// CoreException ends the walk below that project only.
	private static void addAllProjects(IProject project, HashSet<IProject> projects) {
		if (project == null || !project.isAccessible() || projects.contains(project)) {
			return;
		}
		projects.add(project);
		try {
			for(IProject preReq : project.getReferencedProjects()){
				addAllProjects(preReq,projects);
			}
		} catch (CoreException e) {
			return;
		}
	}

	/**
	 * Collects the given projects together with all projects they reference
	 * and returns them in build order.
	 * 
	 * @param resources
	 *            the projects to build
	 * @return the projects to build, in build order
	 */
	private static List<IProject> pruneResources(List<IProject> resources) {
		HashSet<IProject> buildList = new HashSet<IProject>();
		// Add all projects
		for(IProject p : resources){
			addAllProjects(p,buildList);
		}
		// With zero or one reachable project there is nothing to order, so the caller's list is
		// returned unchanged.
		if (buildList.size() < 2) {
			return resources;
		}
		String[] names = ResourcesPlugin.getWorkspace().getDescription().getBuildOrder();
        // When the workspace has an explicit build order, matching projects are taken in that
        // order. Any not named in it are appended afterwards in HashSet iteration order.
        if (names != null) {
            List<IProject> projects = new ArrayList<IProject>(buildList.size());
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            for (String name : names) {
                IProject handle = root.getProject(name);
                if (buildList.contains(handle)) {
                    projects.add(handle);
                    buildList.remove(handle);
                }
            }
            projects.addAll(buildList);
            return projects;
        }
		IProject[] projects = new IProject[buildList.size()];
		projects = buildList.toArray(projects);

		// Without an explicit order, the workspace computes one from project references so that
		// prerequisites come before the projects that need them.
		IWorkspace.ProjectOrder order = ResourcesPlugin.getWorkspace().computeProjectOrder(projects);
		ArrayList<IProject> projectList = new ArrayList<IProject>();
		projectList.addAll(Arrays.asList(order.projects));
		return projectList;
	}

	/**
	 * Builds the project and the projects it references. Without a monitor the
	 * build runs in a scheduled job, which is returned.
	 * 
	 * @param project
	 * @param configName
	 * @param buildType
	 * @param monitor
	 */
	public static Job buildProject(IProject project, final String configName, final int buildType, IProgressMonitor monitor) {
		
		List<IProject> projects = new ArrayList<IProject>();
		projects.add(project);

        // Widens the single project to itself plus everything it references, so referenced
        // projects are rebuilt too.
        final List<IProject> buildProjects = pruneResources(projects);

        // Save any unsaved editors that are open in the workbench. Otherwise they will not
        // be built.
		new SafeUIJob(2) {

			public int doUIBit() {
				BuildUtilities.saveEditors(buildProjects);
				return 0;
			}
		}.run();
		
		// Without a monitor the build runs later in a job, and the Job is returned so callers can
		// join it. With a monitor it runs on the caller's thread and null is returned.
		if(monitor == null){
			Job buildJob = new Job(String.format(BUILD_JOB_NAME, project.getName())) { 

			   public IStatus run(IProgressMonitor monitor) {
			    return buildProjects(buildType, buildProjects, monitor);
			   }
			};
			
			// Job.LONG priority lets shorter jobs run ahead of this build.
			buildJob.setPriority(Job.LONG);
			buildJob.schedule();
			return buildJob;

		}
		
		//Force the build of the projects
		buildProjects(buildType, buildProjects, monitor);
		return null;

	}

	/**
	 * @param buildType
	 * @param buildProjects
	 */
	private static IStatus buildProjects(int buildType, List<IProject> buildProjects, IProgressMonitor monitor) {

		WSBuildState wsBuild = new WSBuildState();
		// Auto-build is turned off so the workspace does not start its own build between these
		// explicit project builds; the previous setting is restored in finally even if a build
		// throws.
		boolean buildState  = wsBuild.setAutoBuild(false);
		
		 try {
			 // A CoreException from one project ends the loop, so later projects in the order are
			 // not built; the error is logged and reported, and OK is still returned.
			 for(IProject buildProject : buildProjects){
				 buildProject.build( buildType, monitor);
			 }
		 } catch ( CoreException e ) {
			 Reporter.log( e );
			 Activator.getDefault().reportError( e.getMessage() );
		 } finally {
			 wsBuild.setAutoBuild(buildState);
		 }
		
		
		 
		 return Status.OK_STATUS;
	}

	public void buildAll(){
		// Instance convenience that schedules the full workspace build as a job by passing a null
		// monitor.
		buildAll(null);
	}
	
    public static void buildAll(IProgressMonitor monitor) {
        
        // Save all to make build as up to date as possible. The editors are saved on the UI
        // thread, as the caller may be a worker thread.
		new SafeUIJob(2) {

			public int doUIBit() {
				BuildUtilities.saveEditors(null);
				return 0;
			}
		}.run();
        Job buildJob = new Job(IDEWorkbenchMessages.GlobalBuildAction_jobTitle) {

            public boolean belongsTo(Object family) {
                // Membership in the manual-build family lets code that waits on or cancels
                // ResourcesPlugin.FAMILY_MANUAL_BUILD treat this job like the IDE's own build.
                if (ResourcesPlugin.FAMILY_MANUAL_BUILD == family)
                    return true;
                return false;
            }

            protected IStatus run(IProgressMonitor monitor) {
                // Progress is set to 100 units, all of which are handed to the workspace build
                // through SubMonitor.
                monitor.beginTask(IDEWorkbenchMessages.GlobalBuildAction_rebuildAllOperationTitle,
                        100);
                try {
                    ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD,
                            SubMonitor.convert(monitor, 100));
                } catch (CoreException e) {
                    return e.getStatus();
                } finally {
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        
        if(monitor == null){
        	// On the scheduled path, the workspace build rule keeps conflicting resource work from
        	// running alongside the build, and setUser makes it a user-visible job.
        	buildJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        	buildJob.setUser(true);
        	buildJob.schedule();	 
        }else{
        	 try {
                 // With a monitor, the full build runs synchronously on the caller's thread
                 // instead.
                 ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD,
                         SubMonitor.convert(monitor, 100));
             } catch (CoreException e) {
                 Reporter.log(e);
                 Activator.getDefault().reportError(e.getMessage());
             } 
        }
    }

	public static IManagedBuildInfo getBuildInfo(IProject project) {
		// A null project maps to null info, which the boolean buildProject treats as not
		// individually buildable.
		if (project == null) {
			return null;
		}
		return ManagedBuildManager.getBuildInfo(project);
	}

	public static String getConfigName(IManagedBuildInfo info) {
		if (info == null) {
			return null;
		}
		return info.getConfigurationName();
	}

	// Shared body of every waiting mode of the boolean buildProject. It brings up the console view
	// and runs either the whole-workspace build or the project build. It then refreshes the
	// project, or the whole workspace when project is null, so files written by the build become
	// visible.
	private static IStatus buildWithProgress(int buildType, boolean buildAll, boolean[] completed, 
			IProject project, IManagedBuildInfo info, IProgressMonitor monitor) {
		

		Utils.displayConsoleView();

		if (monitor != null) {
			monitor.beginTask(String.format("Building %s",(project == null ? "all projects" : project.getName())), //$NON-NLS-1$
					IProgressMonitor.UNKNOWN);
		}
		try {
			// Both calls receive this monitor, so with a null monitor they only schedule jobs and
			// return before the build has run.
			if (buildAll) {
				buildAll(monitor);
			} else {
				buildProject(	project, 
								getConfigName(info),
								buildType,
								monitor);
			}
			// completed is an out-parameter shared with the caller; it is set only when the build
			// returned, a monitor exists and was not cancelled, so the null-monitor path and a
			// build that threw leave it false.
			if (monitor != null && !monitor.isCanceled()) {
				completed[0] = true;
			}
		} finally {
            //Manually refresh 
			try{
				if(project == null){
					ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}else{
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}
			}catch(CoreException e){
				//A problem refreshing should be ignored
				
			}
			if (monitor != null) {
				monitor.done();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * @param project - if null, buildAll is required to be true, or the build will not occur.
	 * @param title
	 * @param buildType  - the build type (project.FULL_BUILD, project.INCREMENTAL_BUILD)
	 * @param buildAll
	 * @param waitForJob
	 */
	public static boolean buildProject(final IProject project, final String title, final int buildType,
								final boolean buildAll, final boolean waitForJob) {
		// Without a project only the whole-workspace build is possible, so this combination is
		// refused.
		if (project == null && !buildAll) {
			return false;
		}
		// One-element array so the anonymous runnables below can set the value this method
		// returns.
		final boolean[] completed = new boolean[1];

		// Only managed build projects can be built individually.
		final IManagedBuildInfo info = BuildUtils.getBuildInfo(project);
		if (info == null && !buildAll) {
			return false;
		}
		if (!waitForJob) {
			// With no waiting, buildWithProgress runs here with a null monitor, so the build is
			// only scheduled and the method returns false.
			BuildUtils.buildWithProgress(buildType, buildAll, completed, project, info, null);
		} else {
				// Display.getCurrent is null off the UI thread. There the build runs inside a
				// UIJob, and join blocks this thread until the job finishes; joining a UIJob from
				// the UI thread itself would deadlock.
				if (Display.getCurrent() == null) {
					//Run on the UI thread, forcing this dialog wait
					// NOTE: UIJob runs on the UI thread and this code cannot be running on the UI thread.
					UIJob uiJob = new UIJob("Build") {//$NON-NLS-1$

						public IStatus runInUIThread(IProgressMonitor monitor) {
							return BuildUtils.buildWithProgress(buildType, buildAll, completed, project, info,
									monitor);
						}

					};
					uiJob.setPriority(Job.LONG);
					uiJob.schedule();
					try{
						uiJob.join();
					}catch(InterruptedException e){
						//Do nothing 
					}
					
				} else {
					// On the UI thread, a cancellable progress dialog runs the build forked onto a
					// worker thread while keeping the UI responsive; run returns once the runnable
					// ends.
					ProgressMonitorDialog wait = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
					try {
						wait.run(true, true, new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) {
								BuildUtils.buildWithProgress(buildType, buildAll, completed, project, info,
										monitor);
							}
						});
					} catch (Exception e) {
						// The build did not complete, so completed stays false
						Reporter.log(e);
					}
				}
		}
		// True only when a monitor-driven build finished without being cancelled.
		return completed[0];
	}

	/**
	 * @param project
	 * @return
	 */
	public static IConfiguration[] getBuildConfigurations( final IProject project ) {
		IConfiguration buildConfig;
		ArrayList<IConfiguration> list = new ArrayList<IConfiguration>();
		
		// Now get all Build Configurations
		ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(project);
		// A project with no CDT description yields an empty array rather than null.
		if (projectDescription != null) {
			for( ICConfigurationDescription element : projectDescription.getConfigurations() ) {
				buildConfig = ManagedBuildManager.getConfigurationForDescription( element );
				list.add(buildConfig);
			}
		}
        return list.toArray(new IConfiguration[list.size()]);
    }
	
	/**
	 * 
	 * @param buildConfig
	 * @return - the path to the build artifact
	 */
	public static IPath getBuildPath(IConfiguration buildConfig) {
		// Macros in the artifact name and extension are expanded first. Each output directory
		// replaces the previous candidate, so the last one wins: directory /p/Debug, name app and
		// extension axf give /p/Debug/app.axf. An empty directory path returns null at once, and
		// having no output directories also leaves null.
		IPath buildPath = null;
		String ext = BuildUtils.expandBuildMacros(buildConfig, buildConfig.getArtifactExtension());
		String name = BuildUtils.expandBuildMacros(buildConfig, buildConfig.getArtifactName());
		ICOutputEntry[] oe = buildConfig.getBuildData().getOutputDirectories();
		for (ICOutputEntry icOutputEntry : oe) {
			IPath path = icOutputEntry.getFullPath();
			if (path.isEmpty()) {
				return null;
			}
			path = path.append(name).addFileExtension(ext);
			buildPath = path;
		}
		return buildPath;
	}
	
	/**
	 * 
	 * @param buildConfig
	 * @param value - the String to expand
	 * @return - the expanded String
	 */
	private static String expandBuildMacros(IConfiguration buildConfig, String value) {
		try {
			// Resolves macros in the configuration context. An undefined macro becomes the empty
			// string, and list values are joined with a space; if resolution fails, the text comes
			// back unchanged.
			return ManagedBuildManager.getBuildMacroProvider().resolveValueToMakefileFormat(value, "", " ",
					IBuildMacroProvider.CONTEXT_CONFIGURATION, buildConfig);
		} catch (BuildMacroException e) {
			return value;
		}
	}
	
	/**
	 * Get all config descriptions for the project
	 * @param project
	 * @return
	 */
	public static ICConfigurationDescription[]
	getConfigDescriptions(IProject project) {
		// Starts as an empty array so callers can iterate without a null check when the project
		// has no description.
		ICConfigurationDescription[] cfgdescs = new ICConfigurationDescription[0];
		ICProjectDescription projDes = CDTPropertyManager.getProjectDescription(project);
		if(projDes!=null)
			cfgdescs = projDes.getConfigurations();
		return cfgdescs;
	}
	
	/**
	 * Get the configuration name from its id
	 * @param iProject
	 * @param cfgId
	 * @return
	 */
	public static String
	getBuildConfigurationName(IProject iProject, String cfgId) {
		ICConfigurationDescription[] cfgdescs = 
			getConfigDescriptions(iProject);
		for (ICConfigurationDescription cfgdesc : cfgdescs) {
			// cfgId must not be null; null is returned when no configuration has that id.
			if (cfgId.equals(cfgdesc.getId())) {
				return cfgdesc.getName();
			}
		}
		return null;
	}

	/**
	 * Get the configuration from its name
	 * @param iProject
	 * @param name
	 * @return
	 */
	public static IConfiguration
	getBuildConfiguration(IProject iProject, String name) {
		for(IConfiguration buildConfig : getBuildConfigurations(iProject) ) {
			// Returns the first configuration whose name equals name exactly, or null if none
			// does.
			if ( buildConfig.getName().equals( name ) ) {
				return buildConfig;
			}
		}
		return null;
	}
	
	public static String
	getConfigurationName(IProject project) {
		// Unlike getBuildInfo, this requires a managed-build project, because info is dereferenced
		// without a check.
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		return info.getConfigurationName();
	}
	
	/**
	 * Return the project relative path of the program used to launch the debugger.
	 * @param buildConfig
	 * @param launchConfig
	 * @return String containing program name.
	 */
	public static String
	getProgramName(IConfiguration buildConfig, ILaunchConfiguration launchConfig) {
		String programName = "";
		try {
			//Get the project relative portion
			programName = launchConfig.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$
			programName = BuildUtils.expandBuildMacros(buildConfig, programName);
		} catch (CoreException e) {
			// Just show nothing for the program name on error
		}
		return programName;
	}
	
	/**
	 * Return the program path with build macros expanded.
	 * @param buildConfig
	 * @param applicationPath
	 * @return String containing program name.
	 */
	public static String
	getProgramName(IConfiguration buildConfig, IPath applicationPath) {

		// The OS-specific form of the path is expanded, so its separators follow the host
		// platform.
		return BuildUtils.expandBuildMacros(buildConfig, applicationPath.toOSString());
	}
	
	/**
     * Get the list of all binaries contained in the given C/C++ project.
     * 
     * @param project
     * @return list of binaries or <code>null</code> 
     */
	public static IBinary[] getProjectBinaries(IProject project) {
		// try getting ICProject
		Object o = CoreModel.getDefault().create((IResource) project);
		// create returns null for a project that CDT does not model. The second attempt uses the
		// project's own handle, and if that is still null the private overload returns null.
		if (o == null) {
			// The project is open if we have got this far, but we can't get the associated ICProject.
			// This means that the project does not have a C nature and therefore has no binaries.
			IProject pro = project.getProject();
			// Lets get the project and try again, for debugging purposes.
			o = CoreModel.getDefault().create(pro);
		}
		return getProjectBinaries((ICProject)o);
    }
	
    /**
     * Get the list of all binaries contained in the given C/C++ project.
     * 
     * @param cproject
     * @return list of binaries or <code>null</code> 
     */
    private static IBinary[] getProjectBinaries(final ICProject cproject) {
        if (cproject == null || !cproject.exists()) {
            return null;
        }

        // Get the binaries within the Project.
        // Must run with progress monitor.
        final Object[] result = new Object[1];
        
        // The binaries are read inside IProgressService.runInUI, with the service itself as the
        // runnable context and no scheduling rule; the one-slot array carries the value out of the
        // anonymous runnable.
        IWorkbench workbench = PlatformUI.getWorkbench();
        IProgressService ps = workbench.getProgressService();
        try {
            ps.runInUI(ps, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) {
                    try {
                        monitor.beginTask(Messages.getString("BuildLaunchUtils.10"),IProgressMonitor.UNKNOWN);
                        result[0] = cproject.getBinaryContainer().getBinaries();
                        monitor.done();
                    } catch (CModelException e) {
                        Activator.getDefault().reportException(e);
                    }
                }
            },
            null);
        } catch (Exception e) {
            Activator.getDefault().trace(e);
        }
        // Null when the lookup threw or never ran.
        return (IBinary[]) result[0];
    }
    
    /**
     * Prompt the User to select a binary to launch.
     * @param project
     * @param binaries
     * @return
     */
    public static IBinary selectBinary(IProject project, IBinary[] binaries) {
        
        IBinary selected = null;
        
        // Null binaries yield null. Exactly one binary is chosen without asking, and none shows a
        // message and yields null.
        if (binaries == null) {
            return selected;
        } else if (binaries.length == 1){
            return binaries[0]; // Our work here is done
        } else if (binaries.length == 0){
            Reporter.showMessageBox(project.getName(), String.format("No binaries found in %s", project.getName()), 4);
            return selected;
        }
        String[] binaryNames = new String[binaries.length]; 
        for (int i = 0; i < binaries.length; i++) {
            // The user picks by project-relative path in portable form, which uses forward
            // slashes.
            binaryNames[i] = binaries[i].getUnderlyingResource().getProjectRelativePath().toPortableString();
        }
        int index = NXPLaunchConfigUtils.requestSelection(
                        project.getName(), 
                        "Select binary for %1$s", 
                        "%2$d binaries found in %1$s. Select binary to use.", 
                        binaryNames);
        
        // A negative index from requestSelection means nothing was chosen, which leaves null.
        if (index >= 0)
            selected = binaries[index];
        
        return selected;
    }
    
    /**
     * Get the list of all binaries contained in the given C/C++ project.
     * 
     * @param project
     * @return list of binaries or <code>null</code> 
     */
    public static IBinary[] getProjectBinariesNoMon(IProject project) {
        // try getting ICProject
        Object o = CoreModel.getDefault().create((IResource) project);
        if (o == null) {
            // The project is open if we have got this far, but we can't get the associated ICProject.
            // This means that the project does not have a C nature and therefore has no binaries.
            IProject pro = project.getProject();
            // Lets get the project and try again, for debugging purposes.
            o = CoreModel.getDefault().create(pro);
        }
        return getProjectBinariesNoMon((ICProject)o);
    }
    
    /**
     * Get the list of all binaries contained in the given C/C++ project.
     * 
     * @param cproject
     * @return list of binaries or <code>null</code> 
     */
    private static IBinary[] getProjectBinariesNoMon(final ICProject cproject) {
        // Reads the binaries directly on the calling thread with no progress service; a
        // CModelException leaves the slot empty, so null is returned.
        if (cproject == null || !cproject.exists()) {
            return null;
        }

        // Get the binaries within the Project.
        final Object[] result = new Object[1];
        try {
            result[0] = cproject.getBinaryContainer().getBinaries();
        } catch (CModelException e) {
        } 
        return (IBinary[]) result[0];
    }

}
