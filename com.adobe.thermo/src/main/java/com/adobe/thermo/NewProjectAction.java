/*
 * Workbench action that creates a new project. run first checks that the current project may be
 * closed, then opens the modal "NewProject" dialog seeded with default artboard settings and a
 * default project name. When the dialog returns data, the open project is closed without a prompt
 * and createNewProject builds the new one. It applies the settings to the root component, saves,
 * marks the project clean, and drops the undo history. createNewProject reads the shared
 * projectName and settings fields, so these must be set first; createNewProjectTest sets them
 * directly and skips the dialog.
 */
package com.adobe.thermo;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.internal.FlexProjectCore;
import com.adobe.thermo.artboard.ArtBoardSettingsApplier;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.welcome.ProjectCommands;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewProjectAction implements IWorkbenchWindowActionDelegate 
{
    /**
     * Name read from the dialog result or passed to createNewProjectTest; createNewProject uses
     * it.
     */
    private String projectName;
    
    /**
     * Artboard settings from the dialog or from createSettings; createNewProject applies them to
     * the root component.
     */
    private Map<String, Object> settings;
    
    public void run(IAction action) 
    {
        // If the current project is not ready to close, nothing happens and no dialog appears.
        if(FXPCommands.getInstance().readyToCloseProject()) {
            execProjectDialog();
        }
    }
    
    public void dispose()
    {
    }
    
    public void init(IWorkbenchWindow window)
    {
    }
    
    public void selectionChanged(IAction action, ISelection selection)
    {
    }
    
    private void execProjectDialog()
    {         
        Map<String, Object> initialData = ArtBoardSettingsApplier.createDefaultSettings();
        initialData.put("projectNameData", getDefaultName());
        
        // The dialog starts from the default artboard settings plus a "projectNameData" entry, and
        // returns the same key with the name the user chose.
        FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("NewProject", initialData);
        settings = resultHandler.getData();
        // A null result leaves the open project untouched; otherwise the old project is closed
        // before the new one is created, so no prompt interrupts the creation.
        if (settings != null) {
            projectName = (String)settings.get("projectNameData");
            FXPCommands.getInstance().closeProjectWithoutPrompt();
            createNewProject();
        }
    }
    
    private String getDefaultName()
    {
        String projName = ThermoMessages.getString("ThermoActions.DefaultName");
        return projName;
    }

    public void createNewProjectTest(String projectName, String width, String height, String bgColor)
    {       
        this.projectName = projectName;
        settings = ArtBoardSettingsApplier.createSettings(width, height, false, bgColor);
        createNewProject();
    }

    private void createNewProject()
    {
        try {            
            ProjectCommands command = ProjectCommands.getInstance();
            command.createNewProject(projectName);
            
            IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
            IMXMLItem root = model.getRoot();
            // The batch groups every settings change into a single edit; endEditBatch must pair
            // with beginEditBatch even when the root is not a component instance and nothing is
            // applied.
            model.beginEditBatch();
            if (root instanceof IComponentInstance) {
                ArtBoardSettingsApplier.applySettings(settings, (IComponentInstance)root);
            }
            model.endEditBatch();

            IFlexProject pro = (IFlexProject)ActionScriptCore.getProject(WorkspaceManager.getInstance().getCurrentFile().getProject());
            
            WorkspaceManager.getInstance().saveForBuild();
            
            // The project was just saved with its initial settings, so it is marked not dirty.
            FXPSaveManager.getInstance().setFXPProjectDirty(pro, false);
            // Clearing undo history here means the applied settings cannot be undone back to the
            // bare template.
            ThermoUndoSystem.getInstance().permanentlyDeleteAllUndoHistory();
            
            FlexProjectCore.mxmlFormatPreferencesProvider.setPrefsToDefaults();
        }
        catch (Exception e) {
            // Every failure, checked or not, is rethrown unchecked, so callers of run or
            // createNewProjectTest see it as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
