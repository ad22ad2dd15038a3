package com.adobe.thermo.publish;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.project.LaunchMode;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.air.IApolloProject;
import com.adobe.flexbuilder.project.air.P12Reader;
import com.adobe.flexbuilder.project.air.build.ApolloXMLBuilder;
import com.adobe.flexbuilder.project.air.build.IApolloXMLBuilderContext;
import com.adobe.flexbuilder.project.compiler.ReleaseProjectBuilder;
import com.adobe.flexbuilder.project.internal.FlexProjectCore;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.exportimport.library.AssetDescriptor;
import com.adobe.flexide.exportimport.library.AssetReferenceSearch;
import com.adobe.thermo.utils.ThermoProjectUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * The manager for the Export release version / export release build / AIR build functionality
 *
 */
public class ThermoExportReleaseVersionManager implements IApolloXMLBuilderContext {
	public static final int PUBLISH_SOURCE_ERROR_CODE = 44; // TODO: create an error code for the plug-in

	/**
	 * {@link ThermoExportReleaseVersionManager} singleton
	 */
	private static ThermoExportReleaseVersionManager myInstance;

	/**
	 * Total work units of an export
	 */
	private static final int TOTAL_EXPORT_WORK = 30;

	/**
	 * Work units of the AIR XML build
	 */
	private static final int AIR_BUILDER_WORK = 2;

	/**
	 * Current Flex/AIR project being exported
	 */
	private IApolloProject currentAirProject = null;

	/**
	 * Current output container of the project
	 */
	private IContainer currentOutputContainer = null;

	/**
	 * The multi-status reported by the AIR XML builder; valid during the duration of a build.
	 */
	private MultiStatus airXMLBuilderErrors;

	/**
	 * private constructor 
	 */
	private ThermoExportReleaseVersionManager() {
	}

	/**
	 * 
	 * @return {@link ThermoExportReleaseVersionManager} singleton
	 */
	public synchronized static ThermoExportReleaseVersionManager getInstance() {
		// Every export shares this one instance, so its current project, output container and
		// error status are overwritten by each export.
		if (myInstance == null) {
			myInstance = new ThermoExportReleaseVersionManager();
		}
		return myInstance;
	}

	/**
	 * Performs a release version export of the given set of applications
	 * 
	 * @param context the runnable context in which to export, or null to block without providing
	 *        progress
	 * @param asProject the Flex project
	 * @param applications the applications to be exported
	 * @param outputFolder the fully-specified output folder into which the export has to be placed
	 * @param locale - locale of the build
	 * @param monitor progress monitor
	 * @return an OK  status if the export succeeded, an error or cancel status otherwise
	 */
	public IStatus doExport(IRunnableContext context,
	                        final IActionScriptProject asProject,
	                        final IFile[] applications, final IPath outputFolder,
	                        final String locale, final IProgressMonitor monitor) {
		// A one-element array lets the anonymous operation replace the result.
		final IStatus result[] = { Status.OK_STATUS };
		
		final ReleaseProjectBuilder builder = new ReleaseProjectBuilder(asProject);
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {

			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {

				try {
					// Of the 30 units, the release build gets 22 and the AIR XML build 2.
					// monitor.done() completes the rest.
					monitor.beginTask(null, TOTAL_EXPORT_WORK);

					// Start doing the build
					result[0] = builder.doReleaseBuild(applications, locale,
					                                      outputFolder, new SubProgressMonitor(
					                                                                           monitor,
					                                                                           22,
					                                                                           AIR_BUILDER_WORK));
					// This must be set before copying images and before the AIR XML build, which
					// reads it back through getOutputContainer.
					currentOutputContainer = builder.getOutputContainer();
					ThermoProjectUtils.copyAllImages(asProject, currentOutputContainer);

					// Assume the one and only application
					if (asProject instanceof IApolloProject) {
						List<IPath> appPaths = new ArrayList<IPath>(applications.length);
						currentAirProject = (IApolloProject)asProject;
						for (int i = 0; i < applications.length; i++) {
							// Applications whose files do not exist are skipped, so appPaths may
							// be shorter than applications.
							if (applications[i].exists()) {
								IPath srcRelativePath = currentAirProject.
								                                            makeSourceRelativePath(applications[i]);
								appPaths.add(srcRelativePath);
							}
						}


						// Do the AIR build (2 work units). Report AIR build errors back to this
						// plug-in's status.
						airXMLBuilderErrors = new MultiStatus(
						                                      FlexProjectCore.getDefault().
						                                                                   getBundle().
						                                                                   getSymbolicName(),
						                                      43, "", null); //$NON-NLS-1$
						// getInstance returns this same object, which serves as the builder
						// context.
						ApolloXMLBuilder airBuilder = new ApolloXMLBuilder(ThermoExportReleaseVersionManager.
						                                                                                   getInstance());
						airBuilder.build(appPaths.toArray(new IPath[0]), new SubProgressMonitor(monitor, AIR_BUILDER_WORK,
						                                                  AIR_BUILDER_WORK));
						((MultiStatus)result[0]).addAll(airXMLBuilderErrors);
					} else { 
						// The exporting code in Flex related jar does not handle images well, 
						// copy above will add all images in the source folder and src/assets folder into output folder... 
						// including all unused images.  We need to clean these up before export
						
						cleanUnusedAssets(asProject);
					}
				} finally {
					monitor.done();
				}
			}};

		try {
			if (context != null) {
				// The operation runs in the UI thread (fork false) and is cancelable. Cancelling
				// surfaces as an InterruptedException.
				context.run(false, true, op);
			} else {
				op.run(monitor);
			}
		} catch (InterruptedException e) {
			result[0] = Status.CANCEL_STATUS;
		} catch (InvocationTargetException e) {
			GlobalLog.log("ExportReleaseVersionWizard: internal error occurred", e); //$NON-NLS-1$
			// Internal failures are logged in full, and the caller receives only a generic error
			// status.
			result[0] = createStatus(Messages.getString("ExportReleaseVersionWizard.error.errorsBuildingRelease"), //$NON-NLS-1$
			                         IStatus.ERROR);
		}
		return result[0];
	}

	private void cleanUnusedAssets(IActionScriptProject proj) throws CoreException {
		List<IPath> unusedAssets = getUnusedAssets(proj);
		
		for (IPath asset : unusedAssets) {
			
			// Asset paths are relative to the source folder, so src/assets/a.png is looked up as
			// assets/a.png in the output container. The delete does not force out-of-sync files.
			if (currentOutputContainer.getFile(asset).exists()) {
				currentOutputContainer.getFile(asset).delete(false, null);
			}
		}
	}
	
	private List<IPath> getUnusedAssets(IActionScriptProject proj) throws CoreException {
		IFolder assetFolder = proj.getProject().getFolder(new Path("src/assets"));
		final List<IPath> unusedAssets = new ArrayList<IPath>();

		// Only the first source container is used to strip prefixes.
		assert proj.getSourceContainers().length == 1;
		
		final IPath sourceContainer = proj.getSourceContainers()[0].getProjectRelativePath();

		if (assetFolder.exists()) {
			assetFolder.accept(new IResourceVisitor() {
				
				public boolean visit(IResource resource) throws CoreException {
					if (resource instanceof IFile) {
						// Asset reference searches run under the code model lock.
						synchronized (CMFactory.getLockObject()) {
							AssetDescriptor asset = new AssetDescriptor(resource.getFullPath(), true);
							AssetReferenceSearch search = new AssetReferenceSearch(asset);
							if (!search.isReferenced()) {
								// This counts the leading segments shared with the source
								// container, such as "src", so they can be removed.
								int segs = resource.getProjectRelativePath().
									matchingFirstSegments(sourceContainer); 
								
								unusedAssets.add(resource.getProjectRelativePath().removeFirstSegments(segs));
							}
						}
					}
					// Returning true lets the visitor descend into existing folders.
					return resource.exists();
				}
			});
		}
		return unusedAssets;
	}
	
	/*
	 * @see IApolloXMLBuilderContext#getApolloProject()
	 */
	public IApolloProject getApolloProject() {
		return currentAirProject;
	}

	/*
	 * @see IApolloXMLBuilderContext#getOutputContainer()
	 */
	public IContainer getOutputContainer() {
		return currentOutputContainer;
	}

	/*
	 * @see IApolloXMLBuilderContext#getOutputDebugSWFFile(IFile)
	 */
	public IFile getOutputDebugSWFFile(IFile targetFile) {
		// No output debug SWF file is provided for a release export.
		return null;
	}

	/*
	 * @see IApolloXMLBuilderContext#getOutputReleaseSWFFile(IFile)
	 */
	public IFile getOutputReleaseSWFFile(IFile targetFile) {
		IFile outputFile = getOutputContainer().
		                        getFile(LaunchMode.RUN.toSWFLaunchPath(getApolloProject().
		                                                                  makeSourceRelativePath(targetFile)));
		return outputFile;
	}

	/*
	 * @see IApolloXMLBuilderContext#logError(IFile, String)
	 */
	public void logError(IFile application, String message) {
		// This is valid only while an AIR XML build is running, after airXMLBuilderErrors has been
		// created.
		airXMLBuilderErrors.add(createStatus(message, IStatus.ERROR));
	}

	/**
	 * Creates a status code for the plugin
	 * @param message the status message
	 * @param severity the status severity
	 * @return the newly created status object
	 */
	private IStatus createStatus(String message, int severity) {
		return new Status(severity, FlexProjectCore.getDefault().getBundle().getSymbolicName(),
		                  43, message, null);
	}

	public static IFile getApplicationXml(IContainer buildOutputContainer, String appName,
	                                      boolean debug) {
		// For example, "Main" gives Main-app.xml, or Main-app-debug.xml in debug mode. A null
		// container gives null.
		return buildOutputContainer == null ? null :
		                                      buildOutputContainer.getFile(new Path(appName +
		                                                                            (debug ? "-app-debug.xml" : //$NON-NLS-1$
		                                                                             "-app.xml"))); //$NON-NLS-1$
	}	
	
	/**
	 * Validates the password of the provided file based on the given password.
	 * 
	 * @param certificate
	 *            A p12 file containing the certificate
	 * @param password
	 *            The password for the file provided
	 * @return Whether the password was valid for the certificate
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static boolean validatePassword(File certificate, String password)
	                                                                         throws GeneralSecurityException,
	                                                                         IOException {
		try {
			// The password counts as valid only if the private key can be read.
			P12Reader reader = new P12Reader(certificate, password);
			reader.getPrivateKey();
			return true;
		} catch (IOException e) {
			// Check if the file exists
			if (e instanceof FileNotFoundException) {
				// A missing file is rethrown rather than reported as a wrong password. Other
				// IOExceptions and UnrecoverableKeyException return false, while any other
				// GeneralSecurityException propagates.
				throw e;
			}
		} catch (UnrecoverableKeyException e) {
		}
		return false;
	}

}
