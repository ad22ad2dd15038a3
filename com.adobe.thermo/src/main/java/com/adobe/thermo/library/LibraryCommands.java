/*
 * Carries out the library panel's commands. It creates asset, component and skin instances in the
 * current design model, and it renames, duplicates and deletes assets and components. It also
 * builds the library context menu, runs the asset selector dialog and imports files. A single
 * instance is built in the static initializer, which also registers it as an external component
 * creator. Deletes first collect references, map each one to the design item whose tag starts at
 * that offset, ask StructuralEditApprover for approval, and then change models and files inside
 * one undo transaction. Code-model lookups run inside synchronized blocks on CMFactory's lock
 * object.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.IMXMLDataProvider;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.INamespace;
import com.adobe.flexbuilder.codemodel.definitions.IType;
import com.adobe.flexbuilder.codemodel.indices.ISearchIndex;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentDescriptor;
import com.adobe.flexbuilder.codemodel.mxml.MXMLData;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagAttributeData;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagData;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.search.SearchScope;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.ExternalComponentCreator;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelSnapshot;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.as.core.document.ASModelProvider;
import com.adobe.flexide.as.core.document.IASModel;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.exportimport.library.AssetDescriptor;
import com.adobe.flexide.exportimport.library.AssetReferenceSearch;
import com.adobe.flexide.exportimport.library.AssetRenameRefactoring;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.fcproject.FCFlexFilenames;
import com.adobe.flexide.mxml.core.ui.MXMLNameValidator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.desdev.ThermoDesDevMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.OptimizedGraphicCommands;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.importnativeartwork.importer.ArtImporterFileDialog;
import com.adobe.thermo.importnativeartwork.importer.ImportDefs;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.interfaces.LibraryFlexInterface;
import com.adobe.thermo.modelmanipulation.CircularReferenceFixer;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.ProjectModelSharingAdapter;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.undo.UFileAndDocUtils;
import com.adobe.thermo.utils.CodeModelUtils;
import com.adobe.thermo.utils.NameUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;

/**
 * All of the commands made or used by the Library
 *
 */
public class LibraryCommands implements IRemoteObjectImplementation, ExternalComponentCreator.IExternalComponentCreator
{
    /**
     * Separator that processSourcePath splits on to get a path relative to the source folder. For
     * example, "/ws/proj/src/assets/a.png" splits into "/ws/proj" and "assets/a.png", and the
     * second part is kept. If the separator appears twice, the split gives three parts and the
     * relative path stays empty.
     */
    private static final String SRC = "/src/"; //$NON-NLS-1$

    /**
     * Command strings for the library context menu. Each menu item carries a constant's name(),
     * and the listener in libraryContextMenu turns it back into a constant with valueOf. valueOf
     * throws IllegalArgumentException for a string that matches no constant.
     */
    private enum LibraryMenuCommands
    {
        createNewAssetInstance,
        createNewComponentInstance,
        createNewSkinInstance,
        compressAsset,
        externalizeAsset,
        embedAsset,
        renameAsset,
        duplicateAsset,
        exportComponentCollection,
        importComponentCollection,
        importMultipleImages,
        duplicateComponent,
    }

    /**
     * Re-entry guard for selectAssetWithFilter. It is true while the asset selector is open, so a
     * second request returns null instead of opening another dialog.
     */
    private boolean popUpShowing = false;

    /**
     * Qualified names of ancestor classes that make a class uninsertable in canInsert. The static
     * initializer fills it.
     */
    private static final Set<String> UNINSERTABLE_COMPONENTS = new HashSet<String>();

    /**
     * Single shared instance, assigned in the static initializer at the end of the class, so
     * getInstance returns it once the class is initialized.
     */
    private static LibraryCommands    _instance;
    public static LibraryCommands getInstance()
    {
        return _instance;
    }

    /**
     * Registers this instance as an external component creator.
     */
    private LibraryCommands()
    {
        // Registers under this class's fully qualified name while the static initializer runs.
        ExternalComponentCreator.addExternalCreator(getClass().getName(), this);
    }

    /**
     * Inserts an instance for a dropped or chosen asset file. Unsupported file types are ignored
     * without any message. mp3 files get an alert instead of an instance. For any other supported
     * type, the component type comes from the extension, the instance is placed at the origin or
     * at the given coordinates, its source property is set, and the new instance is selected.
     */
    @RemoteFunction
    public void createAssetInstance(String path, final boolean createAtOrigin, final double inX, final double inY, boolean insertAtTopmostPosition) throws ModelEditException {
        // The path is an absolute filesystem location. It is turned into a File only for the type
        // checks.
        IPath assetPath = new Path(path);
        File assetFile = assetPath.toFile();
        if (ImportManager.isSupportedAssetFileType(assetFile)) {

            // isAudioFile matches only mp3. When modal dialogs are disabled for tests, audio files
            // skip this alert and are inserted like any other asset.
            if (isAudioFile(assetFile) && !dontPutUpModalDialogs) {
                new FlexAlert(ThermoMessages.getString("Library.CantDropFileTitle"), //$NON-NLS-1$
                            ThermoMessages.getString("Library.CantDropAudioFiles"), //$NON-NLS-1$
                            FlexAlert.DismisserSet.OK).showModal();
            }
            else {
                IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
                // The batch wraps creation, placement and the initial properties. The finally
                // block closes it even if newInstance or a property setter throws.
                model.beginEditBatch();
         
                IInstance instance = null;
    
                try {                                                                           
                    // Drops coming through createComponentWithArguments pass true and use the
                    // topmost visible position. Context-menu commands pass false and use the
                    // model's normal insertion position.
                    IDesignModel.IModelPosition insertionPosition = insertAtTopmostPosition ? 
                                        model.getInsertionPositionProvider().getTopmostVisibleInsertionPosition() :
                                        model.getInsertionPositionProvider().getInsertionPosition();

                    IDesignItem insertionParent = insertionPosition.parent(); 
                    // If the insertion parent cannot hold instances, nothing is created, instance
                    // stays null, and no selection change follows.
                    if (insertionParent instanceof IInstanceHolder) {
                        // Maps the extension to a component class. For example, "clip.flv" gives
                        // spark.components.VideoPlayer and "logo.png" gives
                        // spark.primitives.BitmapImage.
                        String tagToInsert = getComponentTypeFromPath(assetPath);                       
                        instance = ((IInstanceHolder)insertionParent).newInstance(tagToInsert, insertionPosition);
    
                        if (instance instanceof IComponentInstance) {
                            IComponentInstance compInstance = (IComponentInstance)instance;
                            // Context-menu commands pass true with -1,-1, so those coordinates are
                            // never used.
                            if (createAtOrigin) {
                                GeometryManager.placeAtOrigin(compInstance);
                            }
                            else {
                                GeometryManager.setXY(compInstance, inX, inY);
                            }
                    
                            // Only components that expose a source property get the path. It is
                            // converted with isLocal false, so the part after "/src/" is used.
                            if (compInstance.hasProperty("source")) {
                                
                                String processedPath = processSourcePath(tagToInsert, path, false);
                                ComponentsCommands.setInitialComponentProperties(tagToInsert, null, processedPath, false, compInstance);                       
                            }
                        }
                    }
                } finally {
                    model.endEditBatch();
                    // Bounds are fixed only after the edit batch has ended, and also when creation
                    // threw after the instance existed.
                    if (instance instanceof IComponentInstance) {
                        GeometryManager.fixupComponentBounds((IComponentInstance)instance);
                    }
                }
    
                // select the newly created instance
                if (instance != null) {
                    // Runs only when an instance was created. That cannot happen for a non-holder
                    // parent.
                    WorkspaceManager.getInstance().setSelection(model, instance);
                }
            }
        }
    }
            
    
    /*
     * Return type is nullable.
     */
    public MXMLModelManipulations.CreateInstanceResult createItemForReplace(
                    IStatefulMXMLModel model,
                    String className,
                    String skinClass,  // can be null
                    String source,     // can be null            
                    List<? extends IInstance> relativeTo,
                    boolean checkChildrenForExistence,
                    GeometryHelperCache ghc)
    {
        // Stays null only when createInstanceForReplace throws. If the property step throws
        // instead, the result is already assigned and is still returned with its new instance,
        // after the error is logged.
        MXMLModelManipulations.CreateInstanceResult result = null;
        
        try {
            // The asserted geometryBatch is not touched again here. The caller receives it inside
            // the result.
            result = MXMLModelManipulations.getInstance().createInstanceForReplace(model, className, relativeTo, checkChildrenForExistence, true, ghc);
            assert result.geometryBatch != null;
            boolean shouldAddListData = false;                            
            // Only spark List asks DataCollectionsManager whether to add default data. The skin
            // class and model context guide that choice. For all other classes the flag stays
            // false.
            if (className.equals("spark.components.List")) { //$NON-NLS-1$
                shouldAddListData = DataCollectionsManager.getInstance().shouldAddDefaultDataToNewList(skinClass, model.getContext());
            }
            
            // A separate edit batch wraps the initial properties. Its finally block closes it
            // before any ModelEditException reaches the outer catch.
            model.beginEditBatch();
            try {
                ComponentsCommands.setInitialComponentProperties(className, skinClass, source, shouldAddListData, result.newInstance);
            }
            finally {
                model.endEditBatch();
            }
        }
        catch (ModelEditException e) {
            GlobalLog.log("Error creating new library item ", e); //$NON-NLS-1$ 
        }

        return result;
    }

    /**
     * Turns the asset selector's result into a source property value. It returns null when the
     * handler has no data or no "path" entry. The same key is SELECT_ASSET_PATH_KEY.
     */
    public String getSourceProperty(FlexDialogResultHandler handler) 
    {
        Map<String, Object> data = handler.getData();
        if(data == null) {
            return null;
        }

        String value = (String)data.get("path"); //$NON-NLS-1$
        if(value == null) {
            return null;
        }

        String type = getComponentTypeFromPath(new Path(value));
        // isLocal is true, so the selected path is used as given and is not cut at "/src/".
        String result = processSourcePath(type, value, true);

        return result;
    }

    /**
     * Builds the value for a source property from an asset path. With isLocal false, the absolute
     * path is reduced to the part after a single "/src/". Then non-externalized images get an
     * embedded path and everything else gets a linked path. The component name argument is not
     * read. Null input returns null.
     */
    public String processSourcePath(String componentQName, String path, boolean isLocal) {
                
        if(path == null) {
            return null;
        }

        IPath relativePath = new Path(path);

        String relativePathString = relativePath.toString();

        // Stays empty when isLocal is false and the path has no "/src/" or has it more than once.
        String assetSourcePath = new String();

        if (isLocal) {
            // we've already captured the component project's relative path.
            assetSourcePath = path;
        }
        else {
            // we have to capture the current project's relative path.
            if (relativePathString.contains(SRC)) {
                String[] potentialFilenames = relativePathString.split(SRC);
                if (potentialFilenames.length == 2) {
                    assetSourcePath = potentialFilenames[1];
                }
            }
        }
        
        // do a final check for externalized assets
        if (isImageFile(new Path(path)) && !ExternalizedAssetManager.getInstance().isExternalized(new Path(path))) {
            // Only image extensions from ImportDefs.imageFileTypes that are not externalized take
            // this branch. swf, video, mp3 and externalized images all get a linked path.
            return ExternalizedAssetManager.getInstance().generateEmbeddedAssetPath(assetSourcePath);
        }
        else {
            return ExternalizedAssetManager.getInstance().generateLinkedAssetPath(assetSourcePath);                    
        }
    }   
    

    /**
     * Chooses the component class for an asset by its extension, ignoring case. The path must have
     * an extension, because getFileExtension returns null otherwise and the first comparison would
     * then fail. Any extension not listed, including png or gif, falls through to BitmapImage.
     */
    public String getComponentTypeFromPath(IPath asset)
    {
        String fileExtension = asset.getFileExtension();

        if ( fileExtension.equalsIgnoreCase( "swf" ) ) { //$NON-NLS-1$
            return "mx.controls.MovieClipSWFLoader"; //$NON-NLS-1$
        }
        else if ( ( fileExtension.equalsIgnoreCase( "flv" ) ) || ( fileExtension.equalsIgnoreCase( "f4v" ) ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            return "spark.components.VideoPlayer"; //$NON-NLS-1$
        }
        else if ( fileExtension.equalsIgnoreCase( "mp3" ) ) { //$NON-NLS-1$
            return "mx.core.SoundAsset"; //$NON-NLS-1$
        }
        else {
            // treat like an image.
            return "spark.primitives.BitmapImage"; //$NON-NLS-1$
        }
    }

    /**
     * Delegates with a null skin class. ComponentsCommands does all placement and selection.
     */
    @RemoteFunction
    public void createComponentInstance(String qualifiedName, boolean createAtCenter, double inX, double inY, boolean insertAtTopmostPosition) throws ModelEditException
    {
        ComponentsCommands.getInstance().createInstance(qualifiedName, null, createAtCenter, inX, inY, insertAtTopmostPosition);     
    }

    /**
     * Creates an instance of a skin's host component with the skin applied. The lock is held only
     * while the code model is queried, and is released before the model is edited.
     */
    @RemoteFunction
    public void createSkinInstance(String skinQualifiedName, boolean createAtCenter, double inX, double inY, boolean insertAtTopmostPosition) throws ModelEditException
    {
        String componentQualifedName;
        synchronized (CMFactory.getLockObject()) {
            IClass skinClass = CodeModelQueries.getInstance().getCodeModelClassByName(skinQualifiedName);
            // The caller must pass a subclass of spark Skin. The host component class is read from
            // that skin.
            assert skinClass.isInstanceOf("spark.components.supportClasses.Skin"); //$NON-NLS-1$
            componentQualifedName = CodeModelUtils.getHostComponentClass(skinClass);
        }        
        ComponentsCommands.getInstance().createInstance(componentQualifedName, skinQualifiedName, createAtCenter, inX, inY, insertAtTopmostPosition);     
    }
    
    /**
     * Renames an asset file and updates references to it. newName must include the extension,
     * because it replaces the last segment as is. An unchanged name returns at once. An asset used
     * by an FXG file is refused with an alert and a library refresh.
     */
    @RemoteFunction
    public void renameAsset(String oldPath, String newName) throws Exception {
        IPath srcAbsPath = new Path(oldPath);
        
        if(srcAbsPath.lastSegment().equals(newName))
        {
            return;
        }
        
        IFile fxgFile = OptimizedGraphicCommands.getInstance().getFXGFileReferencingAsset(srcAbsPath);
        if (fxgFile != null) {
            FlexAlert alert = new FlexAlert(ThermoMessages.getString("Library.CantRenameAssetUsedInFXG"), //$NON-NLS-1$
                    ThermoMessages.format("Library.CantRenameAssetUsedInFXGText", new Object[] { fxgFile.getFullPath().removeFileExtension().lastSegment() } ), //$NON-NLS-1$
                    FlexAlert.DismisserSet.OK);
            alert.showModal();            
            LibraryFlexInterface.getInstance().refresh();
            return;
        }

        // Wraps the refactoring, the externalized-setting rename and the reselection in one edit
        // batch. editBatchEnd runs in finally even if the refactoring throws.
        EditBatchingManager.getInstance().editBatchBegin();
        try {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // Converts the absolute location to a workspace file. getFileForLocation returns null
            // for a location outside the workspace.
            IFile srcFile = ws.getRoot().getFileForLocation(srcAbsPath);
            IPath srcPath = srcFile.getFullPath();                                         
            
            AssetDescriptor src = new AssetDescriptor(srcPath, true);
            // Example: /proj/src/assets/a.png renamed to "b.png" gives /proj/src/assets/b.png in
            // the same folder.
            IPath destPath = srcPath.removeLastSegments(1).append(newName);
            AssetDescriptor dest = new AssetDescriptor(destPath, true);

            performAssetRenameRefactoringOp(src, dest, true);
            
            // The externalized setting is keyed by the old workspace path, so it is checked and
            // moved under the old name after the files have moved.
            if (ExternalizedAssetManager.getInstance().isExternalized(srcPath)) {
                ExternalizedAssetManager.getInstance().renameExternalizedFile(srcPath.toString(), destPath.toString());
            }
            LibraryFlexInterface.getInstance().selectNextAddedItem();
        }
        finally {
            EditBatchingManager.getInstance().editBatchEnd();
        }
    }

    /**
     * Runs AssetRenameRefactoring through Eclipse LTK with all condition checks. If checking
     * reports a fatal status, PerformRefactoringOperation skips the change instead of throwing.
     * syncAllModelsToSource is called in both cases.
     */
    private void performAssetRenameRefactoringOp(AssetDescriptor src, AssetDescriptor dest, boolean moveAsset)
            throws CoreException
    {
        AssetRenameRefactoring r = new AssetRenameRefactoring();
        
        r.setSource(src);
        r.setDestination(dest);
        r.setMoveAssetState(moveAsset);
        
        PerformRefactoringOperation op = new PerformRefactoringOperation(r, CheckConditionsOperation.ALL_CONDITIONS);
        op.run(new NullProgressMonitor());
        WorkspaceManager.getInstance().syncAllModelsToSource();
    }


    /**
     * Resolves the component's file under the code-model lock, then renames outside it, so the
     * lock is not held during the rename.
     */
    @RemoteFunction
    public void renameComponent(String compDescriptor, String newName) throws InvocationTargetException, InterruptedException  {
        IFile compFile = null;
        synchronized(CMFactory.getLockObject()) {        
            compFile = getFileForComponent(compDescriptor); 
        }
        renameComponent(compFile, newName);       
    }
    

    /**
     * Reports whether a sibling MXML file named compName could be created next to the component.
     * The extension is always mxml, whatever the original file has. Example:
     * /proj/src/comps/Button1.mxml with "Foo" checks /proj/src/comps/Foo.mxml. The answer comes
     * from the undo file manager.
     */
    @RemoteFunction
    @Synchronous
    public boolean isAvailableComponentName(String compID, String compName)
    {
        IPath compPath = null;
        synchronized(CMFactory.getLockObject()) {
            IFile compFile = getFileForComponent(compID);
            compPath = compFile.getFullPath();
        }
        IActionScriptProject curProj = ActionScriptCore.getProject(UIModel.getInstance().getCurrentProject());
        // The check assumes the current project has exactly one source container.
        assert curProj.getSourceContainers().length == 1;
        
        compPath = compPath.removeLastSegments(1);
        // Path.append ignores the leading separator, so this adds one segment named compName.
        compPath = compPath.append("/" + compName); //$NON-NLS-1$
        compPath = compPath.addFileExtension("mxml"); //$NON-NLS-1$
        
        IFile compFile = ResourcesPlugin.getWorkspace().getRoot().getFile(compPath);
        
        return ThermoUndoFileAndDocManager.getInstance().isFileLocationAvailable(compFile);
    }    

    /**
     * Copies an asset to a unique name such as aCopy1.png in the same folder, copies its
     * externalized setting, and registers the new file with undo. getUniqueName returns only a
     * file name. IFile.copy treats a relative destination as relative to the source's parent
     * folder.
     */
    public void duplicateAsset(String oldPath) throws Exception {
        IPath srcAbsPath = new Path(oldPath);

        IFile srcFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(srcAbsPath);
        IPath newPath = getUniqueName(srcAbsPath, "Copy", false); //$NON-NLS-1$
        srcFile.copy(newPath, true, new NullProgressMonitor());
        
        IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();
        // Drops leading segments until the project's full path is a segment prefix, leaving a path
        // that starts at the project name. Example: /Users/me/ws/MyProj/src/a.png becomes
        // MyProj/src/a.png. The loop stops when no segments remain.
        srcAbsPath = srcAbsPath.makeUNC(true);
        while (!(curProj.getFullPath().isPrefixOf(srcAbsPath)) && srcAbsPath.segmentCount() > 0) {
            srcAbsPath = srcAbsPath.removeFirstSegments(1);
        }

        // Example: MyProj/src/assets/a.png with a one-segment project path becomes src/assets, and
        // appending aCopy1.png gives src/assets/aCopy1.png relative to the project.
        IPath relativePath = srcAbsPath.removeFirstSegments(curProj.getFullPath().segmentCount()).removeLastSegments(1).append(newPath);
        IFile newFile = curProj.getFile(relativePath);

        // The source is externalized inside this branch, so the value stored for the copy is
        // always true.
        if (ExternalizedAssetManager.getInstance().isExternalized(new Path(oldPath))) {
            ExternalizedAssetManager.getInstance().setPersistentExternalizedSetting(newFile.getFullPath().toString(), 
                                                                                    ExternalizedAssetManager.getInstance().isExternalized(new Path(oldPath)));
        }
        
        // Registered only after the copy succeeded. If copy throws CoreException, the method exits
        // before this point.
        ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(newFile, 0);        
    }

    /**
     * The boolean result is dropped, so a refused or cancelled delete looks the same to the remote
     * caller as a completed one.
     */
    @RemoteFunction
    public void deleteComponent(String compDescriptor)
    {
        IFile compFile = getFileForComponent(compDescriptor);
        deleteComponent(compFile);
    }

    /**
     * Checks whether the given items may be deleted.
     * 
     * @param deletionItems
     * @return a repair token, or null if the delete is not allowed
     */
    private ImportRepairToken deletePreventedByDevCode(HashMap<IBaseMXMLModel,ArrayList<IDesignItem>> deletionItems) {
        // Flattens the items of every model into one list for the approver. Items that are not
        // IMXMLItem are logged as fatal and left out of the check. Callers call repair() on the
        // returned token in a finally block after deleting.
        List<IMXMLItem> items = new ArrayList<IMXMLItem>();
        for (ArrayList<IDesignItem> list : deletionItems.values()) {
            for (IDesignItem item : list) {
                if (item instanceof IMXMLItem) {
                    items.add((IMXMLItem) item);
                } else {
                    GlobalLog.logFatal("lib delete, item types " + item); //$NON-NLS-1$
                }
            }
        }
        return StructuralEditApprover.isDeleteAllowed(items);
    }

    /**
     * Deletes a component file and every tag that references it. It finds the component's type
     * name, refuses if the type is on the design stack, and searches all references
     * workspace-wide. Each tag reference becomes a design item. Other references must pass the
     * approver, and the approval token must be granted. The work then passes to doDeleteCompFile.
     * It returns false whenever a check refuses.
     */
    public boolean deleteComponent(IFile compFile) {
        String compQName = null;
        
        ISearchIndex index = null;
        synchronized(CMFactory.getLockObject()) {
            com.adobe.flexbuilder.codemodel.project.IProject curProj = CMFactory.getManager().getProjectForFile(compFile.getLocation());
            // The "searchIndex" index is read inside the lock but used later, in the second locked
            // block.
            index = (ISearchIndex)curProj.getIndex("searchIndex"); //$NON-NLS-1$
            IFileNode node = curProj.findFileNodeInProject(compFile.getLocation());
            
            // The first top-level IType gives the name. If there is none, compQName stays null.
            IDefinition[] topLevelDefinitions = node.getAllTopLevelDefinitions(true, true);
            for (IDefinition curDef : topLevelDefinitions) {
                if (curDef instanceof IType) {
                    compQName = ((IType)curDef).getQualifiedName();
                    break;
                }
            }            
        }        
        
        // The scope covers the whole workspace, built from the component's location.
        SearchScope scope = SearchScope.createWorkspaceScope(compFile.getLocation());
        SearchFilter filter = new SearchFilter(true, true, false);
        
        HashMap<IBaseMXMLModel,ArrayList<IDesignItem>> deletionItems = new HashMap<IBaseMXMLModel,ArrayList<IDesignItem>>();
        
        // Refuses while the component's class, or a skinClass set to it, is open on the design
        // stack. Nothing has been changed yet.
        if (checkBeingEdited(compQName)) {
            new FlexAlert( ThermoMessages.getString("Library.CantDeleteEditedComponentTitle"), //$NON-NLS-1$
                           ThermoMessages.getString("Library.CantDeleteEditedComponentText"),  //$NON-NLS-1$
                           FlexAlert.DismisserSet.OK).showModal();
            return false;
        }
        
        synchronized(CMFactory.getLockObject()) {
            List<IOccurrence> asOccs = new ArrayList<IOccurrence>();
            IDefinitionLink defLink = getDefinitionLinkForFile(compFile);

            IOccurrence[] refs = index.getOccurrences(defLink, scope, filter);
            
            for (IOccurrence curRef : refs) {
                IFile curResource = (IFile)CMFactory.getResourceFromAbsolutePath(curRef.getPath());
                // Every referencing file gets a map entry, even one with no matching item. Callers
                // therefore check isEmpty before deleting, and doDeleteCompFile asks for
                // confirmation whenever any reference was found.
                IBaseMXMLModel model = WorkspaceManager.getInstance().getOrOpenDocument(curResource).getBaseModel();
                
                ArrayList<IDesignItem> itemsForFile; 
                if (deletionItems.get(model) == null) {
                    itemsForFile = new ArrayList<IDesignItem>();
                    deletionItems.put(model, itemsForFile);
                } else {
                    itemsForFile = deletionItems.get(model);
                }
                
                // With allowSkins true, a reference counts as a tag when it is in the tag name or
                // inside a skinClass attribute value. Anything else gives -1 and is handed to the
                // approver instead of being deleted.
                int startNum = getTagUnderOffset(new NullProgressMonitor(), curRef, curResource, true);
                if (startNum < 0) {
                    asOccs.add(curRef);
                }
                else {
                    if (model != null) {
                        // Finds the design item whose offset equals the tag start. If no item
                        // matches, nothing is added for this reference.
                        TagFinder tf = new TagFinder(startNum);
                        model.visit(tf);
                        // can't remove items from model while walking, so build list
                        IDesignItem item = tf.result;
                        if (item != null) {
                            itemsForFile.add(item);
                        }
                    }
                }
            }
               
            // Non-tag references, such as those in script, can block the delete. Refusal returns
            // before any model or file changes.
            if (!StructuralEditApprover.canRemoveWithTheseOccurrences(asOccs)) {
                return false;
            }
        }
        
        // A null token means the approver refused. The finally block repairs with the token even
        // when doDeleteCompFile throws.
        ImportRepairToken token = deletePreventedByDevCode(deletionItems);
        if (token == null) {
            return false;
        }
        try {
            return doDeleteCompFile(compFile, deletionItems);
        }
        finally {
            token.repair();
        }
    }

    /**
     * Asks for confirmation when references exist and dialogs are enabled. Cancel returns false
     * before any undo transaction starts. In one transaction it deletes renderer files named by
     * MXML components, removes the referencing items from each model, saves and fixes each model,
     * and deletes the component file. An exception there is logged and gives false.
     */
    private boolean doDeleteCompFile(IFile compFile, HashMap<IBaseMXMLModel,ArrayList<IDesignItem>> deletionItems) {
        if (deletionItems.size() > 0 && !dontPutUpModalDialogs) {
            FlexAlert.DismisserId result = new FlexAlert( ThermoMessages.getString("Library.ConfirmComponentDeleteTitle"), //$NON-NLS-1$
                                                ThermoMessages.getString("Library.ConfirmComponentDeleteText"),  //$NON-NLS-1$
                                                FlexAlert.DismisserSet.OK_CANCEL).showModal();
            if (result != FlexAlert.DismisserId.OK) {
                return false;
            }
        }
        boolean ret = true;
        ThermoUndoSystem.getInstance().beginUndoTransaction("Delete instances of component"); //$NON-NLS-1$ 
        
        // Only MXML components are walked for itemRenderer properties. FXG and other files skip
        // this step.
        if ("mxml".equalsIgnoreCase(compFile.getFileExtension())) //$NON-NLS-1$
        {
            IBaseMXMLModel model = DesignModelManager.getPrivateMXMLModel(compFile);
            if (model != null)
            {
                // delete the item renderer files referenced by the component
                model.visit(new RendererFinder());
            }                                                    
        }        
        
        try {
            if (deletionItems.size() > 0) {
                for (IBaseMXMLModel mod : deletionItems.keySet()) {
                    List<IDesignItem> items = deletionItems.get(mod);
                    if (!items.isEmpty()) {
                        // Each changed model is monitored by ProjectFixer only while its items are
                        // deleted and it is saved and fixed.
                        ProjectFixer.getInstance().addModelToMonitor(mod);
                        MXMLModelManipulations.getInstance().deleteItemsFromBaseModel(mod, items);
                        WorkspaceManager.getInstance().saveAndFixModel(mod);
                        ProjectFixer.getInstance().removeModelToMonitor(mod);
                    }
                }
            }
            
            // The component file is deleted last, after all models that used it have been saved.
            ThermoUndoFileAndDocManager.getInstance().deleteFileInUndoableWay(compFile);
        } catch (Exception e) {
            GlobalLog.log("Error deleting component", e); //$NON-NLS-1$
            ret = false;
        }
        finally
        {
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }

        return ret;
    }
    
    /**
     * The boolean result is dropped, as in deleteComponent.
     */
    @RemoteFunction
    public void deleteAsset(String oldPath) {                        
        doDeleteAsset(oldPath);
    }
    /**
     * Re-entry guard for doDeleteAsset. A nested call made while a delete is still running returns
     * false at once.
     */
    private boolean inDeleteAsset = false;
    /**
     * Last import status from importFile. It is static so the anonymous Runnable can read it. That
     * runnable reads the field when it runs on the display thread, not when it is scheduled.
     */
    private static ImportResult assetSelectorImportResult = null;

    /**
     * Sets the guard before the work and clears it in finally, so an exception cannot leave
     * deletes blocked.
     */
    public boolean doDeleteAsset(String oldPath) 
    {
        if (inDeleteAsset) {
            return false;
        }
        inDeleteAsset = true;
        try {
            return doDeleteAsset2(oldPath);
        }
        finally {
            inDeleteAsset = false;
        }
    }
    /**
     * Deletes an asset file or a whole folder of assets, along with references to it. It refuses
     * FXG-used assets, folders holding .as files, and assets with references outside tags. Tag
     * references become whole instances or single attribute items. Approval is then obtained and
     * doDeleteAssetHelper performs the changes.
     */
    private boolean doDeleteAsset2(String oldPath) {

        IFile fxgFile = OptimizedGraphicCommands.getInstance().getFXGFileReferencingAsset(new Path(oldPath));
        if (fxgFile != null) {
            FlexAlert alert = new FlexAlert(ThermoMessages.getString("Library.CantDeleteAssetUsedInFXG"), //$NON-NLS-1$
                    ThermoMessages.format("Library.CantDeleteAssetUsedInFXGText", new Object[] { fxgFile.getFullPath().removeFileExtension().lastSegment() } ), //$NON-NLS-1$
                    FlexAlert.DismisserSet.OK);
            alert.showModal();                        
            return false;         
        }               
        
        IPath oldPathCopy = new Path(oldPath);
        IPath rootAbsPath = oldPathCopy;

        // this is the asset file to be deleted -- could be a folder.
        IFile rootSrcFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(rootAbsPath);
        IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();
        rootAbsPath = rootAbsPath.makeUNC(true);
        while (!(curProj.getFullPath().isPrefixOf(rootAbsPath)) && rootAbsPath.segmentCount() > 0) {
            rootAbsPath = rootAbsPath.removeFirstSegments(1);
        }

        // deletionItems holds the instances to remove per model, and attList holds referencing
        // items that are not instances. filesToDelete and foldersToDelete hold the resources
        // themselves.
        HashMap<IBaseMXMLModel,ArrayList<IDesignItem>> deletionItems = new HashMap<IBaseMXMLModel,ArrayList<IDesignItem>>();
        ArrayList<IFile> filesToDelete = new ArrayList<IFile>();
        ArrayList<IFolder> foldersToDelete = new ArrayList<IFolder>();
        ArrayList<IDesignItem> attList = new ArrayList<IDesignItem>();
        
        // if we're dealing with a folder, collect everything down its hierarchy
        if (!rootSrcFile.exists()) {            
            // A path that is not an existing file is treated as a folder and expanded into all
            // files and folders below it.
            try {
                IWorkspace ws = ResourcesPlugin.getWorkspace();
                IContainer srcFolder = ws.getRoot().getContainerForLocation(oldPathCopy);
                IFolder folder = (IFolder)srcFolder;
                                    
                if (folder.exists()) {
                    try {
                        // sometimes the folder resource can say it doesn't exist while
                        // the folder node does exist in the navigator.
                        // This brute force refresh will make it so those folders can still be deleted.
                        folder.refreshLocal(IResource.DEPTH_INFINITE, null);
                    } catch (CoreException e) {                             
                        GlobalLog.log("del folder error",e); //$NON-NLS-1$
                    }    
                }
                
                // Returns false when the folder is still missing after the refresh, so nothing is
                // deleted.
                if (!folder.exists()) {
                    return false;
                }                    
                
                // Fills both lists recursively. Every file found is searched for references below.
                UFileAndDocUtils.getFilesAndFoldersRecursive(folder, filesToDelete, foldersToDelete);  
            } catch (CoreException e) {
                GlobalLog.logFatal("error 1 in deleteAsset", e); //$NON-NLS-1$
                return false;
            }

        } 
        else {                   
            try {
                // Refreshes first so exists() reflects the disk. A refresh failure is only logged.
                rootSrcFile.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e) {                             
                GlobalLog.log("del error ",e); //$NON-NLS-1$
            }   
            
            if (!rootSrcFile.exists()) {   
                return false;
            }
                                                               
            filesToDelete.add(rootSrcFile);
        }
      
        boolean areAnyAsFiles = false;
        // Any file ending in .as, ignoring case, cancels the whole delete. This alert is shown
        // even when modal dialogs are disabled for tests.
        for (IFile file : filesToDelete) {
            String extension = file.getFileExtension();
            if ("as".equalsIgnoreCase(extension)) { //$NON-NLS-1$
                areAnyAsFiles = true;
            }
        }
        if (areAnyAsFiles) {
            FlexAlert alert = new FlexAlert(ThermoMessages.getString("Library.CantDeleteASFiles"),  //$NON-NLS-1$
                    ThermoMessages.getString("Library.CantDeleteASFileText"), //$NON-NLS-1$
                    FlexAlert.DismisserSet.OK);
            alert.showModal();  
            return false;
        }
        
        boolean foundNonTag = false;
        
        // All reference searches run under the code-model lock.
        synchronized(CMFactory.getLockObject()) {                
            try {
                for (IFile assetFile : filesToDelete) {
                    AssetDescriptor asset = new AssetDescriptor(assetFile.getFullPath(), false);
                    AssetReferenceSearch search = new AssetReferenceSearch(asset);

                    List<AssetReferenceSearch.MatchOccurrence> occurrences = search.getOccurrences();

                    for (AssetReferenceSearch.MatchOccurrence curRef : occurrences) {
                        IFile curResource = (IFile) CMFactory.getResourceFromAbsolutePath(curRef.source.getPath());
                        IBaseMXMLModel model = WorkspaceManager.getInstance().getOrOpenDocument(curResource).getBaseModel();

                        ArrayList<IDesignItem> itemsForFile;
                        if (deletionItems.get(model) == null) {
                            itemsForFile = new ArrayList<IDesignItem>();
                            deletionItems.put(model, itemsForFile);
                        } else {
                            itemsForFile = deletionItems.get(model);
                        }

                        // allowSkins is false, so a reference counts when it is in the tag name,
                        // inside a source attribute, or inside any attribute of an Object tag. For
                        // an Object attribute, the offset returned is the attribute's start.
                        int startNum = getTagUnderOffset(new NullProgressMonitor(), curRef.source, curResource, false);
                        if (startNum < 0) {
                            // A single reference outside a recognized tag or attribute marks the
                            // whole delete as blocked, unless the test override is active.
                            foundNonTag = true;
                        }
                        else {
                            if (model != null) {
                                TagFinder tf = new TagFinder(startNum);
                                model.visit(tf);
                                IDesignItem item = tf.result;
                                if (item != null) {
                                    // When the found item is the only child of a property, it
                                    // climbs parents until it reaches an instance. The whole
                                    // instance is then removed rather than left with an empty
                                    // property.
                                    if (item.getParentItem() instanceof IBaseMXMLProperty
                                            && item.getParentItem().getChildren().size() == 1) {
                                        do {
                                            item = item.getParentItem();
                                        } while (!(item instanceof IInstance));
                                    }
                                    // Non-instance items go to attList and are removed one by one
                                    // with remove(). Instances go through
                                    // deleteItemsFromBaseModel.
                                    if (!(item instanceof IInstance)) {
                                        attList.add(item);
                                    } else {
                                        itemsForFile.add(item);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception during the search is logged. The delete then goes on with whatever
                // was collected before it.
                GlobalLog.logFatal("error 2 in deleteAsset", e); //$NON-NLS-1$
            }
        } // end sync
        
        // Refuses before any change when a non-tag reference was found. StructuralEditApprover
        // shows its own blocked-operation alert.
        if (foundNonTag && !StructuralEditApprover._isAllowIllegalOperationsForUnitTestActive()) {
            StructuralEditApprover.showAlertOperationBlocked();
            return false;
        }
        
        // As in deleteComponent, the token is repaired in finally after the helper returns or
        // throws.
        ImportRepairToken token = deletePreventedByDevCode(deletionItems);
        if (token == null) {
            return false;
        }
        try {
            return doDeleteAssetHelper(oldPath, deletionItems, filesToDelete, foldersToDelete, attList);
        }
        finally {
            token.repair();
        }
    }

    private boolean doDeleteAssetHelper(String oldPath,
            HashMap<IBaseMXMLModel, ArrayList<IDesignItem>> deletionItems,
            ArrayList<IFile> filesToDelete, ArrayList<IFolder> foldersToDelete, ArrayList<IDesignItem> attList) {
        // Confirmation is asked only when instances would be removed. References found only in
        // attList do not prompt.
        if (!dontPutUpModalDialogs && deletionItems.size() > 0) {
            FlexAlert.DismisserId result = new FlexAlert( ThermoMessages.getString("Library.ConfirmAssetDeleteTitle"), //$NON-NLS-1$
                                                ThermoMessages.getString("Library.ConfirmAssetDeleteText"),  //$NON-NLS-1$
                                                FlexAlert.DismisserSet.OK_CANCEL).showModal();
            if (result != FlexAlert.DismisserId.OK) {
                return false;
            }
        }
        boolean ret = true;
        // All model edits, saves and resource deletions below share one undo transaction, ended in
        // finally.
        ThermoUndoSystem.getInstance().beginUndoTransaction("Delete instances of component"); //$NON-NLS-1$ 
        
        // Clears the externalized setting stored under oldPath, which is the absolute path string
        // passed in.
        if (ExternalizedAssetManager.getInstance().isExternalized(new Path(oldPath))) {
            ExternalizedAssetManager.getInstance().setPersistentExternalizedSetting(oldPath, false);
        }
        
        try {
            // Computed before removal. A true value makes the artboard dummy data resync at the
            // end.
            boolean refreshArtboard = attList.size() > 0;
            ArrayList<IMXMLModel> modelsToSave = new ArrayList<IMXMLModel>();
            for (IDesignItem it : attList) {
                // Items that are not IMXMLItem are skipped and stay in their model.
                if (it instanceof IMXMLItem) {
                    modelsToSave.add(((IMXMLItem)it).getModel());
                    it.remove();
                }
            }
           
            if (deletionItems.size() > 0) {
                for (IBaseMXMLModel mod : deletionItems.keySet()) {
                    ArrayList<IDesignItem> delItems = deletionItems.get(mod);
                    if (!delItems.isEmpty()) {
                        // A model that also loses whole instances is saved by the deletion loop,
                        // so it is dropped from this list to avoid saving it twice.
                        if (modelsToSave.contains(mod)) {
                            modelsToSave.remove(mod);
                        }
                        ProjectFixer.getInstance().addModelToMonitor(mod);
                        MXMLModelManipulations.getInstance().deleteItemsFromBaseModel(mod, delItems);
                        WorkspaceManager.getInstance().saveAndFixModel(mod);
                        ProjectFixer.getInstance().removeModelToMonitor(mod);
                    }
                }
            }
            for (IMXMLModel m : modelsToSave) {
                WorkspaceManager.getInstance().saveAndFixModel(m);
            }
            
            // Files are deleted before folders, each through the undo file manager, so the
            // transaction can restore them.
            for (IFile file : filesToDelete) {
                ThermoUndoFileAndDocManager.getInstance().deleteFileInUndoableWay(file);
            }
            for (IFolder folder : foldersToDelete) {
                ThermoUndoFileAndDocManager.getInstance().deleteFolderInUndoableWay(folder);
            }

            if (refreshArtboard) {
                ArtBoardPart.getCurrentInstance().syncDummyData();
            }
        } catch (Exception e) {
            GlobalLog.logFatal("error deleting comp 3", e); //$NON-NLS-1$
            ret = false;
        }
        finally
        {
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }

        return ret;
    }
    
    /**
     * Returns true if the given fully-qualified name is the class of an instance
     * in the design stack, or the skinClass set on such an instance.
     */ 
    private boolean checkBeingEdited(String compQName) {
        // Walks every design-stack frame that has an instance. It matches either the frame's class
        // or the value of its skinClass child property. Example: a frame for a Button whose
        // skinClass is "skins.MyButtonSkin" makes that skin count as being edited. Frames without
        // an instance are skipped.
        IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
        
        for (IDesignStackFrame ds : designStack.getFrames() ) {
            String frameClass = IMXMLConstants.emptyString;
            IComponentInstance frameInstance = ds.getInstance();
            if(frameInstance != null) {
                frameClass = frameInstance.getAsClass();
                if(compQName.equals(frameClass)) {
                    // found the class we are trying to delete, it's in the design stack
                    return true;
                }
                if ((frameInstance.getChildProperty("skinClass") != null) && //$NON-NLS-1$
                    (compQName.equals(frameInstance.getChildProperty("skinClass").getValue()))) { // $NON-NLS-1$
					return true;
				}
            }
        }
        return false;
    }

    /**
     * Answers whether a library component is open for editing. A null or empty descriptor, or a
     * descriptor with no file, gives false. The type name comes from the first top-level IType
     * under the lock, and checkBeingEdited then tests the design stack.
     */
    @RemoteFunction    
    @Synchronous
    public boolean isComponentBeingEdited(String compDescriptor) {
        String compQName = null;
        if (compDescriptor == null || compDescriptor.length() == 0) {
            return false;
        }
        // Called outside the lock here. getFileForComponent takes the lock itself for its final
        // lookup.
        IFile compFile = getFileForComponent(compDescriptor);
        if (compFile == null) {
            return false;
        }
        synchronized(CMFactory.getLockObject()) {
            com.adobe.flexbuilder.codemodel.project.IProject curProj = CMFactory.getManager().getProjectForFile(compFile.getLocation());
            IFileNode node = curProj.findFileNodeInProject(compFile.getLocation());

            IDefinition[] topLevelDefinitions = node.getAllTopLevelDefinitions(true, true);
            for (IDefinition curDef : topLevelDefinitions) {
                if (curDef instanceof IType) {
                    compQName = ((IType)curDef).getQualifiedName();
                    break;
                }
            }
        }   
            
        // check if this class is being edited in the design stack (or if it is the skin class being edited)
        if (checkBeingEdited(compQName)) { 
            return true;
        } else {
            return false;
        }        
    }
        
    
    /**
     * Visitor that records the design item whose offset equals a tag or attribute start offset. It
     * visits the whole model, and if several items share the offset, result holds the last one
     * passed to preVisit. result stays null when nothing matches.
     */
    private static class TagFinder implements IDesignModel.IDesignModelVisitor {
        TagFinder(int offset) { targetOffset = offset;}
        
        public void postVisit(IDesignItem item) { }

        private int targetOffset;
        public IDesignItem result;
        
        public void preVisit(IDesignItem item) {
         if (item.getOffset() == targetOffset) {
             result = item;
         }
        }        
    }
    
    /**
     * Public variant that uses the component matching rules, with skinClass references allowed.
     */
    public int getTagUnderOffset(IOccurrence curRef, IFile curResource) {
        return getTagUnderOffset(new NullProgressMonitor(), curRef, curResource, true);
    }
    
    /**
     * Returns the start offset of the tag or attribute that holds a reference, or -1. Only MXML
     * documents are checked. A reference in the tag name always matches. With allowSkins true, a
     * reference strictly inside a skinClass value also matches. Otherwise a reference inside a
     * source value, or inside any attribute of an Object tag, matches. Example: a reference at
     * offset 5 in a tag that starts at 0 with its name ending at 10 returns 0.
     */
    private int getTagUnderOffset(IProgressMonitor pm, IOccurrence curRef, IFile curResource, boolean allowSkins) {
        int result = -1;
        
        IASModel doc = ASModelProvider.getProvider().getModel(curResource);
        if (doc != null) {
            if (doc instanceof IMXMLDataProvider) {
                MXMLData curRefMxmlData = ((IMXMLDataProvider)doc).getMXMLData();
                
                MXMLTagData curRefTag = curRefMxmlData.findTagContainingOffset(curRef.getStart());
                // check sources, skinClass's
                
                // if the component name is in the reference, remove the whole tag
                if (curRefTag != null && curRef.getStart() < curRefTag.getNameEnd()) {
                    result = curRefTag.getStart();
                }
                else {
                    if (allowSkins) {
                        // The attribute span must strictly enclose the reference: attribute start
                        // below reference start and attribute end above reference end.
                        if (curRefTag != null && curRefTag.hasAttribute("skinClass") && curRefTag.getTagAttributeData("skinClass").getStart() < curRef.getStart() && curRefTag.getTagAttributeData("skinClass").getEnd() > curRef.getEnd()) { //$NON-NLS-1$ //$NON-NLS-2$
                            result = curRefTag.getStart();
                        }
                    }
                    else {
                        if (curRefTag != null && curRefTag.hasAttribute("source") && curRefTag.getTagAttributeData("source").getStart() < curRef.getStart() && curRefTag.getTagAttributeData("source").getEnd() > curRef.getEnd()) { //$NON-NLS-1$ //$NON-NLS-2$
                            result = curRefTag.getStart();
                        } else if (!allowSkins)  {
                            // For Object tags, every attribute is checked. If several enclose the
                            // reference, the last one wins.
                            if (curRefTag != null && curRefTag.getXMLName().getName().contentEquals(ITypeConstants.Object)) {
                                for (MXMLTagAttributeData att : curRefTag.getAttributeDatas()) {
                                    if (att.getStart() < curRef.getStart() && att.getEnd() > curRef.getEnd()) {
                                        result = att.getStart();
                                    }
                                }
                                 
                            }
                        }
                    }
                }
            } 
            // The model is closed after the lookup whatever its type. A document that is not MXML
            // leaves the result at -1.
            doc.close();
        }
        return result;
    }
    
    /**
     * Resolves the file under the lock and drops the new file returned by duplicateComponent.
     */
    public void duplicateComponent(String itemID) throws Exception {
        IFile compFile = null;
        synchronized(CMFactory.getLockObject()) {        
            compFile = getFileForComponent(itemID); 
        }

        duplicateComponent(compFile);            
    }

    /**
     * Copies a component to a unique sibling name and registers the copy with undo. Non-FXG files
     * must first pass the compatibility check, and for them a ComponentCloner is built on the
     * copy. It returns null when the file is incompatible or the copy fails. An FXG copy is made
     * and kept, but null is still returned.
     */
    public IFile duplicateComponent(IFile compFile){
        PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
        //FXG files don't have an entry in the list of supported files by PCM
        if (!compFile.getFileExtension().equalsIgnoreCase("fxg")) { //$NON-NLS-1$
            PartialCompatibilityManager.IsCompatibleResult result = pcm.isCompatibleRecurse(compFile);
            if (result.equals(PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)) {
                if (!dontPutUpModalDialogs) {
                    WorkspaceManager.IFlexAlertHelper alertHelper = WorkspaceManager.getInstance().getFlexAlertHelper();
                    // The error alert is skipped in tests, but the method still returns null.
                    alertHelper.showError(ThermoDesDevMessages.getString("Compatibility.alertTitle"), ThermoDesDevMessages.getString("Compatibility.duplicateComponentAlertMessage")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return null;
            }
        }
        
        ThermoUndoSystem.getInstance().beginUndoTransaction("duplicate component"); //$NON-NLS-1$
        IPath originalAbsoluteFilePath = compFile.getLocation();
        // Example: for Panel.mxml, getUniqueName returns "PanelCopy1.mxml", or a higher number if
        // that name is taken.
        IPath newPath = getUniqueName(originalAbsoluteFilePath, "Copy", false); //$NON-NLS-1$
        try {
            compFile.copy(newPath, true, new NullProgressMonitor());
        } catch (CoreException e) {
            GlobalLog.log("Exception while duplicating component, could not copy original contents into new component."); //$NON-NLS-1$
            // Ends the open transaction on this early return, so the undo system is not left in a
            // transaction.
            ThermoUndoSystem.getInstance().endUndoTransaction();
            return null;
        }

        IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();
        originalAbsoluteFilePath = originalAbsoluteFilePath.makeUNC(true);
        // Same segment stripping as in duplicateAsset, turning the absolute location into a path
        // that starts at the project name.
        while (!(curProj.getFullPath().isPrefixOf(originalAbsoluteFilePath)) && originalAbsoluteFilePath.segmentCount() > 0) {
            originalAbsoluteFilePath = originalAbsoluteFilePath.removeFirstSegments(1);
        }

        IPath relativePath = originalAbsoluteFilePath.removeFirstSegments(curProj.getFullPath().segmentCount()).removeLastSegments(1).append(newPath);
        IFile newFile = curProj.getFile(relativePath);                                                
        // The addition is registered inside the transaction, together with the cloner's
        // constructor work.
        ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(newFile, 0);
        
        ComponentCloner myCloner = null;
        if (!newFile.getFileExtension().equalsIgnoreCase("fxg")) { //$NON-NLS-1$
            myCloner = new ComponentCloner(newFile);
        }
        // Ends after the cloner is constructed, so whatever that constructor changes belongs to
        // the same undo step.
        ThermoUndoSystem.getInstance().endUndoTransaction();

        return (myCloner != null) ? newFile : null;        
    }

    /**
     * Creates a new folder with a unique name. When oldPath is an existing folder it is created
     * inside it; otherwise it goes in that path's parent, such as the folder holding a selected
     * file. Example: inside /ws/proj/src/assets it creates assets/assetsFolder1. Failures are only
     * logged.
     */
    @RemoteFunction
    public void createFolder(String oldPath) {
        IPath newParentPath = new Path(oldPath);
        IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();

        IWorkspace ws = ResourcesPlugin.getWorkspace();
        IContainer icy = ws.getRoot().getContainerForLocation(newParentPath);
        IFile tFolder;
        if(icy.exists())
        {
            // getFileForLocation gives a file handle even for a folder location. The handle is
            // used only for its paths.
            tFolder = ws.getRoot().getFileForLocation(newParentPath);
        }
        else
        {
            tFolder = ws.getRoot().getFileForLocation(newParentPath.removeLastSegments(1));
        }

        IFolder newFolder = curProj.getFolder(tFolder.getProjectRelativePath().append(getUniqueName(tFolder.getRawLocation(), "Folder", true))); //$NON-NLS-1$
        try {
            // force false and local true; create throws if the folder already exists.
            newFolder.create(false, true, null);
            if (newFolder.exists()){
                System.out.println(newFolder.getProjectRelativePath());
            }
        } catch (Exception e) {
            GlobalLog.logFatal("Error creating library folder", e); //$NON-NLS-1$
        }
    }    

    /**
     * Returns only a new last segment, with the extension when there is one. The stub plus a
     * number makes it unique among existing resources and, for files, among locations the undo
     * manager still reserves. Files get a name next to origPath; for folders, origPath itself is
     * the parent.
     */
    public static IPath getUniqueName(IPath origPath, String stub, boolean isFolder)
    {
       String ext = origPath.getFileExtension(); 
       // The last segment without its extension, e.g. "Panel" from /ws/proj/src/Panel.mxml.
       String fileName = origPath.removeFileExtension().segment(origPath.segmentCount() - 1);
       IPath prefixPath = (isFolder) ? origPath : origPath.removeLastSegments(1);
       String newFileName = fileName;
       String copyName = stub;
       // A name without the stub gets stub plus 0, e.g. "Panel" becomes "PanelCopy0". A name that
       // already ends in stub plus digits keeps them, e.g. "PanelCopy3".
       if (!fileName.contains(copyName))
       {
           newFileName = fileName + copyName + 0;
       }
       
       // -1 means the number has not yet been parsed from the name.
       int copyNum = -1;
       
       boolean isUnique = false;
       while (isUnique == false)
       {
            try
            {
                if (copyNum == -1)
                {
                    copyNum = Integer.parseInt(newFileName.substring(newFileName.lastIndexOf(copyName) + copyName.length(), newFileName.length()));
                }
                ++copyNum;
                newFileName = newFileName.substring(0, newFileName.lastIndexOf(copyName) + copyName.length());
                newFileName += copyNum;
                // Files keep their extension. A null extension builds a path with a trailing
                // separator, as for folders.
                IPath proposedPath = (ext != null) ? prefixPath.append(newFileName).addFileExtension(ext) : prefixPath.append(newFileName).addTrailingSeparator(); 
                if (isFolder)
                {
                    IFolder proposedFile = (IFolder)ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(proposedPath);
                    while(proposedFile != null && proposedFile.exists())
                    {
                       //increment the copyNum, grab the segment that doesn't have the number in it
                       ++copyNum;
                       newFileName = newFileName.substring(0, newFileName.lastIndexOf(copyName) + copyName.length());
                       newFileName += copyNum;
                       proposedPath = (ext != null) ? prefixPath.append(newFileName).addFileExtension(ext) : prefixPath.append(newFileName).addTrailingSeparator(); 
                       proposedFile = (IFolder)ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(proposedPath);
                    }
                }
                else
                {
                    IFile proposedFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(proposedPath);
                    // A file name is also rejected while the undo manager still reserves its
                    // location, for example for a deleted file that undo could restore.
                    while((proposedFile != null && proposedFile.exists()) || (!ThermoUndoFileAndDocManager.getInstance().isFileLocationAvailable(proposedFile)))
                    {
                       //increment the copyNum, grab the segment that doesn't have the number in it
                       ++copyNum;
                       newFileName = newFileName.substring(0, newFileName.lastIndexOf(copyName) + copyName.length());
                       newFileName += copyNum;
                       proposedPath = (ext != null) ? prefixPath.append(newFileName).addFileExtension(ext) : prefixPath.append(newFileName).addTrailingSeparator();  
                       proposedFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(proposedPath);
                    }
                }
                isUnique = true;
            }
            catch (Exception e)
            {
                // If we get here, we need to add the "0" copyName.
                copyNum = 0;
                newFileName = fileName + copyName + copyNum;
            }
       }
       
       // Only the name is returned, so callers resolve it against the right parent themselves.
       IPath newPath = (ext != null) ? new Path(newFileName).addFileExtension(ext) : new Path(newFileName);
       
       return newPath;
    }

    /**
     * Renames a component file through ThermoComponentRenameOperation inside an edit batch, then
     * syncs models and selects the renamed item. The selection of the current model is saved
     * beforehand. In finally it is rebuilt against the current base model, and only items that are
     * still instances are kept.
     */
    public void renameComponent(IFile compFile, String newName) throws InvocationTargetException, InterruptedException
    {
        // IResource.toString adds a type prefix, but the last segment is still the file name used
        // in the no-op check.
        IPath path = new Path(compFile.toString());
        
        if(path.lastSegment().equals(newName))
        {
            return;
        }

        ISelectionManager sm = WorkspaceManager.getInstance().getDesignStack().getFrameForModel(UIModel.getInstance().getCurrentMXMLModel()).getSelectionManager();
        // Freeze-dried before any change, so the selection can be rebuilt after the rename has
        // changed the model.
        ModelSnapshot.FreezeDriedSelection selection = new ModelSnapshot.FreezeDriedSelection(sm.getSelection());
        EditBatchingManager.getInstance().editBatchBegin();
        try
        {
            new ThermoComponentRenameOperation(compFile,  newName).run(new NullProgressMonitor());
            WorkspaceManager.getInstance().syncAllModelsToSource();
            LibraryFlexInterface.getInstance().selectNextAddedItem();
        }
        finally
        {
            // The batch ends before the selection is restored, so rebuilding sees the finished
            // model even if the rename threw.
            EditBatchingManager.getInstance().editBatchEnd();

            List<IInstance> cleanedItems = new ArrayList<IInstance>();
            List<IDesignItem> items = selection.recreate(UIModel.getInstance().getCurrentMXMLModel().getBaseModel()).toList(); 

            for(IDesignItem item : items)
            {
                if(item instanceof IInstance)
                {
                    cleanedItems.add((IInstance) item);
                }
            }
            sm.set(cleanedItems);
        }
    }
    
    /**
     * Checks a proposed asset file name. The name must pass FCFilenames' name check, the sibling
     * location must map to a workspace file, and FCFilenames must accept the path change. Example:
     * /ws/proj/src/a.png with "b.png" tests /ws/proj/src/b.png.
     */
    @RemoteFunction
    @Synchronous
    public boolean isValidAssetFileName(String currentPath, String proposedName) {
        if (!FCFilenames.isThermoValidName(proposedName)) {
            return false; 
        }
        
        IPath absPath = new Path(currentPath);
        IPath proposedPath = absPath.removeLastSegments(1).append(proposedName);
        IWorkspaceRoot wsr = ResourcesPlugin.getWorkspace().getRoot();
        IFile proposedFile = wsr.getFileForLocation(proposedPath);
        boolean ret = (proposedFile != null);        
        
        ret = ret && FCFilenames.isThermoValidPath(proposedPath, absPath);
        return ret;
    }

    /**
     * Validates the bare name first, then appends the current file's extension. Example: "Foo" for
     * Button.mxml becomes "Foo.mxml" before the path check.
     */
    @RemoteFunction
    @Synchronous
    public boolean isValidComponentFileName(String compID, String proposedName) {
        if (!NameUtils.isValidComponentName(proposedName)) { 
            return false;
        }
        IPath  currentPath;
        synchronized(CMFactory.getLockObject()) {                    
            IFile compFile = getFileForComponent(compID);
            currentPath = compFile.getFullPath();
        }
        proposedName = proposedName + '.' + currentPath.getFileExtension();
        return isValidComponentFileName(currentPath, proposedName);
    }

    /**
     * Works on workspace paths. A name counts as valid when FCFlexFilenames reports OK against all
     * code file types and every conflict except undo reservations.
     */
    public boolean isValidComponentFileName(IPath currentPath,
            String proposedName) {
        IPath proposedPath = currentPath.removeLastSegments(1).append(proposedName);
        IWorkspaceRoot wsr = ResourcesPlugin.getWorkspace().getRoot();
        IFile proposedFile = wsr.getFile(proposedPath);
        
        boolean isValid = FCFlexFilenames.isValidFlexComponentName(proposedFile, FCFlexFilenames.FileTypes.ALL_CODE, FCFlexFilenames.ConflictCheck.CHECK_ALL_CONFLICTS_EXCEPT_UNDO).isOK;
        return isValid;    
    }   
    
    /**
     * Checks if the any of the lexical and length requirements
     * for a component name have been violated and returns the first one that
     * has been violated; does not include other requirements for valid names.
     * 
     * @param proposedName The proposedName to validate.
     * @return the error message, or null if the name passes these checks
     */
    @RemoteFunction
    @Synchronous
    public String validateComponentName(String proposedName) {
    	String result = MXMLNameValidator.validateFileName(proposedName);
    	if(result != null)
    		return result;
    		
		// A 100-character name passes and a 101-character name fails. The message gets the limit
		// as its argument.
		if(proposedName.length() > 100)
			return ThermoMessages.format("LibraryCommands.NameIsTooLong", 100);
		return null;
    }   

    /**
     * Maps a library component id to its source file via the project's component descriptor. The
     * result is null when the class's containing file is not inside the workspace.
     */
    private IFile getFileForComponent(String compID) {
        ProjectModelSharingAdapter adapter = ProjectModelSharingAdapter.getAdapter(UIModel.getInstance().getCurrentActionScriptProject());
        ComponentDescriptor comp = adapter.getComponentDescriptor(compID);

        IWorkspace ws = ResourcesPlugin.getWorkspace();

        IFile compFile = null;        
        synchronized(CMFactory.getLockObject()) {
        			
        	compFile = ws.getRoot().getFileForLocation(new Path(comp.getComponentClass().getContainingFilePath()));
        }
        return compFile;        
    }
   
    /**
     * Builds and shows the library context menu at the given screen point. Asset entries (compress
     * for images, externalize or embed) appear only for an asset path outside a category. Rename
     * appears for an asset path or a non-empty qName. Duplicate targets the asset when there is a
     * path, and otherwise a component. qName must not be null.
     */
    @RemoteFunction
    public void libraryContextMenu(double x, double y, final String path, final String qName, final String itemId, boolean isCategory) throws CoreException {
        ContextMenu.Listener listener = new ContextMenu.Listener()
        {
            @SuppressWarnings("boxing")
            public void itemSelected(String commandStr, MenuItem item) throws Exception {
                LibraryMenuCommands command = LibraryMenuCommands.valueOf(commandStr);

                switch (command) {
                    case createNewAssetInstance:
                        // Menu-driven creation uses the origin or center with unused -1
                        // coordinates and the normal insertion position.
                        createAssetInstance(path, true, -1, -1, false);
                        break;
                    case createNewComponentInstance:
                        createComponentInstance(qName, true, -1, -1, false);
                        break;
                    case createNewSkinInstance:
                        createSkinInstance(qName, true, -1, -1, false);
                        break;
                    case compressAsset:
                        CompressAssetAction.getInstance().compressAsset(path);
                        break;
                    case externalizeAsset:
                        // Externalize and embed differ only in the second argument.
                        // absolutePathToIFile returns null for a location that is not an existing
                        // workspace file.
                        ExternalizedAssetManager.getInstance().externalizeAsset(absolutePathToIFile(new Path(path)), true, false);
                        break;
                    case embedAsset:
                        ExternalizedAssetManager.getInstance().externalizeAsset(absolutePathToIFile(new Path(path)), false, false);
                        break;
                    case renameAsset:
                        // Rename only asks the library UI to start renaming its selected item. The
                        // actual rename comes back later through renameAsset or renameComponent.
                        LibraryFlexInterface.getInstance().renameSelectedItem();
                        break;
                    case duplicateAsset:
                        duplicateAsset(path);
                        break;
                    case importMultipleImages:
                        new ImportImagesAction().run();
                        break;
                    case duplicateComponent:
                        duplicateComponent(itemId);
                        break;
                }
            }
        };

        ContextMenu menu = new ContextMenu(listener);

        if (!isCategory && path != null && path.length() > 0)
        {
            MenuItem item;
            if (isImageFile(new Path(path))) {
                item = menu.addItem(ThermoMessages.getString("Library.CompressAsset"),  //$NON-NLS-1$
                        LibraryMenuCommands.compressAsset.name());
                item.setEnabled(CompressAssetAction.getInstance().isEnabled(path));
            }
            
            if (!ExternalizedAssetManager.getInstance().isExternalized(new Path(path))) {
                item = menu.addItem(ThermoMessages.getString("Library.ExternalizeAsset"), //$NON-NLS-1$ 
                                    LibraryMenuCommands.externalizeAsset.name());
            } else {
                item = menu.addItem(ThermoMessages.getString("Library.EmbedAsset"),  //$NON-NLS-1$
                                    LibraryMenuCommands.embedAsset.name());
            }
            // Sets the enabled state of whichever item was just added, externalize or embed.
            item.setEnabled(ExternalizedAssetManager.getInstance().isExternalizeItemEnabled(path));

            menu.addSeparator();               
        }
        

        // A category with a non-empty qName also gets the rename item, because the qName test is
        // not limited to non-categories.
        if ((!isCategory && path != null && path.length() > 0) || qName.length() > 0)
        {
            menu.addItem(ThermoMessages.getString("Library.RenameAsset"), LibraryMenuCommands.renameAsset.name()); //$NON-NLS-1$
        }
        
        if (!isCategory && path != null && path.length() > 0)   
        {
            String commandName = LibraryMenuCommands.duplicateAsset.name();
            menu.addItem(ThermoMessages.getString("Library.DuplicateAsset"), commandName); //$NON-NLS-1$
        }
        else
        {
            if (!isCategory && qName.length() > 0)
            {
                String commandName = LibraryMenuCommands.duplicateComponent.name();
                menu.addItem(ThermoMessages.getString("Library.DuplicateAsset"), commandName); //$NON-NLS-1$
            }
        }
        // Coordinates are cut to int, e.g. 10.9 becomes 10.
        menu.show((int) x, (int) y);
    }

    @RemoteFunction
    @Synchronous
    public boolean isAssetExternalized(String path) {
        // Queries ExternalizedAssetManager directly, with no check that the file exists.
        return ExternalizedAssetManager.getInstance().isExternalized(new Path(path));
    }

    @RemoteFunction
    public void exportLibrary()
    {
        ExportLibraryAction.getInstance().execute();
    }
    @RemoteFunction
    public void importLibrary()
    {
        ImportLibraryAction.getInstance().execute();
    }   
    
    /**
     * Decides whether a class can be inserted into the current document. FXG classes always can.
     * Classes with an ancestor in UNINSERTABLE_COMPONENTS cannot, nor can classes whose insertion
     * would create a reference cycle in the current base model. A skin is judged by its host
     * component through a recursive call, which re-enters the same lock without blocking.
     */
    @RemoteFunction
    @Synchronous
    public boolean canInsert(String qualifiedName) throws CoreException
    {
        synchronized(CMFactory.getLockObject()) {
            IClass itemClass = CodeModelQueries.getInstance().getCodeModelClassByName(qualifiedName);
            
            if (ModelUtils.isFXGClass(itemClass))
            {
                return true;
            }

            IClass[] ancestors = itemClass.getAncestry();
            for (IClass c : ancestors)
            {
                if (UNINSERTABLE_COMPONENTS.contains(c.getQualifiedName()))
                {
                    return false;
                }
            }
            
            IMXMLModel curModel = UIModel.getInstance().getCurrentBaseModel();            
            if (CircularReferenceFixer.getInstance().wouldInsertionIntroduceCycles(curModel, Collections.singletonList(qualifiedName))) {
                return false;
            }
            
            if (itemClass.isInstanceOf("spark.components.supportClasses.Skin")) { //$NON-NLS-1$
                return canInsert(CodeModelUtils.getHostComponentClass(itemClass));
            }
            return true;
        }
    }
    

    /**
     * Lets the user pick files of one type and copies them into the assets folder. Type codes: 0
     * images, 1 FLV, 2 MP3 (starting in the sound directory), 3 SWF, and anything else all types.
     * A status matching 4 schedules an error dialog and stops copying. A status matching 2
     * suppresses further warning dialogs. All chosen paths are then sent for selection.
     */
    @RemoteFunction
    public void importFile(double dtype)
    {
        String startingDir = new String();
        File [] artFiles;
        // The double from the remote call is cut to int, e.g. 2.0 gives 2.
        int type = new Double(dtype).intValue();

        ArtImporterFileDialog.FileFilterType convertedType;
        if ( type == 0 ) {
            convertedType = ArtImporterFileDialog.FileFilterType.IMAGES;
        }
        else if( type == 1 ) {
            convertedType = ArtImporterFileDialog.FileFilterType.FLV;
        }
        else if( type == 3 ) {
            convertedType = ArtImporterFileDialog.FileFilterType.SWF;
        }
        else if ( type == 2 ) {
            convertedType = ArtImporterFileDialog.FileFilterType.MP3;
            startingDir = getThermoSoundDirectory();
        }
        else {
            convertedType = ArtImporterFileDialog.FileFilterType.ALL;
        }

        artFiles = ImportManager.browseForFileOfType(startingDir, convertedType);
        if(artFiles != null) 
        {               
            ImportManager importManager = new ImportManager();
            Boolean suppressWarningDlg = false;
            // PreImport and PostImport bracket the loop, whether it finishes or breaks early.
            importManager.PreImport();
            for (File f : artFiles)
            {
                assetSelectorImportResult = importManager.copyToAssetsFolder(f, suppressWarningDlg);
                if (assetSelectorImportResult.status.matches(4)) {
                    // Display.getCurrent() is null off the UI thread, so this must run on an SWT
                    // UI thread.
                    Display.getCurrent().asyncExec(
                        new Runnable () {
                            public void run() { 
                                ImportManager.showErrorDialog(assetSelectorImportResult.status); 
                            }
                        }
                    );
                    
                    break;
                }
                if(assetSelectorImportResult.status.matches(2)) {
                    // Once one file reports status 2, the next files are copied with their warning
                    // dialog suppressed.
                    suppressWarningDlg = true;
                }
            }
            importManager.PostImport();
        }

                  
        ArrayList<String> artPaths = new ArrayList<String>();
        // A cancelled dialog gives null and an empty choice gives an empty array; both return
        // before selection.
        if(artFiles == null || artFiles.length == 0)
            return;

        // Paths of every chosen file are sent, including any after a failed copy stopped the loop.
        // The string is ArrayList.toString, such as "[a.png, b.png]".
        for(int i = 0; i < artFiles.length; ++i)
            artPaths.add(artFiles[i].getPath());
        
        // tell flex to select the imported assets
        LibraryFlexInterface.getInstance().selectAssetsInChooser(artPaths.toString());            
    }

    // Returns the "sound effects" directory two levels above this class's code source.
    private String getThermoSoundDirectory() {
        // location of this class's code source
        IPath appDir = new Path(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
    
        // Example: a code source at /app/plugins/thermo.jar gives /app, and the appended folder is
        // /app/sound effects.
        appDir = appDir.removeLastSegments(2);
        
        // append directories to get the path where audio assets become available.
        appDir = appDir.append("sound effects"); //$NON-NLS-1$
        
        // toOSString uses the platform's separator, because the path is handed to a native file
        // dialog.
        return appDir.toOSString();
    }    

    /**
     * Opens the asset selector and reports the chosen source to the library UI. On a choice, it
     * clears a temporary SWF property on the node and converts the path with isLocal true. On
     * cancel or no data, it reports an empty string.
     */
    @RemoteFunction
    public void selectAsset(String originalAsset, String nodeID, double dtype)
    {
        FlexDialogResultHandler resultHandler = selectAssetInternal(originalAsset, dtype);
        Map<String, Object> resultData = resultHandler.getData();
        if (resultData != null) 
        {
            removeTemporaryPropertiesOnSwap(nodeID, dtype);
            String selectedAsset = (String)resultData.get(SELECT_ASSET_PATH_KEY);
            selectedAsset = processSourcePath(getComponentTypeFromPath(new Path(selectedAsset)), selectedAsset, true);
            LibraryFlexInterface.getInstance().newSourceSet(selectedAsset);

        } else {
            LibraryFlexInterface.getInstance().newSourceSet(IMXMLConstants.emptyString);
        }                
    }
    
    private void removeTemporaryPropertiesOnSwap (String nodeID, double dtype) {

        IMXMLItem baseItem = UIModel.getInstance().getBaseMXMLItemFromNodeId(nodeID);      
        // Only for SWF type 3 and a node that resolves to an item. That item must be an
        // IComponentInstance, because it is cast without a check.
        if (dtype == 3 && baseItem != null) { // swf type
            IComponentInstance ci = (IComponentInstance)baseItem;
            try {
                // Clears maintainAspectRatio only when its value is exactly "false"; other values
                // are left alone.
                if (ci.hasProperty("maintainAspectRatio") && ci.getPropertyValue("maintainAspectRatio") != null && ci.getPropertyValue("maintainAspectRatio").equals("false")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    ci.setProperty("maintainAspectRatio", (String)null);
                } 
            } catch (ModelEditException e) {
                GlobalLog.log("Couldn't remove maintainAspectRatio from previous swf placeholder isntance: " + e.getMessage()); //$NON-NLS-1$

            }
        }    
    }
    
    /**
     * Display name last reported by the asset selector. It is kept only in memory on the singleton
     * and returned unchanged.
     */
    private String mruAssetSelectorItem = ""; //$NON-NLS-1$
    /**
     * Keys shared with the asset selector dialog. "path" is also the key getSourceProperty reads
     * directly.
     */
    public static final String SELECT_ASSET_PATH_KEY = "path"; //$NON-NLS-1$
    public static final String SELECT_ASSET_CLASS_KEY = "asClass"; //$NON-NLS-1$
    public static final String DIALOG_TYPES_KEY = "types"; //$NON-NLS-1$
    public static final String DIALOG_INITIAL_VALUE_KEY = "val"; //$NON-NLS-1$
    public static final String DIALOG_FILTER_KEY = "filter"; //$NON-NLS-1$
    public static final String COMPONENT_TYPE = "component"; //$NON-NLS-1$
    public static final String ASSET_TYPE = "asset"; //$NON-NLS-1$
    
    @RemoteFunction
    public void setRecentlyViewedAssetSelectorItem(String displayName)
    {
        mruAssetSelectorItem = displayName;
    }  

    @RemoteFunction
    @Synchronous
    public String getRecentlyViewedAssetSelectorItem()
    {
        return mruAssetSelectorItem;
    }
   
    /**
     * Maps the type code to a file filter: 0 images, 1 video, 2 audio, 3 SWF only, and no filter
     * for other codes. The code is also passed to the dialog as Double.toString, so 2 arrives as
     * "2.0".
     */
    public FlexDialogResultHandler selectAssetInternal(String val, double dtype) {
        Filters.ITypeFilter filter = null;
        
        // Decide on the filter for these operations
        switch(new Double(dtype).intValue()) {
            case 0: // images
                filter = new Filters.FileTypeFilter(ImportDefs.imageFileTypes);
                break;
            case 1: // video
                filter = new Filters.FileTypeFilter(ImportDefs.videoFileTypes);
                 break;
            case 2: // audio
                filter = new Filters.FileTypeFilter(ImportDefs.audioFileTypes);
                break;
            case 3: //swf
                filter = new Filters.FileTypeFilter("swf"); //$NON-NLS-1$
                break;
            default:
                break;
        }
        
        // Create alternate initial bindings
        Map<String, Object> initialBindings = new HashMap<String, Object>();
        initialBindings.put(DIALOG_TYPES_KEY, new Double(dtype).toString());        

       FlexDialogResultHandler resultHandler = selectAssetWithFilter(val, filter, initialBindings);
       return resultHandler;
    }
    
    /**
     * Opens the "AssetSelector" modal dialog with merged init data. Entries from initialBindings
     * go in first, then the initial value and serialized filter, which replace same-named keys. It
     * returns null while a selector is already open, and clears the guard in finally even if
     * doModal throws.
     */
    public FlexDialogResultHandler selectAssetWithFilter(String initialVal, Filters.ITypeFilter filter, Map<String, Object> initialBindings) {

        if(popUpShowing)
        {
            return null;
        }
        popUpShowing = true;
        
        try
        {
            Map<String, Object> initData = new HashMap<String, Object>();
            
            if ( initialBindings != null ) {
                for(Map.Entry<String, Object> entry : initialBindings.entrySet()) {
                    initData.put(entry.getKey(), entry.getValue());
                }
            }
            
            if ( initialVal != null ) {
                initData.put(DIALOG_INITIAL_VALUE_KEY, initialVal);
            }
            
            if( filter != null ) {
                initData.put(DIALOG_FILTER_KEY, filter.serialize());
            }

            // Perform the selection
           FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("AssetSelector", initData); //$NON-NLS-1$
           return resultHandler;
        }
        finally
        {
            popUpShowing = false;
        }
    }
    
    /**
     * Custom components and custom skins are resizable only if their own defining file's base
     * model allows it. Every other tag is treated as resizable.
     */
    public boolean isResizable(String tagQName) {
    
        // custom component or custom skin?
        if (CodeModelQueries.getInstance().isCustomComponent(tagQName) || CodeModelQueries.getInstance().isCustomSkin(tagQName, null)) {
            
            IDesignModelContext context = UIModel.getInstance().getCurrentMXMLModel().getContext();
            IFile file = ModelUtils.getFileDefiningClass(context, tagQName);
            IBaseMXMLModel baseModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
            return ItemUtils.isResizable(baseModel);
        } else {
            return true;
        }
    }

    // Called from flex to create a component instance
    // once the asset selector has selected a component
    public void createComponentWithArguments(List<String> inArguments)  {        
        try {
            double xLocation = Double.parseDouble(inArguments.get(0));
            double yLocation = Double.parseDouble(inArguments.get(1));
            
            // if something isn't specified, we don't support it
            String itemType = inArguments.get(2);
            
            String name = inArguments.get(3);

            if (itemType.equals(COMPONENT_TYPE)) {
                boolean isSkin;
                synchronized(CMFactory.getLockObject()) {
                    IClass skinClass = CodeModelQueries.getInstance().getCodeModelClassByName(name);
                    isSkin = skinClass.isInstanceOf("spark.components.supportClasses.Skin"); //$NON-NLS-1$
                }
                if (isSkin) {
                    createSkinInstance(name, false, xLocation, yLocation, true);
                } else {
                    createComponentInstance(name, false, xLocation, yLocation, true);
                }                
            } else if (itemType.equals(ASSET_TYPE)) {
                createAssetInstance(name, false, xLocation, yLocation, true);
            }

        } catch (ModelEditException e) {
            GlobalLog.logFatal("Error creating component instance", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Finds the code-model link for a file's first top-level type or namespace. A null file, a
     * file with no code-model project, or a file with no file node gives null. Unlike the
     * type-name lookups elsewhere here, it also accepts INamespace.
     */
    public static IDefinitionLink getDefinitionLinkForFile(IFile file) {        
        if (file == null) {
            return null;
        }
        
        IPath location = file.getLocation();
        synchronized(CMFactory.getLockObject()) {
            com.adobe.flexbuilder.codemodel.project.IProject cmProject = CMFactory.getManager().getProjectForFile(location);
        
            if( cmProject == null ) {
                return null;
            }
        
            IFileNode node = cmProject.findFileNodeInProject(location);
        
            if (node == null) {
                return null;
            }
        
            IDefinition[] topLevelDefinitions = node.getAllTopLevelDefinitions(true, true);
            for(IDefinition curDef : topLevelDefinitions) {
                if ((curDef instanceof IType) || (curDef instanceof INamespace)) {
                    return (IDefinitionLink)curDef.getAdapter(IDefinitionLink.class);
                }
            }
        
            return null;
        }
    }
        
    /**
     * Only mp3, ignoring case, counts as audio. A file without an extension gives false.
     */
    private boolean isAudioFile(File file) {
        boolean result = false;
        String ext = new Path(file.getPath()).getFileExtension();
        if (ext != null) {
            if (ext.equalsIgnoreCase("mp3")) { //$NON-NLS-1$
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Compares the extension, ignoring case, with ImportDefs.imageFileTypes. A path without an
     * extension is not an image.
     */
    private boolean isImageFile(IPath path) {
        String ext = path.getFileExtension();
        if (ext != null) {
            for (String type : ImportDefs.imageFileTypes) {
                if (type.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        return false;
    }    
    
    /**
     * Visitor used when deleting an MXML component. Each component instance with an itemRenderer
     * property has the renderer's defining file deleted through the undo manager. The calling
     * transaction makes these deletions undoable together.
     */
    private class RendererFinder implements IDesignModel.IDesignModelVisitor
    {
        public void preVisit(IDesignItem item)
        {
            if (item instanceof IComponentInstance)
            {
                IComponentInstance compItem = (IComponentInstance)item;
                
                IMXMLProperty property  = compItem.getProperty("itemRenderer"); //$NON-NLS-1$
                
                if (property != null)
                {
                    // Resolves the renderer name in the component model's context. A name that
                    // resolves to no file is skipped.
                    IFile rendererFile = ModelUtils.getDefinitionFile(compItem.getModel().getContext(), property.getStringValue());
                    if (rendererFile != null)
                    {
                        ThermoUndoFileAndDocManager.getInstance().deleteFileInUndoableWay(rendererFile);
                    }
                }
            }
        }
    
        public void postVisit(IDesignItem item) {}
    }
    
    static {
        // Runs after the static field initializers above it, so the set and the null
        // assetSelectorImportResult already exist. Building the instance here registers it as an
        // external creator while the class initializes.
        UNINSERTABLE_COMPONENTS.add("spark.components.supportClasses.ItemRenderer"); //$NON-NLS-1$        
        _instance = new LibraryCommands();
    }
    
    /**
     * Returns null both for locations outside the workspace and for files that do not exist on
     * disk.
     */
    private IFile absolutePathToIFile(IPath absolutePath) {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(absolutePath);
        if (file != null && file.exists()) {
            return file;
        } else {
            return null;
        }
    }    
    
    /**
     * Test switch. When true, the delete confirmations, the audio-drop alert and the
     * incompatible-duplicate error are skipped. The FXG, .as-file and being-edited alerts still
     * appear.
     */
    private boolean dontPutUpModalDialogs = false;
    public void disableModalDialogsForTests(boolean disable)  {
        this.dontPutUpModalDialogs  = disable;
    }    
 
    /**
     * Passes the comma-separated id list unchanged to the ZeroUseLibraryIdList singleton.
     */
    @RemoteFunction
    public void zeroUseLibraryIdList(String commaList) {
        ZeroUseLibraryIdList.inst().updateList(commaList);
    }
}
