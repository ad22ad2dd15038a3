package com.adobe.thermo.publish;

import com.adobe.flexbuilder.mxmlmodel.styles.CSSFileCreator;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.air.IApolloProject;
import com.adobe.flexbuilder.project.air.export.IAIRPackager;
import com.adobe.flexbuilder.project.compiler.internal.ReleaseProblemStatus;
import com.adobe.flexbuilder.project.sdks.FlexSDKFeature;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * This class provides Export Release Build API.
 * This API supports building ActionScript projects and packaging Apollo projects
 */


public class ThermoExportReleaseBuilder {

	/**
	 * Project specified for build.
	 */
	private String m_project;
	
	/**
	 * Application specified for build.
	 */
	private String m_application = "";
	
	
	/**
	 * Flag indicating if signed AIR file should have timestamp enabled.
	 */
	private boolean m_isTimestampEnabled;
	
	/**
	 * Certificate password.
	 */
	private String m_certificatePassword;
	
	/**
	 * Certificate location.
	 */
	private String m_certificatePath;
	
	/**
	 * Name of the final AIR or AIRI package.
	 */
	private String m_destFile;
	
	/**
	 * Output directory of the build.
	 */
	private String m_destDir = "bin-release";

	/**
	 * ExportReleaseVersionManager instance
	 */
	private ThermoExportReleaseVersionManager m_exportReleaseVersionManager = ThermoExportReleaseVersionManager.getInstance();
	
	/**
	 * Flag indicating if build will create an AIR or AIRI package.
	 */
	private Boolean m_isPackage = null;
	
	/**
	 * Locale for the build.
	 */
	private String m_locale;

	/**
	 * Status of the build.
	 */
	private IStatus m_buildResults = null;
	
	/**
	 * Progress monitor used during the export.
	 */
	private IProgressMonitor m_monitor = null;
	
	/**
	 * Performs the build.
	 * @return True if build completed successfully.
	 * @throws CoreException 
	 */
	public boolean doit() throws CoreException {
		// if we are building a package (i.e. generate an AIR file) go down the package path
		// otherwise go down the "just building an app" path
		if (isPackage()) {
			// getPassword is called here only for its assertions, so the password is checked
			// before any build work starts. Its result is discarded, and the check runs only when
			// assertions are enabled.
			if (isSigningEnabled()) {
				getPassword();
			}
			// doBuild stores the export status in m_buildResults, and doPackage later replaces it.
			if (!doBuild()) {
				return false;
			}
			if (!doPackage()) {
				return false;
			}
			// At this point m_buildResults holds the packaging MultiStatus, which has one child
			// per packager error.
			return m_buildResults.getChildren().length == 0 ? true : false;
		} else {
			if (!doBuild()) {
				return false;
			}

			// Temp files are removed only after a successful build. A failed build leaves the
			// output folder in place.
			deleteTempFiles();
			return true;
		}
	}
	
	/**
	 * This method handles the actual building step.
	 * @return True of build succeeded.
	 * @throws CoreException. Thrown if critical build errors occurred.
	 */
	private boolean doBuild() throws CoreException {

		// Passing a null context makes doExport run the operation on the calling thread with
		// m_monitor.
		m_buildResults = m_exportReleaseVersionManager.doExport(null,
											    getActionScriptProject(),
											    getApplications(),
											    getDestDir(), getLocale(),
											    m_monitor);
		logProblems(m_buildResults);
		// OK, INFO and WARNING count as success. ERROR and CANCEL fail the build.
		if (m_buildResults.getSeverity() == IStatus.OK
				|| m_buildResults.getSeverity() == IStatus.INFO
				|| m_buildResults.getSeverity() == IStatus.WARNING) {
			return true;
		}
		return false;
	}

	/**
	 * This method handles logging of all success/warning/error results of the build
	 * @param status - status
	 */
	private void logProblems(IStatus status) {
		// Only leaf statuses are logged. OK statuses are skipped, including OK children of a
		// non-OK MultiStatus.
		if (!status.isOK()) {
			if (status.isMultiStatus()) { // recurse if we have MultStatus
				for (IStatus s : status.getChildren()) {
					logProblems(s);
				}
			} else { // otherwise just log the information
				GlobalLog.log(getAntMessage(status));
			}
		}
	}
	  
	/**
	 * This method returns ant formatted messages based on type of the status object.
	 * @param status - status
	 * @return ant formatted string message
	 */
	private String getAntMessage(IStatus status) {
		// ReleaseProblemStatus carries its own ant-formatted text. Any other status falls back to
		// its plain message.
		return status instanceof ReleaseProblemStatus ? ((ReleaseProblemStatus) status)
				.getAntMessage() : status.getMessage();
	}

	/**
	 * This method packages the build output files with the application XML descriptor.
	 * @return True if packaging succeeded.
	 * @throws CoreException
	 */
	private boolean doPackage() throws CoreException {

		// init variables needed for packaging
		IPath destination = getDestFile();
		List<String> errors = new ArrayList<String>();
		IFile[] filesForExport = getFilesForExport();
		// A null project yields a null packager, which would fail at the init call below.
		// getActionScriptProject asserts the project is non-null.
		IAIRPackager airWriter = getAIRFileCreator(getActionScriptProject());
		
		// set all the required data for the packager
		airWriter.init(destination, filesForExport, getAppXMLFile(), getPackageRoot(), getActionScriptProject());
		// An unsigned export produces an AIRI package, and a signed one produces an AIR package.
		// This matches getAirExtension.
		airWriter.setAIRI(!isSigningEnabled());

		// if signing is enabled set the certificate data
		if (isSigningEnabled()) {
				airWriter.setCertificate(getCertificatePath());
				// getCertificatePath also checks that the certificate file can be opened.
				airWriter.setCertificatePassword(getPassword());
				airWriter.setTimestampEnabled(isTimestampEnabled());
		}

		airWriter.setProgressMonitor(m_monitor);

		// call the packager, obtain results
		errors.addAll(airWriter.create());
		
		// The output folder is removed after create() returns and before its errors are turned
		// into a status. It is deleted whether or not packaging reported errors, but not if
		// create() throws.
		deleteTempFiles();
		
		// The second argument here is the status code, not the severity. The MultiStatus stays OK
		// until the first ERROR child is added.
		MultiStatus buildStatus = new MultiStatus("xxx",IStatus.ERROR, //$NON-NLS-1$
				"AIR Export packaging results", null);
		for (String error : errors) {
			buildStatus.add(new Status(IStatus.ERROR,"xxx", error)); //$NON-NLS-1$
		}
		m_buildResults =buildStatus;
		return (errors.size() == 0) ? true : false;
	}	 
	
	/**
	 * This method will delete all the build files to restore the folder
	 * to the same state it was in before the build happened.
	 * @throws CoreException
	 */
	private void deleteTempFiles() throws CoreException {
		// This deletes the whole output container, including the container itself. The force flag
		// also removes resources that are out of sync with the file system. The container is only
		// known after doExport has run.
		getBuildOutputContainer().delete(true, new NullProgressMonitor());
		
		// The CSS name is derived from the first application file, so a project with no
		// application files throws here.
		IPath appFile = getActionScriptProject().getApplicationFiles()[0].getLocation();
		String cssFileName = CSSFileCreator.getDefaultCSSFilePath(appFile, new String()).lastSegment();
		// The CSS file is resolved with java.io.File. A relative m_destDir is therefore taken
		// against the process working directory, not the project.
		File tempCSSFile = new File(m_destDir + File.separator +  cssFileName);
		if (tempCSSFile.exists()) {
			tempCSSFile.delete();
		}
	}
	
	/**
	 * Creates AIR packager object.
	 * @param project - project containing the build files.
	 * @return - AIR packager object.
	 * @throws CoreException
	 */
	private IAIRPackager getAIRFileCreator(IActionScriptProject project) throws CoreException
	{
		if (project == null)
			return null;

		IFlexSDK flexSDK = project.getProjectSettings().getFlexSDK();
		// next, obtain the AIR packager registered with the given SDK
		return (IAIRPackager)flexSDK.createSDKDependentImplementation
		(
			IAIRPackager.class,
			null,
			new FlexSDKFeature[] { FlexSDKFeature.AIR }
		);
	}


	//--------------------------------------------------------
	//	Project methods
	//--------------------------------------------------------	
	 
	/**
	 * Sets project to be built.
	 * @param project - project name.
	 */
	public void setProject(String project) {
		m_project = project;
	}

	/**
	 * Obtains Eclipse project object
	 * @return IProject
	 */
	private IProject getEclipseProject() {
		// getProject returns a handle even for a missing project. The checks below run only when
		// assertions are enabled.
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(m_project);
		assert p.exists();
		assert p.isOpen();
		assert p.isAccessible();
		return p;
	}
 
	 /**
	  * Obtains ActionScript project.
	  * @return IActionScriptProject
	  * @throws CoreException
	  */
	private IActionScriptProject getActionScriptProject() throws CoreException {
		IProject p = getEclipseProject();
		assert p.hasNature("com.adobe.flexbuilder.project.actionscriptnature"); //$NON-NLS-1$
		IActionScriptProject asProject = ActionScriptCore.getProject(getEclipseProject());
		assert asProject != null;
		return asProject;
	}
	
	/**
	 * Returns project output container.
	 * @return IContainer
	 */
	private IContainer getBuildOutputContainer() {
		return m_exportReleaseVersionManager.getOutputContainer();
	}
	
	/**
	 * Returns application XML file.
	 * @return IFile
	 * @throws CoreException
	 */
	private IFile getAppXMLFile() throws  CoreException {
		// The release descriptor name comes from the AIR app file name. For example, src/Main.mxml
		// gives "Main", which is looked up as Main-app.xml in the output container.
		return ThermoExportReleaseVersionManager.getApplicationXml(getBuildOutputContainer(), getAIRApp().getFullPath().removeFileExtension().lastSegment(),false);
	}
	
	/**
	 * Returns files to be exported in the AIR package.
	 * @return IFile[]
	 * @throws CoreException
	 */
	private IFile[] getFilesForExport() throws  CoreException {
		// This is a breadth-first walk over the output container. Only files are returned; folders
		// are traversed but not listed.
		List<IFile> retval = new ArrayList<IFile>();
		List<IContainer> containers = new LinkedList<IContainer>();
		containers.add(getBuildOutputContainer());
		while (!containers.isEmpty()) {
			IContainer container = containers.remove(0);
			for (IResource member : container.members()) {
				if (member instanceof IFile) {
					retval.add((IFile)member);
				} else if (member instanceof IContainer) {
					containers.add((IContainer)member);
				}
			}
		}
		return retval.toArray(new IFile[retval.size()]);
	}
	
	/**
	 * Returns package root, essentially the location of the output folder.
	 * @return IPath
	 */	
	private IPath getPackageRoot() {
		IContainer buildOutputContainer = getBuildOutputContainer();
		return buildOutputContainer != null ? buildOutputContainer.getLocation() : null;
	}

	//--------------------------------------------------------
	//	Application methods
	//--------------------------------------------------------	
	 
	/**
	 * Returns AIR application.
	 * @return IFile
	 * @throws CoreException
	 */
	private IFile getAIRApp() throws CoreException {
		IFile[] applications = getApplications();
		// With assertions off, several applications are accepted and the first one is used.
		checkExactlyOneApp(applications);
		return applications[0];
	}

	/**
	 * Returns array of all applications in the build.
	 * @return IFile[]
	 * @throws CoreException
	 */
	private IFile[] getApplications() throws CoreException {
		// An empty name means the main application. "*" means every application file and is not
		// meant for AIR projects. Any other value is resolved by getAppFromName.
		if (m_application.equals("")) { //$NON-NLS-1$
			return new IFile[] { getActionScriptProject().getMainApplication() };
		} else if (m_application.equals("*")) { //$NON-NLS-1$
			assert !isAIRProjectSelected();
			return getActionScriptProject().getApplicationFiles();
		} else {
			return new IFile[] { getAppFromName(m_application, "application") };
		}
	}

	/**
	 * Asserts if more than 1 app is used for the build.
	 * @param apps
	 */
	private void checkExactlyOneApp(IFile[] apps) {
		assert apps.length == 1;
	}	 
	 
	/**
	 * Returns the application file matching the given name.
	 * @param name
	 * @param attributeName
	 * @return IFile
	 * @throws CoreException
	 */
	private IFile getAppFromName(String name, String attributeName) throws CoreException {
		assert name != null;
		// A name without a dot is matched against application base names, so "Main" matches
		// src/Main.mxml. A name with a dot is taken as a project-relative path such as
		// "src/Main.mxml". With assertions off, duplicate base names return the last match and no
		// match returns null.
		if (name.indexOf('.') == -1) {
			IFile retval = null;
			for (IFile app : getActionScriptProject().getApplicationFiles()) {
				if (app.getFullPath().removeFileExtension().lastSegment().equals(name)) {
					assert retval == null;
					retval = app;
				}
			}
			assert retval != null;
			return retval;
		} else {
			IFile app = getEclipseProject().getFile(name);
			assert Arrays.asList(getActionScriptProject().getApplicationFiles()).contains(app);
			return app;
		}
	}
 
	/**
	 * Sets the application name.
	 * @param apps
	 */
	public void setApplication(String apps) {
		m_application = apps;
	}

	//--------------------------------------------------------
	//	Path methods
	//--------------------------------------------------------	
 
	 /**
	  * Forces paths to be absolute.
	  * @param path
	  * @return IPath
	  */
	private IPath makeAbsolute(IPath path) {
		if (!path.isAbsolute()) {
			// A relative path is placed under the project location. For example, "Main.air"
			// becomes <project location>/Main.air. Only the location of the folder handle is used.
			path = getEclipseProject().getFolder(path).getLocation();
		}
		return path;
	}
	 
	/**
	 * Returns output directory.
	 * @return Output directory.
	 */
	private IPath getDestDir() {
		checkPath(m_destDir, "destdir"); //$NON-NLS-1$
		return new Path(m_destDir);
	}
	 
	/**
	 * Asserts if the path is valid
	 * @param path
	 * @param attributeName
	 */
	private void checkPath(String path, String attributeName) {
		assert path != null;
		assert path.length() > 0;
		Path p = new Path(path);
		// The path must be non-empty, and an absolute path must have at least one segment, so "/"
		// is rejected.
		assert !p.isAbsolute() || p.segmentCount() != 0;
	}
	 
	/**
	 * Sets output directory.
	 */
	public void setDestDir(String value) {
		m_destDir = value;
	} 
	
	//--------------------------------------------------------
	//	File Name methods
	//--------------------------------------------------------
	

	/**
	 * Returns Air extension.
	 * @return String
	 */
	
	private String getAirExtension() {
		 return isSigningEnabled() ? "air" : "airi"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	 
	 /**
	  * Returns destination file.
	  * @return IPath
	  * @throws CoreException
	  */
	private IPath getDestFile() throws CoreException {
		 String airExtension = getAirExtension();
		 // By default the app name keeps its base and gets a new extension, so Main.mxml becomes
		 // Main.air when signing or Main.airi when not. Only the last segment is kept, so the file
		 // lands in the project root.
		 String destFile = m_destFile != null ? m_destFile : getAIRApp().getFullPath().removeFileExtension().addFileExtension(airExtension).lastSegment();
		 assert destFile != null && destFile.length() != 0;
		 IPath retval = makeAbsolute( new Path(destFile));
		 // A destination file name set by the caller must carry the same extension that the
		 // signing state implies.
		 assert airExtension.equals(retval.getFileExtension());
		 return retval;
	}
 
	/**
	 * Sets destination file.
	 * @param value
	 */
	public void setDestFile(String value) {
		m_destFile = value;
	}	

	//--------------------------------------------------------
	//	Build Type methods
	//--------------------------------------------------------	

	/**
	 * Returns flag indicating if builder will produce an AIR/AIRI file.
	 * @return boolean
	 * @throws CoreException 
	 */
	private boolean isPackage() throws CoreException {
		boolean isAIRProjectSelected = isAIRProjectSelected();
		if (m_isPackage != null) {
			// An explicit setPackage(true) is only valid for an AIR project.
			assert !m_isPackage || isAIRProjectSelected;
		} else {
			// When no value was set, the project type decides, and the result is cached for later
			// calls.
			m_isPackage = isAIRProjectSelected;
		}
		return m_isPackage;
	}

	/**
	 * Sets flag to indicate if AIR file should be built.
	 * @param value
	 */
	public void setPackage(boolean value) {
		m_isPackage = value;
	}
 
	/**
	 * Returns flag indicating if selected project is an AIR project.
	 * @return boolean
	 * @throws CoreException
	 */
	private boolean isAIRProjectSelected() throws CoreException {
		if ((getActionScriptProject() != null )
				&& (getActionScriptProject() instanceof IApolloProject)) {
			return true;
		}
		return false;
	}

	//--------------------------------------------------------
	//	Certificate methods
	//--------------------------------------------------------	
 
	 /**
	  * Returns certificate path.
	  * @return IPath
	  */
	private IPath getCertificatePath() {
	    checkPath(m_certificatePath, "certificate"); //$NON-NLS-1$
	    
	    // Check to make sure certificate file exists
		FileInputStream fis = null;
		try {
			// The stream is opened only to prove the file exists and is closed at once. When the
			// file is missing, the path is still returned after logging; the assertion fails only
			// when assertions are enabled.
			fis = new FileInputStream(m_certificatePath);
		} catch (FileNotFoundException e) {
			//TODO: handle file not found issue
			GlobalLog.log("Cannot find the test signing certificate!!!!!"); //$NON-NLS-1$
			assert(false);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}		
		
		return new Path(m_certificatePath); 
	}
	 
	 /**
	  * Sets certificate path.
	  * @param value
	  */
	public void setCertificate(String value) {
		 m_certificatePath = value;
	}
	 
	/**
	 * Validate certificate password.
	 * @param password
	 */
	private boolean validatePassword(String password) {
		 try {
			 // Any read or security failure counts as an invalid password.
			 return ThermoExportReleaseVersionManager.validatePassword(getCertificatePath().toFile(), password);
		 } catch (GeneralSecurityException e) {
			 GlobalLog.log(null, e);
			 assert(false);
		 } catch (IOException e) {
			 GlobalLog.log(null, e);
			 assert(false);
		 }
		 return false;
	 }
	 
	 /**
	  * Returns certificate password.
	  * @return String
	  */
	 private String getPassword() {
		 assert m_certificatePassword != null;
		 // Password validation happens only when assertions are enabled.
		 assert validatePassword(m_certificatePassword);
		 return m_certificatePassword;
	 }
	 
	 /**
	  * Sets certificate password.
	  * @param value
	  */
	 public void setPassword(String value) {
		 m_certificatePassword = value;
	 }
	 
	 /**
	  * Returns flag indicating if the AIR package should be signed.
	  * @return boolean
	  */
	 private boolean isSigningEnabled() {
		 // Signing depends solely on a certificate path being set. The password and timestamp
		 // settings are ignored without one.
		 return m_certificatePath != null ? true : false;
	 }
	
	//--------------------------------------------------------
	//	Time Stamp methods
	//--------------------------------------------------------	
	 
	 /**
	  * Returns flag indicating if time stamp should be used for the AIR file. 
	  * @return boolean
	  */
	private boolean isTimestampEnabled() {
		return m_isTimestampEnabled;
	}
	 
	/**
	 * Sets flag indicating if time stamp should be used for the AIR file.
	 * @param value
	 */
	public void setTimestamp(boolean value) {
		m_isTimestampEnabled = value;
	}
	
	/**
	 * Sets locale of the build.
	 * @param value  
	 */
	public void setLocale(String value) {
		m_locale = value;
	}
	
	/**
	 * Returns locale of the build.
	 * @return Locale.
	 */
	public String getLocale() {
		return m_locale;
	}
	
	/**
	 * Sets progress monitor of the build.
	 * @param monitor  
	 */
	public void setProgressMonitor(IProgressMonitor monitor) {
		m_monitor = monitor;	
	}
	
	/**
	 * Returns build status.
	 * @return Build status.
	 */
	public IStatus getBuildResults() {
		return m_buildResults;
	}
	
}
