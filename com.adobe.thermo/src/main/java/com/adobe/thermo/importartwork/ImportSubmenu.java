/*
 * Builds the media import submenu and runs the chosen import. A single shared instance listens to
 * the submenu and rebuilds its items each time the menu is about to show, and again when the
 * design stack or workspace changes. Every rebuild creates fresh ImportAction objects, one per
 * asset type, all disabled on the welcome workspace. Running an action first lets any pending
 * editor edits close, then browses for files and normalizes their paths. It imports them inside
 * one undo transaction bracketed by ImportManager's PreImport and PostImport, then brings up the
 * library panel or a library folder depending on the asset type.
 */
package com.adobe.thermo.importartwork;

import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.importnativeartwork.importer.ArtImporterFileDialog;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;
import com.adobe.thermo.interfaces.LibraryFlexInterface;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class ImportSubmenu implements IMenuListener, IUpdatableUI {

    private ImportSubmenu()
    {
    }
    
    /**
     * Created eagerly when the class loads; with the private constructor it is the only instance,
     * so getInstance always hands out the same listener.
     */
    private static ImportSubmenu _instance = new ImportSubmenu();

    public static ImportSubmenu getInstance() {
        return _instance;
    }

    @Override
    public void menuAboutToShow(IMenuManager manager) {
        // Rebuilds the items on every show so their enabled state reflects the workspace at that
        // moment.
        updateUI();
    }

    @Override
    public void updateUI() {
        MenuManager menu = ThermoActionManager.getExistingSubmenu("com.adobe.thermo.import.media");
        // Registers this object on the submenu found by id, which is how menuAboutToShow gets
        // called for it.
        menu.addMenuListener(this);
        // Import items are disabled only while the welcome workspace is active.
        boolean enableImport = WorkspaceManager.getInstance().getWorkspace() != WorkspaceManager.UIWorkspaceType.WELCOME;        
        // Clearing first keeps repeated rebuilds from stacking duplicate items.
        menu.removeAll();
        // The boolean is allowMultiSelect: images, video/audio and SWF allow picking several
        // files, while AI, PSD and FXG take one file at a time.
        ImportAction imagesAction = new ImportAction(ArtImporterFileDialog.FileFilterType.IMAGES, true);
        imagesAction.setText(Messages.getString("Action.ImportLibrary.Images"));
        imagesAction.setEnabled(enableImport);
        menu.add(imagesAction);
        ImportAction iaAction = new ImportAction(ArtImporterFileDialog.FileFilterType.AI, false); 
        iaAction.setText(Messages.getString("Action.ImportLibrary.Ai"));
        iaAction.setEnabled(enableImport);
        menu.add(iaAction);
        ImportAction psdAction = new ImportAction(ArtImporterFileDialog.FileFilterType.PSD, false); 
        psdAction.setText(Messages.getString("Action.ImportLibrary.PSD"));
        psdAction.setEnabled(enableImport);
        menu.add(psdAction);
        ImportAction fxgAction = new ImportAction(ArtImporterFileDialog.FileFilterType.FXG, false); 
        fxgAction.setText(Messages.getString("Action.ImportLibrary.FXG"));
        fxgAction.setEnabled(enableImport);
        menu.add(fxgAction);
        ImportAction videoAction = new ImportAction(ArtImporterFileDialog.FileFilterType.VIDEOAUDIO, true); 
        videoAction.setText(Messages.getString("Action.ImportLibrary.VIDEOAUDIO"));
        videoAction.setEnabled(enableImport);
        menu.add(videoAction);
        ImportAction swfAction = new ImportAction(ArtImporterFileDialog.FileFilterType.SWF, true); 
        swfAction.setText(Messages.getString("Action.ImportLibrary.SWF"));
        swfAction.setEnabled(enableImport);
        menu.add(swfAction);
        
        menu.add(new Separator());
        
        // The library package action is fetched from ThermoActionManager and only relabeled here;
        // unlike the items above, its enabled state is not set from enableImport.
        IAction importLibraryAction = ThermoActionManager.getAction("com.adobe.thermo.ImportLibraryPackage");
        importLibraryAction.setText(Messages.getString("Action.ImportLibrary"));
        menu.add(importLibraryAction);
    }

    /**
     * Of the update triggers, only design stack and workspace changes return true, so updateUI is
     * not rerun for document, selection or window changes.
     */
    @Override
    public boolean wantsUpdateOnCurrentDocumentChange() {
        return false;
    }

    @Override
    public boolean wantsUpdateOnDesignStackChange() {
        return true;
    }

    @Override
    public boolean wantsUpdateOnSelectionChange() {
        return false;
    }

    @Override
    public boolean wantsUpdateOnWindowChange() {
        return false;
    }

    @Override
    public boolean wantsUpdateOnWorkspaceChange() {
        return true;
    }
    
    /**
     * Menu action that imports files of one asset type; the type filters the file dialog and picks
     * which library folder is opened afterwards, and the flag decides whether the dialog allows
     * several files.
     */
    class ImportAction extends Action
    {
    	public ImportAction(ArtImporterFileDialog.FileFilterType currentAssetType, boolean allowMultiSelect)
    	{
    		this.currentAssetType = currentAssetType;
    		this.allowMultiSelect = allowMultiSelect;
    	}
    	
    	private ArtImporterFileDialog.FileFilterType currentAssetType = null;
    	private boolean allowMultiSelect = false;
    	
    	@Override
    	public void run()
    	{
    		// Shortcut tools are cleared before anything else, whether the import runs now or
    		// after the editor closes.
    		ArtBoardPart.getCurrentInstance().clearShortcutTools();

    		if (ArtBoardPart.getCurrentInstance().editsPending())
    		{
    			// With edits pending, doRun is registered as the editor's close operation before
    			// closeEditor(false), so the import is left to that callback instead of running
    			// here.
    			ArtBoardPart.getCurrentInstance().setEditorCloseOperation(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					doRun();
    				}
    			});
    			ArtBoardPart.getCurrentInstance().closeEditor(false);
    		}
    		else
    			doRun();
    	}
    	
    	private void doRun()
    	{
    		// The import targets the current MXML model, so one must be open; the assert only
    		// checks this when assertions are enabled.
    		assert(UIModel.getInstance().getCurrentMXMLModel()!=null);

    		// A null result means nothing was chosen, and then no undo transaction is opened.
    		File[] artFiles = ImportManager.browseForFileOfType("", currentAssetType, allowMultiSelect);
    		if (artFiles != null)
    		{
    			// normalize the paths of the selected files
    			for (int i = 0; i < artFiles.length; i++)
    			{
    				File f = artFiles[i];
    				artFiles[i] = FCFilenames.normalize(f);
    			}    			
    			// Everything up to endUndoTransaction, including PreImport and PostImport, is
    			// grouped as one undo step.
    			ThermoUndoSystem.getInstance().beginUndoTransaction("Image file import");
    			ImportManager importManager = new ImportManager();
    			importManager.PreImport();
    			boolean libPanelFocus = false;
    			// Several files are only copied to the assets folder, one file is imported into
    			// the current model, and an empty array skips both but still reaches the folder
    			// opening, PostImport and the end of the transaction.
    			if (artFiles.length > 1)
    			{ // if importing multiple files, suppress the warning dialog once it has been answered
    				boolean suppressWarningDlg = false;
    				// copy each of the artwork files, one at a time, into the assets folder
    				for (int i = 0; i < artFiles.length; i++)
    				{
    					ImportResult result = importManager.copyToAssetsFolder(artFiles[i], suppressWarningDlg);
    					// status 4 is reported as an error and stops the import
    					if (result.status.matches(4))
    					{
    						ImportManager.showErrorDialog(result.status);
    						// Breaking leaves the remaining files uncopied, but the library panel
    						// is still shown and the transaction is still ended below.
    						break;
    					}
    					else if (result.status.matches(2))
    					{
    						// Once any result matches 2, every later file is copied with
    						// suppressWarningDlg true.
    						suppressWarningDlg = true;
    					}
    				}
    				// Multiple files always end with the library panel shown, even if the loop
    				// stopped early.
    				libPanelFocus = true;
    			}
    			else if (artFiles.length==1)
    			{
    				// import the single selected file into the document
    				importManager.importArtworkIntoCurrentModel(artFiles[0]);
    				// A single file shows the library panel only if its lower-cased name ends with
    				// mp3, for example Song.MP3 gives song.mp3 and true.
    				libPanelFocus = artFiles[0].getName().toLowerCase().endsWith("mp3");
    			}

    			if (libPanelFocus)
    				ThermoPanelChrome.showPanel("com.adobe.thermo.library.Library");
    			// Image, PSD and SWF imports open the images folder, video/audio opens the media
    			// folder, and AI and FXG open neither.
    			if (currentAssetType==ArtImporterFileDialog.FileFilterType.IMAGES || currentAssetType==ArtImporterFileDialog.FileFilterType.PSD || currentAssetType==ArtImporterFileDialog.FileFilterType.SWF)
    			{
		           	LibraryFlexInterface.getInstance().openNamedFolder(ThermoMessages.getString("Library.ImagesFolderFriendlyDisplayName"));
    			}
    			else if (currentAssetType==ArtImporterFileDialog.FileFilterType.VIDEOAUDIO)
    			{
	           		LibraryFlexInterface.getInstance().openNamedFolder(ThermoMessages.getString("Library.MediaFolderFriendlyDisplayName"));
    			}
    			// PostImport and the end of the undo transaction come last, after the library
    			// panel and folder updates.
    			importManager.PostImport();
    			ThermoUndoSystem.getInstance().endUndoTransaction();
    		}   		
    	}
    }
}
