/*
 * Builds the project of the file that is currently open in the UI model. If the build succeeds and
 * leaves no error markers, it launches that project through ThermoLaunchShortcut in run mode.
 * runCurrentProject saves, checks skin parts, then gives a CompileOperation to the dialog manager
 * to run under a progress dialog. That operation rewrites the compiler settings for a while,
 * begins a font embedding build and builds incrementally. ThermoLaunchDelegate ends that font
 * build at launch, or runCurrentProject's finally block ends it when nothing launches.
 */
package com.adobe.thermo.launching.ui;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.flashviews.FlexDialogProgressMonitor;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.ThermoProjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;

public class RunAction {
	
	
	public static void runCurrentProject() {
		WorkspaceManager.getInstance().saveForBuild();
		
		// Stops before any build starts, so nothing needs cleanup here.
		if (! WorkspaceManager.getInstance().getSkinHelper().checkRequiredSkinPartsAssigned()) {
			return ;
		}
		
		final IFile fileToLaunch = UIModel.getInstance().getCurrentFile();
		ISelection selection = new StructuredSelection(fileToLaunch);
		IActionScriptProject project = FlexProjectManager.getActionScriptOrFlexProject(fileToLaunch.getProject());
		
		IProject proj = project.getProject();
		
		String message = LaunchingMessages.format("Launching.ProgressMessage", FXPSaveManager.getInstance().getCurrentProjectDisplayName());
		
		// Show a building dialog while the build runs
		final FlexDialogProgressMonitor monitor = new FlexDialogProgressMonitor(message);

		// prepare the modal stuff
		final String titleString = LaunchingMessages.getString("Launching.Run"); //$NON-NLS-1$
		final Map<String,Object> alertData = new HashMap<String,Object>(); 
		alertData.put("title",titleString ); //$NON-NLS-1$
		alertData.put("message", message); //$NON-NLS-1$

		// The same monitor drives the build inside the operation; the operation's flags are read
		// after doRunnable returns.
		final CompileOperation comp = new CompileOperation(project,proj,monitor);
		boolean launched = false;
		try {
			FlexDialogManagerInterface.getInstance().doRunnable("ProgressDialog", alertData, comp); //$NON-NLS-1$
			
			// FIXME: this is a kinda weak check for errors
			try {
				// Scans all problem markers in the project tree, including ones left by earlier
				// builds, and stops at the first error; a marker with no severity counts as 0.
				IMarker markers[] = proj.findMarkers("org.eclipse.core.resources.problemmarker", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$
				boolean foundError = false;
				for (int i = 0; i < markers.length && !foundError; ++i) {
					int severity = markers[i].getAttribute(IMarker.SEVERITY, 0);
					if (severity == IMarker.SEVERITY_ERROR) {
						foundError = true;
					}
				}

				// An error marker blocks the launch even when comp.success() is true; the finally
				// block then ends the font build.
				if (foundError) {

					final Map<String,Object> alertData1 = new HashMap<String,Object>(); 
					alertData1.put("title",LaunchingMessages.getString("Launching.Run")); //$NON-NLS-1$
					alertData1.put("message", LaunchingMessages.getString("Launching.ErrorsWhileBuilding")); //$NON-NLS-1$
					alertData1.put("dismisser","OK");
					FlexDialogManagerInterface.getInstance().doModal("Alert",alertData1);

					return;
				}
			} catch (CoreException e) {
				GlobalLog.log("Exception while building and running:", e); //$NON-NLS-1$
				return;
			}
			

			if (comp.success()) {
				// launch the runtime
				ILaunchShortcut launcher = new ThermoLaunchShortcut();
				launcher.launch(selection, ILaunchManager.RUN_MODE);
				launched = true;
			}
		}
		catch(SWTException err) {
			// An out-of-memory error wrapped by SWT becomes an alert; any other SWTException
			// propagates after the finally block runs.
			if(err.throwable instanceof OutOfMemoryError){
				Map<String,Object> initialData = new HashMap<String,Object>();
				initialData.put("title",LaunchingMessages.getString("Launching.dlgTooLarge")); //$NON-NLS-1$
				initialData.put("message",LaunchingMessages.getString("Launching.GeneralError")); //$NON-NLS-1$
				initialData.put("dismisser","OK"); //$NON-NLS-1$ //$NON-NLS-2$
				FlexDialogManagerInterface.getInstance().doModal("Alert",initialData); //$NON-NLS-1$
				return;
			}
			throw err;
		}
		catch(Exception e) {
			GlobalLog.log("Exception while building and running:", e); //$NON-NLS-1$
			return;
		}
		finally {
			// launched is set only after launch returns, so a launch that throws also reaches this
			// cleanup; a font build that never began is left alone.
			if (!launched && comp._fontBuildBegun) {
				WorkspaceManager.getInstance().endFontEmbeddingBuild(proj, false);
			}
		}
	}
	
	
	/**
	 * Runnable run by the dialog manager; runCurrentProject reads success() and _fontBuildBegun
	 * afterwards.
	 */
	private static class CompileOperation implements Runnable {
		private boolean _success = false;
		private boolean _fontBuildBegun = false;
		private IActionScriptProject _asProj;
		private IProject _eclipseProj;
		private IProgressMonitor _monitor;
		
		public CompileOperation(IActionScriptProject asProj, IProject eclipseProj, IProgressMonitor monitor){
			_asProj = asProj;
			_eclipseProj = eclipseProj;
			_monitor = monitor;
		}
		
		public void run() {
			
			// The finally block writes this clone back, whatever happens.
			IMutableActionScriptProjectSettings originalSettings = _asProj.getProjectSettingsClone();
			
			//remove any -use-network settings
			String args = originalSettings.getAdditionalCompilerArgs();
			// Removes -use-network=true or =false in any letter case, e.g. '-locale en
			// -use-network=TRUE' becomes '-locale en '.
			String cleanArgs = args.replaceAll("-use-network=[Tt][Rr][Uu][Ee]", "");
			cleanArgs = cleanArgs.replaceAll("-use-network=[Ff][Aa][Ll][Ss][Ee]", "");
			
			try {
				// Writes back only when something was removed, so the second clone starts without
				// the option.
				if (!cleanArgs.equals(args)) {
					originalSettings.setAdditionalCompilerArgs(cleanArgs);
					_asProj.setProjectDescription(originalSettings, null);
				}
				
				//put in -use-network=false setting
				IMutableActionScriptProjectSettings settings = _asProj.getProjectSettingsClone();
				settings.setDefaultLinkType(1);
				
				//-use-network should be false  
				args = settings.getAdditionalCompilerArgs();
				// Checked only when assertions are enabled; in the example above the args then
				// become '-locale en  -use-network=false'.
				assert( args.contains( "use-network" ) == false );
				args += " -use-network=false"; 
				settings.setAdditionalCompilerArgs( args );

				_asProj.setProjectDescription(settings, null);
				((ActionScriptProject)_asProj).recreateHtmlTemplateFolder(null);
				// Ended by ThermoLaunchDelegate.finalLaunchCheck just before the launch, or by
				// runCurrentProject when nothing is launched.
				WorkspaceManager.getInstance().beginFontEmbeddingBuild(_asProj.getProject(), false);
				// Set right after the font build begins so that any later exception still makes
				// runCurrentProject end it.
				_fontBuildBegun = true;
				_eclipseProj.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, _monitor);
				// copy the images
				ThermoProjectUtils.copyAllImages(_asProj,_asProj.getOutputContainer());
				// Reached only if the build and image copy finish without throwing; any exception,
				// including a failed cast above, is logged and leaves this false.
				_success = true;
			} catch(Exception e) {
				GlobalLog.log("Exception while building and running:", e); //$NON-NLS-1$
			} finally {
				try {
					// Restores the first clone, which holds the stripped arguments if stripping
					// changed them, so the temporary link type and -use-network=false do not stay
					// on the project.
					_asProj.setProjectDescription(originalSettings, null);
				} catch (CoreException e) {
					GlobalLog.log("Exception while building and running:", e); //$NON-NLS-1$
				}
			}
		}

		public boolean success() {
			return _success;
		}


	}
	


}
