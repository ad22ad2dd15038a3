/*
 * Remote-callable commands behind the welcome screen: creating a blank project, opening project
 * files, reading and writing first-launch and recent-project preferences, and building a new
 * project from imported artwork. Both creation paths go through doCreateNewProject. It closes the
 * workspace view and every workspace project not registered as a component library, then creates a
 * project under a fixed base name and resets the current save file so the result counts as
 * unsaved. createNewProject then opens the new main application. The artwork path instead creates
 * a project without a main application inside a progress dialog, and deletes it again if the
 * import status is not OK. A single shared instance holds the one piece of mutable state, a flag
 * that blocks nested file opens.
 */
package com.adobe.thermo.welcome;

import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.internal.FlexProjectCore;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.NewProjectAction;
import com.adobe.thermo.batching.LongRunningOperationMonitor;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.clipboard.ThermoClipboardContext;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.fxp.OpenFXP;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.help.PrereleaseInfo;
import com.adobe.thermo.importnativeartwork.ImportArtworkPlugin;
import com.adobe.thermo.importnativeartwork.importer.ArtImporterFileDialog;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.ui.IImportProgressListener;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;
import com.adobe.thermo.importnativeartwork.ui.ImportProgressDialog;
import com.adobe.thermo.preferences.ProjectHistoryPrefs;
import com.adobe.thermo.preferences.ThermoPrefs;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ProjectCommands implements IRemoteObjectImplementation
{
    public static final String WIREFRAME_SWC = "wireframe.swc";
    /**
     * Base name passed to doCreateNewProject on both creation paths; the name the user sees is
     * stored separately as the display name, so the workspace project name stays fixed.
     */
    private static final String ECLIPSE_PROJECT_NAME = "Project";

    /**
     * Singleton accessor
     */
    public static ProjectCommands getInstance()
    {
        return _instance;
    }
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ProjectCommands _instance = new ProjectCommands();

    //--------------------
    // Private constructor
    //--------------------
    private ProjectCommands()
    {
    }

    @Command
    @RemoteFunction("projectName")
    public void createNewProject(String projectName)
    {
        // Marks the whole creation as one long-running operation; the finally block ends it even
        // when creation throws, keeping begin and end calls paired.
        LongRunningOperationMonitor.getInstance().beginOperation();
        try
        {
            FlexProjectCore.mxmlFormatPreferencesProvider.setPrefsToDefaults();//always use default formatting prefs
            IFlexProject project = doCreateNewProject(true,ECLIPSE_PROJECT_NAME);
            // The typed name becomes only the display name; the workspace project itself is
            // created under ECLIPSE_PROJECT_NAME.
            FXPSaveManager.getInstance().setCurrentProjectDisplayName(projectName);
			// Runs after the old projects are closed and before the new one is opened.
			ThermoClipboardContext.clear();
            // open rethrows any failure as a RuntimeException that is not caught here, so it
            // reaches the remote caller after the finally block ends the operation.
            open(project);
        }
        catch (FCProjectCreator.CreateProjectException e)
        {        
    		// A creation failure is only logged: the caller gets no exception and no project is
    		// opened.
    		GlobalLog.logFatal("Failed to create a new project", e);
        }
        finally
        {
            LongRunningOperationMonitor.getInstance().endOperation();
        }
    }
    
    @RemoteFunction
    public void createNewProjectDialog()
    {
		IWorkbenchWindowActionDelegate projectAction = new NewProjectAction();
		projectAction.run(null);    	
    }
    

    @Command
    @RemoteFunction
    public void openProject()
    {
        OpenFXP.openFXPWithUI();
    }

    /**
     * Used by project history
     * @return the recent project files
     */
    @RemoteFunction
    @Synchronous
    public List<Object> getRecentProjects()
    {
        String[] files = ProjectHistoryPrefs.getInstance().getRecentAsString();
        // Copies the stored paths into a List<Object> for the remote caller; an empty history
        // gives an empty list.
        List<Object> result = new ArrayList<Object>();
        for(String file : files)
        {
            result.add(file);
        }
        return result;
    }

    @RemoteFunction
    @Synchronous
    public boolean getApplicationFirstLaunch()
    {
        // Reads the same preference key that setApplicationFirstLaunch writes.
        return ThermoPrefs.getPreferences().getBoolean("thermo.pref.application.firstLaunch");    	
    }
    
    @Command
    @RemoteFunction("newVal")
    @Synchronous
    public void setApplicationFirstLaunch(boolean newVal)
    {
    	ThermoPrefs.getPreferences().setValue("thermo.pref.application.firstLaunch", newVal);
	}    

    @RemoteFunction
    @Synchronous
    public boolean isValidProjectName(String name)
    {
        return FCFilenames.isValidProjectName(name);
    }

    /**
     * Guards openProjectFile against re-entry: it is set while the open runs, so a second request
     * made during that open is ignored.
     */
    private boolean _pendingFileOpen = false;
    @Command
    @RemoteFunction("filename")
    public void openProjectFile(String filename) {
        File fxpFile = new File(filename);
        // if no open is pending and there is no file open, load this specific file
        if ( !_pendingFileOpen && WorkspaceManager.getInstance().getCurrentFile() == null )
        {
            _pendingFileOpen = true;
            try 
            {
                OpenFXP.openFXPFileWithUI(fxpFile);
            }
            finally
            {
                // Reset in finally so an exception from the open cannot leave the flag set and
                // block every later request.
                _pendingFileOpen = false;
            }
        }
    }

    /**
     * The workspace root reports closed projects as well as open ones.
     */
    private IProject[] getAllProjectsInWorkspace(){
        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
    }
    
    /**
     * Logs the failure and wraps it in an unchecked RuntimeException, so callers need not declare
     * checked exceptions.
     */
    private void open(IFlexProject project){
        try {
            WorkspaceManager.getInstance().open(project.getMainApplication());
        } catch (Exception e) {
            GlobalLog.log(e.getMessage(),e);
            throw new RuntimeException(e);  
        }
    }
    /**
     * close all existing projects (except component libraries) and create a fresh eclipse project to work in.
     * @return the new project
     * @throws FCProjectCreator.CreateProjectException
     */
    private IFlexProject doCreateNewProject(boolean createMainApp, String inputName) throws FCProjectCreator.CreateProjectException{
        //first we have to close everything
        WorkspaceManager.getInstance().close();
        // Projects registered as component libraries are skipped and stay open; the first project
        // that fails to close aborts creation with the cause attached, leaving any later projects
        // open.
        for(IProject flexProject : getAllProjectsInWorkspace()){
            //except component libs
            if (!ComponentLibraryManager.getInstance().containsLibrary(flexProject))
            {
                try {
                    flexProject.close(null);
                } catch (CoreException e) {
                    throw new FCProjectCreator.CreateProjectException("Failed to close existing projects",e);
                }
            }
        }

		// make sure the name can be used as a project name
		String projectName = FXPCommands.createCompliantProjectName(inputName, null);//default settings

		// createMainApp chooses whether the project gets a main application; the artwork import
		// passes false and lets the importer fill the project.
		IFlexProject flexProj = FCProjectCreator.createProject(projectName, createMainApp);
		
		if (createMainApp) 
		{
			try {
					IProject  project = flexProj.getProject();				
					
					// Asking a font manager for the project's private data model makes the private
					// data file exist; any failure aborts creation, although the project just
					// created is not removed.
					ThermoFontManager fm =  new ThermoFontManager(project);				
					fm.getPrivateDataManager().getPrivateDataModel(project);
					
				}catch (Exception e) {				
				throw new FCProjectCreator.CreateProjectException(
						"Failed to create PrivateData.mxml for new project. Aborting", e);
			}
		}

        //If we're successful, then set the fxp file string to null
        FXPSaveManager.getInstance().setCurrentFXPFile(null);
        // Reached only when every earlier step succeeded, so a failed creation leaves the current
        // save file and this flag unchanged.
        FXPCommands.getInstance().setIsCurrentProjectPureCatalyst( true );
        return flexProj;
    }
    
    // Lets the user browse for artwork of the given type and creates a new project from it
    public void createProjectFromArtwork(ArtImporterFileDialog.FileFilterType fileType)
    {
        // Only the three single-format filters and the combined welcome filter are expected; the
        // check runs only with assertions enabled.
        assert fileType == ArtImporterFileDialog.FileFilterType.AI ||
               fileType == ArtImporterFileDialog.FileFilterType.PSD ||
               fileType == ArtImporterFileDialog.FileFilterType.FXG ||
               fileType == ArtImporterFileDialog.FileFilterType.ALL_FROM_WELCOME;
        // Only continue if the current project may be closed
        if(FXPCommands.getInstance().readyToCloseProject())
        {
            // Single-selection browse starting from an empty path; a null result ends the command,
            // otherwise only the first returned file is imported.
            File[] artFile = ImportManager.browseForFileOfType("", fileType, false);
            if (artFile != null)
                doImportArtwork(artFile[0]);    
        }
    }
    
    @Command
    @RemoteFunction("fileTypeId")
    public void createProjectFromArtworkRemote(String fileTypeId)
    {
        // The id is upper-cased to match the enum constant names, so "psd" selects PSD; an unknown
        // id throws IllegalArgumentException and a null id a NullPointerException.
        ArtImporterFileDialog.FileFilterType fileType = ArtImporterFileDialog.FileFilterType.valueOf(fileTypeId.toUpperCase());
        createProjectFromArtwork(fileType);
    }
    
    public void doImportArtwork(File artFile)
    {
    	// A null flag keeps whatever the options dialog chose for invisible layers.
    	doImportArtwork(artFile,null);
    }
    
    public void doImportArtwork(File artFile, Boolean includeInvisibleItems)
    {
    	// The start time is taken before the null check, but timing is logged only for supported
    	// file types.
    	long start = System.currentTimeMillis();
    	
        if (artFile == null)
            return;
        final ImportManager importManager = new ImportManager();
        // Run the import file
        try
        {
            // PreImport is paired with PostImport in the finally block, so the cleanup runs
            // however the import ends.
            importManager.PreImport();
            if (ImportManager.isSupportedFileType(artFile))
            {
                Map<String, Object> options = new HashMap<String, Object>();
                // The user fills the options map through the dialog; if the user declines, nothing
                // is imported, but the timing is still logged.
                boolean userAccepted = importManager.getImportOptionsFromUser(artFile, true, false, options);
                
                if(userAccepted)
                {
                    // if options didn't set nonVisLayers flag, assume it is true
                    if(!options.containsKey("nonVisLayers"))
                        options.put("nonVisLayers",1);
                    
                    // An explicit caller flag overrides both the dialog and the default: true
                    // stores 1, false stores 0.
                    if (includeInvisibleItems != null)
                    	options.put("nonVisLayers",includeInvisibleItems ? 1 : 0);
                    
                    assert options.containsKey("nonVisLayers");
                    // Close the existing project without prompting
                    FXPCommands.getInstance().closeProjectWithoutPrompt();

                    // The dialog opens before runImportNewProject so progress shows while the
                    // Runnable creates the project and imports; the final copies let the anonymous
                    // class use the file and options.
                    final ImportProgressDialog dialog = ImportProgressDialog.CreateProgressDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                    dialog.open();
                    final File artFile_f = artFile;
                    final Map<String,Object> options_f = options;
                    String ext = ImportManager.getFileType(artFile);
                    dialog.runImportNewProject(ext, new Runnable(){
                        public void run() {
                            try {
                                IImportProgressListener importMonitor = dialog.createProgressListener();
                                // Phases 0 to 8 frame the import: phase 0 ends once the new
                                // project exists, and phase 8 after the importer returns.
                                importMonitor.phaseStart(0);
                                importArtworkWithProgress(artFile_f,options_f,importMonitor,importManager);
                                importMonitor.phaseEnd(8);
                            } catch (InvocationTargetException e) {
                                GlobalLog.log("Error importing artwork", e);
                            } catch (InterruptedException e) {
                                GlobalLog.log("Error importing artwork", e);
                            }
                        }});
       
                    // clear out all of the existing undo history now that we have a new project
                    ThermoUndoSystem.getInstance().permanentlyDeleteAllUndoHistory();
                }
                long end = System.currentTimeMillis();
            	Logger.logExecutionTime("importArtwork", start, end, artFile.getName());
            }
            else
            {
                // Unsupported file type
                IStatus status = new Status(IStatus.ERROR,ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),0,ImportArtworkMessages.getString("ImportArtwork.unsupportedFileTypeError"),null); //$NON-NLS-1$
                ImportManager.showErrorDialog(status);
            }
        }
        catch(Throwable t)
        {
	        // Any Throwable, errors included, ends here: it is logged and shown in a dialog, with
	        // a generic message when the throwable carries none.
	        GlobalLog.log("Unknown error during Import",t);
	        
	        // Show an alert
	        String message = t.getMessage();
	        if (message == null || message.length() == 0)
	            message = ImportArtworkMessages.getString("ImportArtwork.generalImportError"); //$NON-NLS-1$
	        IStatus status = new Status(IStatus.ERROR,ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),0,message,null);
	        ImportManager.showErrorDialog(status);
        }
        finally
        {
            importManager.PostImport();
        }
    }

    private void importArtworkWithProgress(File artFile,
            Map<String, Object> options, IImportProgressListener monitor,ImportManager importManager) throws InvocationTargetException, InterruptedException {
        
        IFlexProject project;
		// The display name comes from the art file, while the workspace project keeps the fixed
		// base name.
		String name = FXPCommands.createCompliantProjectName(artFile);
		FXPSaveManager.getInstance().setCurrentProjectDisplayName(name);
        try 
		{
			// false means no main application, so the importer supplies the content; on failure
			// phase 0 is never ended and the method just returns.
			project = doCreateNewProject(false,ECLIPSE_PROJECT_NAME);
		} 
		catch (FCProjectCreator.CreateProjectException e) 
		{
			GlobalLog.logFatal("Failed to create project during import", e);
			return;
		}

        monitor.phaseEnd(0);

		IStatus status = importManager.importArtworkWithProgress(artFile, project, options,monitor);
		IProject eclipseProject = project.getProject();

		// Success marks the project dirty so it must be saved; failure deletes the project and its
		// content with force, and a failed delete is only logged.
		if (status.isOK())
		{
		    FXPSaveManager.getInstance().setFXPProjectDirty(ActionScriptCore.getProject(eclipseProject), true);
		}		
		else
		{
		    // This import failed, get rid of the new project
		    try
		    {
		        eclipseProject.delete(true,true,null);
		    }
		    catch(CoreException e)
		    {
		        GlobalLog.logFatal("Failed to clean up project created by import after import failed", e);
		    }
		}
	}

	@RemoteFunction
    public void goToPrereleaseInfo()
    {
        new PrereleaseInfo().run(null);    
    }
}
