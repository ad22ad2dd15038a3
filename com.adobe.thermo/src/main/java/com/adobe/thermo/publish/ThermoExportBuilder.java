package com.adobe.thermo.publish;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.air.ApolloProjectCore;
import com.adobe.flexbuilder.project.air.ApolloProjectCreator;
import com.adobe.flexbuilder.project.air.AppXMLCreator;
import com.adobe.flexbuilder.project.air.IApolloProject;
import com.adobe.flexbuilder.project.air.IMutableApolloProjectSettings;
import com.adobe.flexbuilder.project.air.internal.ApolloProject;
import com.adobe.flexbuilder.project.air.internal.ApolloProjectSettings;
import com.adobe.flexbuilder.project.internal.FlexProject;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Builds the published outputs of a project: an RSL SWF, a static SWF and an AIR package, each
 * from temporarily altered project settings.
 */
@SuppressWarnings("restriction")
public class ThermoExportBuilder 
{

	/**
	 * Runs the requested builds in order: RSL, static, then AIR. An error status from any stage
	 * stops the later stages.
	 */
	public static class ExportRunnableCombined implements Runnable
	{
		/**
		 * A null destination skips the matching build.
		 */
		public ExportRunnableCombined( IProgressMonitor _monitor, IProject _project, IFile[] _application,
			IPath _destinationRSL, IPath _destinationStatic, IPath _destinationAIR, 
			boolean _buildAccessible, boolean _embedFonts, DEBUG_TYPE _debugType)
		{
			progressMonitor = _monitor;
			project = _project;
			application = _application;
			// if this is null, then don't build RSL version
			destinationRSL = _destinationRSL;
			// if this is null, then don't build static version
			destinationStatic = _destinationStatic;
			// if this is null, then don't build AIR version
			destinationAIR = _destinationAIR;
			debugType = _debugType;
			
			buildAccessible = _buildAccessible;
			embedFonts = _embedFonts;
		}
		
		public void run()
		{
			try
			{
				String status = Messages.getString("Publish.StatusMessage");
				// Each requested output adds 22 ticks, so RSL plus AIR gives 44.
				int workTicks = 0;
				if ( destinationRSL != null )
					workTicks += 22;
				if ( destinationStatic != null )
					workTicks += 22;
				if ( destinationAIR != null )
					workTicks += 22;
				progressMonitor.beginTask( status, workTicks);
				progressMonitor.subTask(Messages.format("Publish.SWFStatusMessage", FXPSaveManager.getInstance().getCurrentProjectDisplayName()));
				// set this so that we don't set the dirty state while building with FlexBuilder
				// NOTE: make sure to put any subsequent code that does modal dialog presentation _after_ this code,
				//		since we don't monitor for that in where we do the end undo transaction, or
				//		turn off supplemental unmod hints
				if ( !ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ExportRunnableCombined") )
					return;
				try
				{
					WorkspaceManager.getInstance().beginFontEmbeddingBuild(project, embedFonts);

					IProgressMonitor subMon = new SubProgressMonitor( progressMonitor, 22, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL);
					if ( destinationRSL != null )
					{
						// RSL version: local with network access.
						IStatus res = ThermoExportBuilder.buildAndCopy(subMon, project, application, destinationRSL, debugType, buildAccessible, 3, SANDBOX_TYPE.LOCAL_WITH_NETWORK);
						// A null status counts as success here.
						if (res != null && res.getSeverity() == IStatus.ERROR)
							return;
					}
					subMon.done();
					subMon = new SubProgressMonitor( progressMonitor, 22, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL);
					if ( destinationStatic != null )
					{
						// non-RSL version: local with filesystem access.
						IStatus res = ThermoExportBuilder.buildAndCopy(subMon, project, application, destinationStatic, debugType, buildAccessible, 1, SANDBOX_TYPE.LOCAL_WITH_FILESYSTEM);
						if (res != null && res.getSeverity() == IStatus.ERROR)
							return;
					}
					subMon.done();
					subMon = new SubProgressMonitor( progressMonitor, 22, SubProgressMonitor.SUPPRESS_SUBTASK_LABEL);
					if ( destinationAIR != null )
					{
						progressMonitor.subTask(Messages.format("Publish.AIRStatusMessage", FXPSaveManager.getInstance().getCurrentProjectDisplayName()));
						// AIR package version
						IStatus res = ThermoExportBuilder.buildAIRApplication(subMon, project, application, destinationAIR, buildAccessible);
						if (res != null && res.getSeverity() == IStatus.ERROR)
							return;
					}
					subMon.done();				
				}
				finally
				{
					// Ended on every path, so a failed stage does not leave the font-embedding build on.
					WorkspaceManager.getInstance().endFontEmbeddingBuild(project, embedFonts);
					// turn off the property we set above
					ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
				}
			}
			catch ( CoreException e)
			{
				// Failures are only logged and nothing is rethrown, so callers of run() cannot
				// tell that the publish failed.
				GlobalLog.log("Error while building exported version.", e);
			}
			catch ( IOException e)
			{
				GlobalLog.log("Error while building exported version.", e);
			}
			catch (ModelEditException e)
			{
				GlobalLog.log("Error while building exported version.", e);
			}
		}
		
		private final IProject project;
		private final IFile[] application;
		private final IPath destinationRSL;
		private final IPath destinationStatic;
		private final IPath destinationAIR;
		private final DEBUG_TYPE debugType;
		private final boolean buildAccessible;
		private final boolean embedFonts;
		private IProgressMonitor progressMonitor;
		
	}
	
	/**
	 * buildAndCopy asserts RELEASE.
	 */
	public enum DEBUG_TYPE
	{
		DEBUG,
		RELEASE
	}
	
	/**
	 * Mapped to -use-network=true or -use-network=false in the compiler arguments.
	 */
	private enum SANDBOX_TYPE
	{
		LOCAL_WITH_NETWORK,
		LOCAL_WITH_FILESYSTEM
	}
	
	private static IStatus buildAndCopy(IProgressMonitor monitor, IProject project, IFile[] flashApplicationFiles,
										IPath destination, DEBUG_TYPE debugType, boolean buildAccessible, int linkage, SANDBOX_TYPE sandbox) throws CoreException
	{
		// not yet handling debug build
		assert debugType == DEBUG_TYPE.RELEASE;
		
		return buildAndCopyRelease(monitor, project, flashApplicationFiles, destination, buildAccessible, linkage, sandbox);
	}
	
	private static IStatus buildAndCopyRelease(IProgressMonitor monitor, IProject project, IFile[] flashApplicationFiles,
			IPath destination, boolean buildAccessible, int linkage, SANDBOX_TYPE sandbox) throws CoreException
	{
		IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject( project );
		IStatus result = null;
		
		// this will be set back to the original below
		IMutableActionScriptProjectSettings originalSettings = asProject.getProjectSettingsClone();
		String args = originalSettings.getAdditionalCompilerArgs();
		// The value match is case-insensitive, so "-debug -use-network=TRUE" becomes "-debug ".
		// Only the "=true" and "=false" forms are removed.
		String cleanArgs = args.replaceAll("-use-network=[Tt][Rr][Uu][Ee]", "");
		cleanArgs = cleanArgs.replaceAll("-use-network=[Ff][Aa][Ll][Ss][Ee]", "");
		if ( !cleanArgs.equals(args) )
		{
			// if the user has args for use-network in additional compile args,
			// we remove them so we always use our setting instead
			originalSettings.setAdditionalCompilerArgs(cleanArgs);
			// The cleaned arguments are stored in originalSettings, which is also what the finally
			// block restores. The removal therefore stays after the build.
			asProject.setProjectDescription(originalSettings, null);
		}
		try
		{
			IMutableActionScriptProjectSettings settings = asProject.getProjectSettingsClone();
			// build an accessible SWF if requested
			settings.setGenerateAccessibleSWF(buildAccessible);
			// link type for this build
			settings.setDefaultLinkType(linkage);
			
			// AIR settings are turned off for SWF builds, so the app XML is not used
			settings.setUseAIRConfig(false);
			// sandbox permission via -use-network
			args = settings.getAdditionalCompilerArgs();
			// This holds only because of the cleanup above. Any other spelling of use-network left
			// in the arguments trips it when assertions are enabled.
			assert ! args.contains("use-network");
			args = args + " -use-network=";
			args = args + (sandbox == SANDBOX_TYPE.LOCAL_WITH_NETWORK ? "true" : "false");
			settings.setAdditionalCompilerArgs(args);
			asProject.setProjectDescription(settings, null);
	
			ThermoExportReleaseBuilder builder = new ThermoExportReleaseBuilder();
			builder.setProject(project.getName());
			builder.setDestDir(destination.toOSString());
			builder.setPackage(false);
			builder.setProgressMonitor(monitor);
			builder.doit();
			result = builder.getBuildResults();
			
			if ( result.getSeverity() == IStatus.ERROR )
			{
				// Our build may have interfered with FlexBuilder;
				// rebuild the project so that it knows the project state is correct.
				project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
				Map<String, Object> initialData = new HashMap<String, Object>();
				initialData.put("title", Messages.getString("Publish.ProgressTitle"));
				initialData.put("message", Messages.getString("Publish.ErrorsWhileBuilding"));
				initialData.put("dismisser", "OK");
				FlexDialogManagerInterface.getInstance().doModal("Alert", initialData);
			}
		}
		finally
		{
			// This restores the project settings even when the build throws, so the accessibility,
			// link type, AIR and use-network changes apply to this build only.
			asProject.setProjectDescription(originalSettings, null);
		}
		
		return result;
	}
	
	private static IStatus buildAIRApplication(IProgressMonitor monitor, IProject project, IFile[] flashApplicationFiles,
			IPath destination, boolean buildAccessible) throws CoreException
	{
		IProject newProject = null;
		IStatus result = null;
		try
		{
			String currName = project.getName();
			// The temporary project is named after the source project with an "-AIR" suffix.
			String tmpAirProjectName = currName + "-AIR";
			IPath tmpProjectPath = new Path(tmpAirProjectName);
	
			//	copy the project to a new temp project
			IProjectDescription description = project.getDescription();
			description.setName(currName + "-AIR");
			project.copy(description, 33, monitor);
	
			// The copy is looked up by name under the workspace root, because copy() does not
			// return the new project.
			newProject = (IProject) project.getWorkspace().getRoot().findMember(tmpProjectPath);
			// This is a final copy so the anonymous creator below can capture it.
			final IProject safeNewProject = newProject;
			FlexProject flexProject = (FlexProject) FlexProjectManager.getFlexProject( newProject );
			assert flexProject != null;
			final IMutableApolloProjectSettings airSettings = new ApolloProjectSettings( (FlexProjectSettings) flexProject.getFlexProjectSettings() );
	
			// just in case, unlink from the eclipse project
			ActionScriptCore.unlinkFromEclipseProject( flexProject, newProject );
			new ApolloProjectCreator()
			{
				@Override
				protected IActionScriptProject doCreate() throws CoreException
				{
					return new ApolloProject(airSettings, safeNewProject, null);
				}
			}.safeGetOrCreate( newProject );
			updateNatures(newProject, monitor);
			// create the app-xml files in the new project
			createAppXmlFiles(newProject);
			
			// need to register the project as an apollo project (without this, attempts to
			// open the app-descriptor file will fail with core exceptions
			synchronized (CMFactory.getLockObject())
			{
				CMFactory.getRegistrar().registerProject(newProject, null);
			}
			// switch the app to be a windowed app
			convertToWindowedApplication(newProject);
	
			IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject( newProject );
			// remove the default library from the project
			FlexProjectManager.removeFlexDefaultLib((IFlexProject) asProject);
			// build an accessible SWF if requested
			IMutableActionScriptProjectSettings settings = asProject.getProjectSettingsClone();
			settings.setGenerateAccessibleSWF(buildAccessible);
			try
			{
				asProject.setProjectDescription(settings, null);
			}
			catch ( CoreException e )
			{
				GlobalLog.log("export settings", e);
			}
			
			// locate the signing certificate bundled with the plugin
			Bundle bundle = Platform.getBundle("com.adobe.thermo");
			IPath path = new Path("CatalystPublishCert.p12");
			URL bundleURL = FileLocator.find(bundle, path, null);
			// If the certificate cannot be resolved, the IOException is logged and result stays
			// null. The caller then treats the AIR stage as not failed.
			URL fileURL = FileLocator.toFileURL(bundleURL);
	
			ThermoExportReleaseBuilder airBuilder = new ThermoExportReleaseBuilder();
	
			airBuilder.setProject(newProject.getName());
			airBuilder.setCertificate(fileURL.getPath());
			airBuilder.setPassword("changeit");
			// we add the AIR suffix
			IPath outputFileName = destination.append(FXPSaveManager.getInstance().getCurrentProjectDisplayName() + ".air");
			airBuilder.setDestFile(outputFileName.toOSString());
			airBuilder.setPackage(true);
			airBuilder.setProgressMonitor(monitor);
			airBuilder.doit();
			result = airBuilder.getBuildResults();
		}
		catch( IOException e )
		{
			// log the error
			GlobalLog.log("Unable to locate signing certificate", e);
		}
		finally
		{
			// nuke our temporary project
			if ( newProject != null )
				newProject.delete(true, true, null);
		}
		
		if ((result != null) && (result.getSeverity() == IStatus.ERROR))
		{
			// The top-level message and each child message go on separate lines in the log entry.
			String errorMessage = result.getMessage() + "\n";
			for (IStatus child : result.getChildren())
			{
				errorMessage = errorMessage + child.getMessage() + "\n";
			}
			GlobalLog.log("Error building AIR application: " + errorMessage, result.getException());
			
			// See comments in buildAndCopyRelease; the same reasoning applies here
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			
			// don't present the error dialog when dialogs are suppressed
			if (!WorkspaceManager.getInstance().getSuppressDialogs())
			{
				Map<String, Object> initialData = new HashMap<String, Object>();
				initialData.put("title", Messages.getString("Publish.ProgressTitle"));
				initialData.put("message", Messages.getString("Publish.ErrorsWhileBuilding"));
				initialData.put("dismisser", "OK");
				FlexDialogManagerInterface.getInstance().doModal("Alert", initialData);
			}
		}
		return result;

	}
	
	/*
     * Switches each application root to the matching WindowedApplication class for the AIR build.
     */
    private static void convertToWindowedApplication( IProject inProject )
    {
    	IApolloProject airProject = ApolloProjectCore.getApolloProject( inProject );
    	IFile[] applicationFiles = airProject.getApplicationFiles();
   		// The whole loop holds the code-model lock, the same lock used when the project is
   		// registered.
   		synchronized ( CMFactory.getLockObject() )
    	{
    		for ( IFile targetApplicationFile : applicationFiles )
    		{
        		IMXMLModel model = null;
        		try
    			{
        			model = DesignModelManager.getSharedMXMLModel( targetApplicationFile );
        			model.beginEditBatch();
        			IComponentInstance root = (IComponentInstance) model.getRoot();
        			String newClass = null;
        			// The mx Application is tested before the spark one. Roots that match neither,
        			// or that are not IBaseComponentInstance, are saved unchanged.
        			if ( root.isInstanceOf( "mx.core.Application" ) )
        				newClass = "mx.core.WindowedApplication";
        			else
        				if ( root.isInstanceOf( "spark.components.Application" ) )
        					newClass = "spark.components.WindowedApplication";
        			if ( ( newClass != null ) && ( root instanceof IBaseComponentInstance ) )
       				{
         					((IBaseComponentInstance) root).switchClass( newClass, true );
        					
        					// hide the status bar by default
        					root.setProperty("showStatusBar", "false");
       				}
    			}
    			catch ( ModelEditException e )
    			{
    				GlobalLog.log( e.getReason(), e );
    			}
    			finally
    			{
    				// The model is saved and its edit batch ended even after a ModelEditException
    				// during the switch.
    				if ( model != null )
    					try
    					{
    						DesignModelManager.saveDiskModel( model );
    						model.endEditBatch();
    					}
    					catch ( CoreException e )
    					{
    						GlobalLog.log( "Couldn't save disk model", e );
    					}
    					catch ( ModelEditException e )
    					{
    							// Read-only failures are dropped silently.
    							if ( !e.isReadOnly() )
    								GlobalLog.log( e.getReason(), e );
    					}
    			}
    		}
    	}
    }

    private static String generateUUID(String text)
    {
    	String result = null; 
    	
		try {
			byte[] uuidBytes = text.getBytes("UTF-8");
			// derive a name-based UUID from the bytes
			UUID uuid = UUID.nameUUIDFromBytes(uuidBytes);
			result = uuid.toString();
		} catch (UnsupportedEncodingException e) {
			GlobalLog.log("Unable to generate AIR ID", e);
		}

    	return result;
    }
	
	/**
	 * Creates the app-xml files for the application files of the given project.
	 */
	private static IStatus createAppXmlFiles( IProject inProject )
	{
		IApolloProject airProject = ApolloProjectCore.getApolloProject( inProject );
		assert airProject != null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IFile[] appFiles = airProject.getApplicationFiles();
		IStatus executionStatus = Status.OK_STATUS;
		for ( int i = 0; i < appFiles.length; ++i )
		{
			// the app ID is a UUID made from the project display name
			String projectName = FXPSaveManager.getInstance().getCurrentProjectDisplayName().trim();
			AppXMLCreator appXMLCreator = new AppXMLCreator( ApolloProjectCore.getSourceApplicationXmlPath( appFiles[ i ].getLocation() ), projectName, airProject.getFlexProjectSettings().getFlexSDK() );
			appXMLCreator.getModel().setAppId(generateUUID(projectName));

			try
			{
				// A null window is allowed and passes a null shell.
				appXMLCreator.create( window, window != null ? window.getShell() : null );
			}
			catch ( CoreException e )
			{
				// Processing stops at the first failure. Files created for earlier applications
				// are kept, and the failing status is returned.
				executionStatus = e.getStatus();
				break;
			}
		}
		return executionStatus;
	}
	private static void updateNatures( IProject project, IProgressMonitor progressMonitor )
		throws CoreException
	{
		// Moves the Apollo nature to the front if necessary. The natures are
		// then set in two steps: first without the last one, then all of them.
		IProjectDescription desc = project.getDescription();
		String[] natures = desc.getNatureIds();
		
		boolean doUpdate = false;
		// The Apollo nature only moves when it is present and not already first, and it trades
		// places with the old first nature rather than shifting the others. For [a, b, apollo] the
		// result is [apollo, b, a]; with no Apollo nature, or with it already first, the
		// description is left alone.
		if ((natures.length > 0) && !(natures[0].equals("com.adobe.flexbuilder.project.apollonature")))
		{
			for (int i = 1; i < natures.length; i++)
			{
				if (natures[i].equals("com.adobe.flexbuilder.project.apollonature"))
				{
					String temp = natures[0];
					natures[0] = natures[i];
					natures[i] = temp;
					doUpdate = true;
					break;
				}
			}
		}
		if (doUpdate)
		{
			// The natures are written twice: first without the last entry, then with all of them.
			// For [apollo, b, a] that means [apollo, b] and then [apollo, b, a]. Each write takes
			// one tick of the caller's monitor when one is given.
			List<String> newNatures = new ArrayList<String>(natures.length + 1);
			for (int i = 0; i < natures.length - 1; i++)
			{
				newNatures.add(natures[i]);
			}
			desc.setNatureIds(newNatures.toArray(new String[newNatures.size()]));
			project.setDescription(desc, progressMonitor == null ? null :
					new SubProgressMonitor(progressMonitor, 1, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
			newNatures.add(natures[natures.length - 1]);
			desc.setNatureIds(newNatures.toArray(new String[newNatures.size()]));
			project.setDescription(desc, progressMonitor == null ? null :
					new SubProgressMonitor(progressMonitor, 1, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));
		}
	}
}
