package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Loads a component library project into the workspace and registers it.
 */
public class LoadComponentLibraryOperation implements IRunnableWithProgress
{
    private IPath _librarySourcePath;
    private String _libraryName;

    public LoadComponentLibraryOperation(IPath libraryPath)
    {
        this._librarySourcePath = libraryPath;
        // The project name is the last path segment, e.g. "/libs/MyLib" gives "MyLib". A null path
        // fails here, before run's assert.
        this._libraryName = libraryPath.lastSegment();
    }

    /**
     * Load the pattern library.
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        assert this._librarySourcePath != null;

        // check the loading preconditions, if they fail, bail
        IStatus preStatus = this.checkPreconditions(monitor);

        if (!preStatus.isOK())
        {
            return;
        }
        
        this.performLoadPatternLibraryOperation(monitor);
        
    }

    private IStatus checkPreconditions(IProgressMonitor monitor)
    {
        return new Status(Status.OK, "LoadComponentLibraryOperation", "");
    }

    private void performLoadPatternLibraryOperation(IProgressMonitor monitor)
    {
    	// Refresh the workspace before loading the library project.
    	IWorkspace ws = ResourcesPlugin.getWorkspace();
		try {
			// Refreshing first lets the workspace see projects and files added on disk since the
			// last sync. A refresh failure is only logged, and loading continues.
			ws.getRoot().refreshLocal(IResource.DEPTH_INFINITE,	monitor);
		} catch (CoreException e1) {
			GlobalLog.log("Core exception refreshing workspace."
					+ e1.getLocalizedMessage());
		}

		// Inside ws.run, resource change notifications are batched until the runnable ends.
		IWorkspaceRunnable op = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {

				IProject libraryProject = null;

				IPath projectLocation = new Path(_librarySourcePath.toString());
				IPath projectDescriptionPath = projectLocation.append(new Path(
						".project"));

				boolean projectExists = false;
				IProject project = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(_libraryName);

				// A workspace project with the library's name is reused and opened. Its .project
				// file on disk is not consulted.
				if (project.exists()) {
					project.open(new NullProgressMonitor());
					projectExists = true;

				}
				if (!projectExists) {
					File projectDescriptionFile = new File(
							projectDescriptionPath.toOSString());
					// Without a .project file nothing is created or registered; only a log entry
					// marks the failure.
					if (!projectDescriptionFile.exists()) {
						GlobalLog
								.log("Project description file not found on LoadComponentLibraryOperation:"
										+ projectDescriptionPath.toOSString());
						return;
					}
					IProjectDescription desc = ResourcesPlugin.getWorkspace()
							.loadProjectDescription(projectDescriptionPath);
					if (desc == null) {
						GlobalLog
								.log("LoadComponentLibraryOperation: Project description file is null");
					}
					try {
						// The name is the folder holding .project, which is the last segment of
						// _librarySourcePath. It therefore matches _libraryName checked above.
						libraryProject = createExistingProject(
								getProjectNameForFile(new File(
										projectDescriptionPath.toString())),
								desc, monitor);
						libraryProject.refreshLocal(IResource.DEPTH_INFINITE,
								monitor);

					} catch (InvocationTargetException e) {
						// Failures here leave libraryProject null, so the existence check below
						// stops the load.
						GlobalLog.log("LoadingPatternLibrary: " + e.getMessage());
					} catch (InterruptedException e) {
						GlobalLog.log("LoadingPatternLibrary: " + e.getMessage());
					}
				} else {
					libraryProject = project;
				}
				
				final IProject finalProject = libraryProject;
				// Finally, register the pattern library in our manager
				if (finalProject == null || !finalProject.exists()) {
					GlobalLog.log("Could not load default pattern library.  Project not found.");
					return;
				}

				// Holding the code model lock makes the registration check and the registration
				// one step with respect to other holders of the lock.
				synchronized (CMFactory.getLockObject()) {
					// Either this project is already registered, or we have to
					// register it now.
					if (!CMFactory.getRegistrar().isProjectRegistered(
							finalProject)) {
						CMFactory.getRegistrar().registerProject(finalProject, null);
					}

					com.adobe.flexbuilder.codemodel.project.IProject p = CMFactory
							.getManager().getProjectFor(finalProject);

					if (p == null) {
						GlobalLog
								.log("CM project not found for default pattern library project.");
						// Returning here releases the lock and adds no library.
						return;

					}

					IComponentLibrary componentLibrary = new ComponentLibrary(
							libraryProject);

					List<ILibraryComponent> components = new ArrayList<ILibraryComponent>();
					// The library is registered with empty component and asset collections.
					Map<IPath, List<IPath>> assets = new HashMap<IPath, List<IPath>>(); //TODO:We need to figure out a way to get this back from the pattern library project.
				
					componentLibrary.setAssets(assets);
					componentLibrary.setComponents(components);

					// Register the library with the library manager.
					ComponentLibraryManager.getInstance().addLibrary(
							componentLibrary);
				}

			}
		};
	
		try {
			// Errors from the runnable arrive here as CoreException. They are only printed, so
			// run() never reports them to its caller.
			ws.run(op,monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	
    }
    
    /**
	 * Get the name of a project from its file
	 * 
	 * @param projFile
	 *            The project description file .project being examined
	 * @return The name of the project from the project description file
	 */
	public static String getProjectNameForFile(File projFile) {
		IPath projLocation = new org.eclipse.core.runtime.Path(projFile
				.getAbsolutePath());
		// The second-to-last segment is the folder holding .project. For
		// "/work/libs/MyLib/.project" there are 4 segments, and segment(2) is "MyLib". The path
		// needs at least two segments.
		return projLocation.segment(projLocation.segmentCount() - 2);
	}
	
	/**
	 * Creates and opens a project in the workspace.
	 * 
	 * @see IProject#create(IProjectDescription, IProgressMonitor)
	 * @see IProject#open(int, IProgressMonitor)
	 * @param projName
	 *            The project name
	 * @param desc
	 *            The description of the project
	 * @param monitor
	 *            A progress monitor for reporting operation status.
	 * @return IProject associated with the opened project
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	private IProject createExistingProject(String projName,
			IProjectDescription desc, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		// Ensure we have a workspace
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getProject only returns a handle; the project is created below.
		IProject project = workspace.getRoot().getProject(projName);

		// Configure the project description
		desc.setName(projName);

		// The description is renamed to projName, so the workspace name follows the folder even if
		// .project names it differently.
		try {
			// Set the description for the new project
			project.create(desc, new SubProgressMonitor(monitor, 30));
			// Open the new project
			project.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 70));
		} catch (CoreException e) {
			// Wrapping the CoreException lets callers handle it with the IRunnableWithProgress
			// exception types.
			throw new InvocationTargetException(e);
		} finally {
			// done() runs even on failure and ends the monitor the caller passed in.
			monitor.done();
		}

		return project;
	}

}
