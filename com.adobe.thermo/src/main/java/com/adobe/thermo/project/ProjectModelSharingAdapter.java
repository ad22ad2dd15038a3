/*
 * Mirrors the current ActionScript project into a shared model of nodes. The tree has a root node,
 * folder and file nodes for asset paths under the source folder, and component nodes for custom
 * components. Components hang under a custom-components folder node, or under the graphics folder
 * for classes in the optimized graphics package. Static state keeps one adapter for the project
 * the UI model names as current, and design-stack push and pop events replace it, disposing the
 * old one, when that project changes. Each adapter builds its tree in the constructor, then keeps
 * it current through a component-list listener that reruns refresh2 and a workspace listener that
 * replays resource deltas through collectFileDeltas on the display thread.
 */
package com.adobe.thermo.project;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentCategory;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentCategoryList;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentConfigManager;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentDescriptor;
import com.adobe.flexbuilder.codemodel.internal.design.IComponentListChangeListener;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.IThermoLifecycleListener;
import com.adobe.thermo.core.ThermoCorePlugin;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.sharedmodel.AbstractModelSharingAdapter;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.interfaces.GenericModelProxyInterface;
import com.adobe.thermo.interfaces.LibraryFlexInterface;
import com.adobe.thermo.library.ExternalizedAssetManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.CodeModelUtils;
import com.adobe.thermo.utils.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;

/**
 * Model sharing adapter for ActionScript projects.
 *
 */
public class ProjectModelSharingAdapter extends
        AbstractModelSharingAdapter<Object> {
    
    /**
     * Each addAssetNode call puts a new map here and writes the keys it sets before passing the
     * map on.
     */
    private static Map<String, Object> assetProps = 
        new HashMap<String, Object>();
    
    /**
     * Project-relative prefixes. isValidPathFolderSrc admits only paths under the components,
     * graphics, images or media folders, and addAssetNode also refuses the assets and components
     * folders themselves and anything under the com folder.
     */
    public final static String GRAPHICS_FOLDER_PATH = "src/assets/graphics";
    public final static String IMAGES_FOLDER_PATH = "src/assets/images";
    public final static String MEDIA_FOLDER_PATH = "src/assets/media";
    public final static String COMPONENTS_FOLDER_PATH = "src/components";
    public final static String ASSETS_FOLDER_PATH = "src/assets";
    public final static String SOURCE_FOLDER_PATH = "src";
    public final static String ADOBE_FOLDER_PATH = "src/com";
    /**
     * Sent as fileType so consumers can tell folder nodes from file nodes, whose fileType is their
     * file extension.
     */
    public final static String FOLDER_TYPE = "folder";
    public final static String COMPONENT_FOLDER_NAME = 
        ThermoMessages.getString("Library.ComponentsFolderFriendlyName"); 
    
    /**
     * The project and adapter currently mirrored; currentModelChanged assigns the two together, so
     * both are set or both are null.
     */
    private static IActionScriptProject currentModel;
    private static ProjectModelSharingAdapter currentAdapter;
    
    /**
     * Any frame push or pop re-checks which project is current; currentModelChanged does nothing
     * when the underlying project has not changed.
     */
    private static IDesignStackListener designStackListener = new IDesignStackListener() {
        @Override
        public void framePopped(IDesignStackFrame frame) {
            currentModelChanged();
        }
        
        @Override
        public void framePushed(IDesignStackFrame frame) {
            currentModelChanged();
        }
    };
    
    /**
     * Initializes the Sharing Adapter manager subsystem. Should be called once during system initialization. 
     */
    public static void initialize() {
        // Registered before the initial currentModelChanged call at the end, so project switches
        // after start-up also replace the adapter.
        WorkspaceManager.getInstance().getDesignStack().addListener(designStackListener);
        
        // On UI disconnect the current adapter only stops listening; dispose is not called here,
        // so its shared model is not released by this hook.
        ThermoCorePlugin.getDefault().addLifecycleListener(new IThermoLifecycleListener() {
            
            @Override
            public void disconnectUI() throws Exception {
                if (currentAdapter != null) {
                    currentAdapter.stopListening();
                }
                
                WorkspaceManager.getInstance().getDesignStack().removeListener(designStackListener);
            }
        });
        
        // Builds the adapter for whichever project is current at start-up, or leaves both statics
        // null if none is.
        currentModelChanged();
    }
    
    /**
     * Obtains an existing ProjectModelSharingAdapter for the given Flex Project if it exists.
     * @param projectModel
     * @return the adapter, if one was created for the given projectModel, null otherwise
     */
    public static ProjectModelSharingAdapter getAdapter(IActionScriptProject projectModel) {
        // Matches by the underlying Eclipse project, not the wrapper object, so a different
        // wrapper for the same project still gets the current adapter.
        if (pointToSameProject(currentModel, projectModel)) {
            return currentAdapter;
        }
        else {
            return null;
        }
    }

    /**
     * Compares underlying projects by reference, so a new wrapper for the same project keeps the
     * existing adapter. On a real change the old adapter is disposed first, releasing its shared
     * model and listeners, before the new one is built. The new model's id is then published to
     * the UI model so consumers can find it.
     */
    private static void currentModelChanged() {
        IActionScriptProject newProject = UIModel.getInstance().getCurrentActionScriptProject();
        if (!pointToSameProject(currentModel, newProject)) {
            if (currentAdapter != null) {
                currentAdapter.dispose();
            }
            
            if (newProject != null) {
                currentModel = newProject;
                currentAdapter = new ProjectModelSharingAdapter(currentModel);
                
                // The lookup works only after the constructor has returned, because the
                // constructor is where newSharedModel registers this adapter.
                String id = SharedModelManager.getInstance().findModelId(currentAdapter.model);
                UIModel.getInstance().setCurrentProjectModel(id);
            }
            else {
                currentModel = null;
                currentAdapter = null;
            }
        }
    }
    
    /**
     * Runs once at the end of the constructor. A CoreException is only printed, so a failed walk
     * leaves the tree with whatever nodes were added before it.
     */
    private void loadAssetsForProject() {
        
        IProject project = currentModel.getProject();        
        if (project != null) {
            try {
                loadFileSystemAssets(project);
            
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }
    }
   
    /**
     * Recurses into every container but never adds a container itself. Each file is passed with
     * its own folder as parentPath and bracketUpdate true, so every file gets its own update
     * bracket. Files outside the admitted folders are dropped later by addAssetNode. A container
     * that no longer exists is skipped without error.
     */
    private void loadFileSystemAssets(IContainer container) throws CoreException {
        if (!container.exists()) {
            return;
        }
        
        IResource[] resources = container.members();

        for (int i = 0; i < resources.length; i++) {
            IResource resource = resources[i];

            if (resource instanceof IContainer) {
                loadFileSystemAssets((IContainer)resource);
            } else
            if (resource instanceof IFile) {
                IFile file = (IFile) resource;
                addAssetNode(file.getProjectRelativePath(), container.getProjectRelativePath(), true);
            }
        }
    }
    
    /**
     * componentsFolderCreated records whether the customComponents node is in the shared model;
     * only createComponentsFolder and deleteComponentsFolder write it. graphicsFolderId is set
     * when addAssetNode creates the src/assets/graphics node and cleared when a delta removes that
     * folder. While it is null, refresh2 treats optimized-graphics classes as ordinary components.
     */
    private boolean componentsFolderCreated = false;
    private String graphicsFolderId;
      
    /**
     * Ids of the component and graphics nodes added by refresh2; an id is removed when its node is
     * deleted there.
     */
    private ArrayList<String> componentIds = new ArrayList<String>();
    private ArrayList<String> graphicsIds = new ArrayList<String>();

    /**
     * Nodes currently shown, keyed by code-model class. refresh2 moves each class it still finds
     * into a fresh map and removes it from this one, so whatever is left afterwards is gone from
     * the project and has its node deleted.
     */
    private Map<IClass, ComponentDescriptor> componentList = 
        new HashMap<IClass, ComponentDescriptor>();
    private Map<IClass, ComponentDescriptor> graphicsList = 
        new HashMap<IClass, ComponentDescriptor>();

    /**
     * The trailing dot makes this a package match: "assets.graphics.Logo" matches, but
     * "assets.graphicsExtra.Logo" does not, because the character after "graphics" is 'E', not
     * '.'.
     */
    public static final String OPTIMIZED_GRAPHICS_PACKAGE = 
        "assets.graphics.";

    /**
     * The root and custom-components ids are fixed strings used as parent ids: top-level asset
     * folders hang off the root, and custom components hang off customComponents.
     */
    private static final String SHARED_MODEL_TYPE = "project";
    private static final String ROOT_NODE_ID = "root";
    private static final String CUSTOM_COMPONENTS_NODE_ID = "customComponents";

    /**
     * Property keys sent with each node; consumers read properties by these names, so renaming a
     * value changes what they see.
     */
    private static final String PROP_QNAME = "qualifiedClassName";
    private static final String PROP_DISPLAY_NAME = "displayName";
    private static final String PROP_ICON_CLASS = "iconClass";
    private static final String PROP_ICON_PATH = "iconPath";

    private static final String PROP_FILE_TYPE = "fileType";
    private static final String PROP_FILE_PATH = "filePath";

    private static final String PROP_PARENT_PATH = "parentPath";
    private static final String PROP_PARENT_ID = "parentId";

    /**
     * File size is sent as a double. isTopLevel and isExternalized are sent as the strings "true"
     * or "false".
     */
    private static final String PROP_FILE_SIZE = "fileSize";
    private static final String PROP_TOP_LEVEL = "isTopLevel";
    private static final String PROP_IS_EXTERNALIZED = "isExternalized";

    /**
     * model is fixed for the adapter's life. The two listener fields keep the registered instances
     * so stopListening can remove exactly those.
     */
    private final IActionScriptProject model;
    private final GenericModelProxyInterface proxyInterface;
    private final IComponentListChangeListener componentListChangeListener;
    private final IResourceChangeListener resourceChangeListener;
    
    public ComponentDescriptor getComponentDescriptor(String sharingId) {
        // Returns null for asset nodes, which are keyed by File, and for unknown ids.
        Object node = getNode(sharingId);
        if (node instanceof ComponentDescriptor) {
            return (ComponentDescriptor) node;
        }
        
        return null;
    }
    
    /**
     * Builds a fresh list by scanning every tracked item and keeping only descriptors, so asset
     * File keys are skipped and later refreshes do not change the returned list.
     */
    public Iterable<ComponentDescriptor> getAllDescriptors() {
        Set<Object> set = itemToId.keySet();
        ArrayList<ComponentDescriptor> descs = new ArrayList<ComponentDescriptor>();
        
        for (Object element : set) {
            if (element instanceof ComponentDescriptor) {
                descs.add((ComponentDescriptor) element);
            }
        }
        
        return descs;
    }
    
    public String getSharingId(ComponentDescriptor componentDescriptor) {
        return getId(componentDescriptor);
    }
    
    public void setExternalizedStateOnNode(IPath projectRelativePath, boolean isExternalized) {
        // Uses the project-relative File as the key, the same key addAssetNode registers, so a
        // path that never got a node sends nothing. Old and new values are sent as the same
        // string.
        String nodeId = getId(projectRelativePath.toFile());
        if(nodeId != null && nodeId.length() > 0) {
            proxyInterface.propertyChanged(nodeId, PROP_IS_EXTERNALIZED, String.valueOf(isExternalized), String.valueOf(isExternalized));
        }
    }
    
    /**
     * Adds the fixed folder node under root with node type "array", sets the flag, and asks the
     * library to open the folder by its display name. It is only called from refresh2 when the
     * first new component qualifies.
     */
    private void createComponentsFolder() {
        HashMap<String, Object> folderProps = 
            new HashMap<String, Object>();
        folderProps.put (PROP_FILE_TYPE, FOLDER_TYPE);
        folderProps.put (PROP_DISPLAY_NAME, COMPONENT_FOLDER_NAME);
        folderProps.put (PROP_TOP_LEVEL, "true");

        proxyInterface.nodeAdded
            (CUSTOM_COMPONENTS_NODE_ID, "array", CUSTOM_COMPONENTS_NODE_ID, 
             ROOT_NODE_ID, "", "", folderProps, null);
        
        componentsFolderCreated = true;
        LibraryFlexInterface.getInstance().openNamedFolder
            (ThermoMessages.getString("Library.ComponentsFolderFriendlyName"));
    }
    
    /**
     * Clearing the flag lets the next refresh2 recreate the folder when a component appears again.
     */
    private void deleteComponentsFolder() {
        proxyInterface.nodeDeleted(CUSTOM_COMPONENTS_NODE_ID);
        componentsFolderCreated = false;
    }
    
    /**
     * proxyInterface must be assigned before refresh2 runs, since refresh2 sends every change
     * through it. The root node is added before refresh2 so top-level folders and the
     * custom-components folder have a parent. The listeners are registered after this first build,
     * refresh2 runs again, and then loadAssetsForProject adds files from the whole project.
     */
    private ProjectModelSharingAdapter(final IActionScriptProject flexProject) {
        super(flexProject);
        model = flexProject;
        refresh();
        proxyInterface = (GenericModelProxyInterface)SharedModelManager.getInstance().newSharedModel(SHARED_MODEL_TYPE, this);
        proxyInterface.beginUpdate();
        proxyInterface.nodeAdded(ROOT_NODE_ID, "instance", ROOT_NODE_ID, "", "", "", new HashMap<String,Object>(), new HashMap<String,Object>());
        proxyInterface.endUpdate();
        
        refresh2();
        
	    // Notifications for every project arrive here; only those for this adapter's project
	    // trigger refresh2.
	    componentListChangeListener = new IComponentListChangeListener() {
	        @Override
	        public void notifyComponentsChanged(final IActionScriptProject project) {
	            if (pointToSameProject(model, project)) {
	                refresh2();
	            }
	        }
	    };
	    ComponentConfigManager.getInstance().addComponentListChangeListener(componentListChangeListener);
	    
	    // The top-level children of a workspace delta are project deltas. A matching one is
	    // replayed later on the SWT display thread. currentAdapter is captured now and compared
	    // when the runnable runs, so a delta queued before a project switch is dropped if the
	    // adapter has changed by then.
	    resourceChangeListener = new IResourceChangeListener() {            
	        @Override
	        public void resourceChanged(IResourceChangeEvent event) {
	            assert model != null;            
	            IResourceDelta delta = event.getDelta();
	            
	            if (delta != null) {
	                IResourceDelta[] projects = delta.getAffectedChildren();
	                for (int i = 0; i < projects.length; i++) {
	                    // This is the IResourceDelta overload, which compares projects with equals
	                    // rather than by reference.
	                    if(pointToSameProject(model, projects[i])) {
	                        final IResourceDelta projDelta = projects[i];
	                        final ProjectModelSharingAdapter adapter = currentAdapter;
	                        Display.getDefault().asyncExec(new Runnable() {
	                            @Override
	                            public void run() {
	                                if (currentAdapter == adapter) {
	                                    collectFileDeltas(projDelta, null);
	                                }
	                            }
	                        });
	                    }
	                }
	            }
	        }
	    };
	    ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener);  
	    refresh2();
	    loadAssetsForProject();
	}

    @Override
    protected void dispose() {
        stopListening();
        
        SharedModelManager.getInstance().releaseSharedModel(model);
        ComponentConfigManager.getInstance().deleteComponentCategoryList(model);
        
        super.dispose();
    }
    
    /*
     *  Stop listening to changes in the project
     */
    private void stopListening() {
        ComponentConfigManager.getInstance().removeComponentListChangeListener(componentListChangeListener);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
    }

    /**
     * Unlike loadFileSystemAssets, this adds folders as well as files. A folder is added before
     * its contents, so its id exists when the children look up their parent. bracketUpdate is
     * false because refresh2 already holds an open update. A CoreException is printed, and the
     * rest of that folder is skipped.
     */
    private void getAssets(IContainer node)
    {
        try {
            for (IResource child : node.members()) {
                if (child instanceof IContainer) {
                    addAssetNode(child.getProjectRelativePath(), node.getProjectRelativePath(), false);
                    getAssets((IContainer)child);
                }
                else {
                    addAssetNode(child.getProjectRelativePath(), node.getProjectRelativePath(), false);   
                }
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs inside one update bracket. First it adds the folders directly under the first source
     * container's assets folder, and their contents. Then it reconciles the custom and
     * optimized-graphics component nodes against the project's current component category list.
     */
    protected void refresh2() {
        proxyInterface.beginUpdate();
        
        HashMap<String,Object> folderProps = 
            new HashMap<String,Object>();

        folderProps.put(PROP_FILE_TYPE, FOLDER_TYPE);
        folderProps.put(PROP_DISPLAY_NAME, COMPONENT_FOLDER_NAME);
        folderProps.put(PROP_TOP_LEVEL, "true");
        
        IContainer root = model.getSourceContainers()[0];
               
        assert root!=null;
        IContainer assets = root.getFolder(new Path("assets"));
        
        boolean shouldOpen = false;
        
        // Only containers directly under assets are added here, with a null parent, so they become
        // top-level nodes under root. Loose files in assets are not visited. A folder is added
        // only when it has no id yet, but getAssets always runs, and addAssetNode skips nodes that
        // already exist.
        if (assets.exists()) {
            try {
                for (IResource child : assets.members()) {
                    if (child instanceof IContainer) {
                        if(getId(child.getProjectRelativePath().toFile()) == null) {
                            addAssetNode(child.getProjectRelativePath(), null, false); 
                        }
                        getAssets((IContainer)child);
                    }
                }
            }
            catch (CoreException e) {
                GlobalLog.log("Error refreshing shared project model", e);
            }
        }
        
        ComponentCategoryList list = ComponentConfigManager.getInstance().getComponentCategoryList(model);
        ComponentCategory customComponents = list.getCustomComponents();
        Map<IClass, ComponentDescriptor> newCompList = 
            new HashMap<IClass, ComponentDescriptor>();
        Map<IClass, ComponentDescriptor> newGraphsList = 
            new HashMap<IClass, ComponentDescriptor>();
        if (customComponents != null) {
            for (ComponentDescriptor descriptor : customComponents.getComponents()) {
                Map<String, Object> props = new HashMap<String, Object>();
                IClass cmClass;
                
                // Every code-model call on the class runs under the CMFactory lock. A continue
                // leaves the synchronized block and releases the lock.
                synchronized (CMFactory.getLockObject()) {
                    cmClass = descriptor.getComponentClass();
                    
                    // Classes failing these checks are put in neither new map, so if one was shown
                    // before, its node is deleted below.
                    if (cmClass == null ||
                            !NameUtils.isValidComponentName(cmClass.getName()) ||
                            !NameUtils.isValidComponentPath(cmClass.getContainingFilePath())) {
                        continue;
                    }
                    
                    // Optimized graphics go under the graphics folder only while that folder's
                    // node exists; otherwise they fall through to the custom-component checks. A
                    // class already shown is carried over unchanged. A new one gets a node whose
                    // parent comes from getParentDirId, which first creates any missing subfolder
                    // nodes.
                    if (descriptor.getFullyQualifiedClassName().startsWith(OPTIMIZED_GRAPHICS_PACKAGE) && 
                            graphicsFolderId != null) {
                        if (graphicsList.containsKey(cmClass)) {
                            newGraphsList.put(cmClass, graphicsList.get(cmClass));
                            graphicsList.remove(cmClass);
                            continue;
                        }
                        else {
                            props.put(PROP_QNAME, cmClass.getQualifiedName());
                            props.put(PROP_ICON_CLASS, cmClass.getQualifiedName());
                            props.put(PROP_DISPLAY_NAME, descriptor.getDisplayName());
                            props.put(PROP_ICON_PATH, descriptor.getIconPath());
                            
                            String parent = getParentDirId(descriptor);
                            proxyInterface.nodeAdded
                                (getOrCreateId(descriptor), "instance", 
                                 descriptor.getDisplayName(), parent, "", "", props, null);
                            newGraphsList.put(cmClass, descriptor);
                            graphicsIds.add(getId(descriptor));
                            continue;
                        }
                    }
                    
                    // An existing component is carried over with props left empty, so the block
                    // below skips it. A new one gets its qualified name, and an icon class that is
                    // the host component class for Skin subclasses and the class itself otherwise.
                    if (isValidCustomComponent(cmClass)) {
                        if (componentList.containsKey(cmClass)) {
                            newCompList.put(cmClass, componentList.get(cmClass));
                            componentList.remove(cmClass);
                        }
                        else {
                            props.put(PROP_QNAME, 
                                      cmClass.getQualifiedName());
                            if (cmClass.isInstanceOf("spark.components.supportClasses.Skin")) {
                                String hostComponentClassName = CodeModelUtils.getHostComponentClass(cmClass);
                                props.put(PROP_ICON_CLASS, hostComponentClassName);
                            }
                            else {
                                props.put(PROP_ICON_CLASS, cmClass.getQualifiedName());
                            }
                        }
                    }
                } // end synchronized CMFactory.getLockObject()
                
                // Only new valid components reach this point. The folder node is created on the
                // first one. shouldOpen is set even if the compatibility check then rejects the
                // component. A rejected component is not put in newCompList, so each later
                // refresh2 treats it as new again.
                if (props.containsKey(PROP_QNAME)) {
                    if (!componentsFolderCreated) {
                        createComponentsFolder();
                    }
                    shouldOpen = true;
                    props.put(PROP_DISPLAY_NAME, descriptor.getDisplayName()); 
                    props.put(PROP_ICON_PATH, descriptor.getIconPath());
                    
                    PartialCompatibilityManager pcm = 
                        WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
                    if (pcm.isCompatible(descriptor.getFullyQualifiedClassName()).equals(PartialCompatibilityManager.IsCompatibleResult.COMPATIBLE)) {
                        proxyInterface.nodeAdded
                            (getOrCreateId(descriptor), 
                             "instance", 
                             descriptor.getDisplayName(),
                             CUSTOM_COMPONENTS_NODE_ID,
                             "", "", 
                             props,
                             null);
                        
                        componentIds.add(getId(descriptor));
                        newCompList.put(cmClass, descriptor);
                    }
                }
            }
        }
        
        // Entries left in componentList are components no longer reported. Each one's node is
        // deleted and its id forgotten before the new map replaces the old contents.
        for (IClass key : componentList.keySet()) {
            ComponentDescriptor desc = componentList.get(key);

            String id = getId(desc);
            if (id!=null) {
                proxyInterface.nodeDeleted(id);                        
            }
            componentIds.remove(id);
            Object item = getNode(id);
            forget(item);
        }
        componentList.clear();
        componentList.putAll(newCompList);

        // For example, when the last custom component is removed, the map is empty after the swap
        // while the flag is still true, so the folder node is deleted.
        if (componentList.size() == 0 && componentsFolderCreated) {
            deleteComponentsFolder();
        }

        // Same reconciliation for optimized-graphics nodes; their parent folders are left in
        // place.
        for (IClass key : graphicsList.keySet()) {
            ComponentDescriptor desc = graphicsList.get(key);

            String id = getId(desc);
            if (id!=null) {
                proxyInterface.nodeDeleted(id);                        
            }
            graphicsIds.remove(id);
            Object item = getNode(id);
            forget(item);
        }
        graphicsList.clear();
        graphicsList.putAll(newGraphsList);

        if (shouldOpen) {
            LibraryFlexInterface.getInstance().openNamedFolder(ThermoMessages.getString("Library.ComponentsFolderFriendlyName"));
        }
        
        // Closes the bracket opened at the start, which the nested addAssetNode calls made with
        // bracketUpdate false rely on.
        proxyInterface.endUpdate();
    }
    
    private void collectFileDeltas(IResourceDelta delta, IPath parentPath)
    {
        // Walks a project's delta tree. The project level changes nothing. A folder is added or
        // removed, then its children are visited with the folder as parentPath. A file is added or
        // removed and the walk stops there. CHANGED kinds only pass the walk down. For example,
        // adding src/assets/images/a.png reaches the file with parentPath src/assets/images and
        // calls addAssetNode with bracketUpdate true.
        switch (delta.getResource().getType())
        {
            case IResource.PROJECT:
                break;
                
            case IResource.FOLDER:                          
                IPath fpath = delta.getProjectRelativePath(); 
                
                if (fpath.isValidPath(fpath.toString())) {
                    if (delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.ADDED_PHANTOM) {
                        addAssetNode(fpath, parentPath, true);
                    }
                    else if (delta.getKind() == IResourceDelta.REMOVED || delta.getKind() == IResourceDelta.REMOVED_PHANTOM) {
                        // Clearing the graphics id when that folder is removed makes later
                        // refresh2 runs stop nesting graphics under a node that no longer exists.
                        if(graphicsFolderId != null && getId(fpath.toFile()) != null && getId(fpath.toFile()).equals(graphicsFolderId)) {
                            graphicsFolderId = null;
                        }
                        removeAssetNode(fpath, parentPath);
                    }
                }
                
                break;

            case IResource.FILE:
                IPath path = delta.getProjectRelativePath();

                if (!path.isValidPath(path.toString())) {
                    return;
                }
                    
                if (delta.getKind() == IResourceDelta.ADDED || delta.getKind() == IResourceDelta.ADDED_PHANTOM) {                    
                    addAssetNode(path, parentPath, true);
                } else if (delta.getKind() == IResourceDelta.REMOVED || delta.getKind() == IResourceDelta.REMOVED_PHANTOM) {
                    removeAssetNode(path, parentPath);
                }

                return;

            default:
                return;
        }

        IResourceDelta[] children = delta.getAffectedChildren();

        for (int i = 0; i < children.length; i++) {
            collectFileDeltas (children[i], delta.getProjectRelativePath());
        }
    }
    
    /**
     * Adds asset Folder/file to consumers by calling the nodeAdded method on theIGenericSharedModel
     * 
     * @param projectRelativePath project path of the element to add
     * @param parentPath project path of the parent element; can be null
     * @param bracketUpdate whether to call beginUpdate()/endUpdate() around the nodeAdded() call
     */
    private void addAssetNode(IPath projectRelativePath, IPath parentPath, boolean bracketUpdate) 
    {
        /*
         * Supported at this moment are only folders from the following directories:
         * Path to the component library directory:      src/components 
         * Path to the graphics directory:               src/assets/graphics
         * Path to the images directory:                 src/assets/images
         * Path to the media directory:                  src/assets/media
         * 
         * Other folders or files will not be instantiated in the UI model.
         */
        if (!isValidPathFolderSrc(projectRelativePath)) {
            return;
        } 
        // The pattern's dots match any character, so any last segment starting "PrivateData" and
        // ending in "mxml" is skipped.
        if (projectRelativePath.lastSegment() != null && projectRelativePath.lastSegment().matches("PrivateData.*.mxml")) {
            return;
        }
        // Supported asset files take this branch. Extensionless paths are treated as folders in
        // the next branch, and files with any other extension are dropped. Because
        // isValidPathFolderSrc admits only extensionless paths under src/components, files there
        // never get nodes.
        if (ImportManager.isSupportedAssetFileType(projectRelativePath.toFile())) {
            String displayName = projectRelativePath.lastSegment();
            IPath fullPath = new Path(model.getProject().getLocation().toOSString());    // OSString ok
            fullPath = fullPath.append(projectRelativePath);

            if (!projectRelativePath.toString().startsWith(SOURCE_FOLDER_PATH)) {
                return;
            }

            // File-node properties; fileType here is the extension.
            assetProps = new HashMap<String, Object>();
            assetProps.put(PROP_DISPLAY_NAME, displayName);
            assetProps.put(PROP_FILE_TYPE, projectRelativePath.getFileExtension());
            assetProps.put(PROP_FILE_PATH, fullPath.toString());
            if (parentPath != null) {
                assetProps.put(PROP_PARENT_PATH, parentPath.toString());
                assetProps.put(PROP_TOP_LEVEL, "false");
            }
            else {
                assetProps.put(PROP_TOP_LEVEL, "true");
            }
            String parentNodeId = (parentPath != null) ? getId(parentPath.toFile()) : ROOT_NODE_ID;
            assetProps.put(PROP_PARENT_ID, parentNodeId);
            // File.length returns 0 for a missing file, so a file deleted meanwhile is sent with
            // size 0.0.
            double fileSize = fullPath.toFile().length();
            assetProps.put(PROP_FILE_SIZE, fileSize);
            boolean isAssetExternalized = ExternalizedAssetManager.getInstance().isExternalized(fullPath);
            assetProps.put(PROP_IS_EXTERNALIZED, String.valueOf(isAssetExternalized));
            

            // Properties are built every time, but the node is added only when the path has no id
            // yet, so repeated walks or deltas do not duplicate it.
            if(getId(projectRelativePath.toFile()) == null) {
                if(bracketUpdate) {
                    proxyInterface.beginUpdate();
                }
                proxyInterface.nodeAdded(getOrCreateId(projectRelativePath.toFile()), "instance", displayName, parentNodeId, "", "", (Map<String,Object>) assetProps, null);
                if(bracketUpdate) {
                    proxyInterface.endUpdate();
                }
            }
        } 
        else if (projectRelativePath.getFileExtension() == null) { 
            // Folder branch. The assets folder, the components folder and anything under the com
            // folder are refused. Renaming uses full-string matches, so "images" gets the friendly
            // name but "myimages" keeps its own name.
            String displayName = projectRelativePath.lastSegment();
            IPath fullPath = new Path(model.getProject().getLocation().toOSString());    // OSString ok
            fullPath = fullPath.append(projectRelativePath);

            if (!projectRelativePath.toString().startsWith(SOURCE_FOLDER_PATH)) {
                return;
            } else if (projectRelativePath.toString().equals(ASSETS_FOLDER_PATH)) {
                return;
            } else if (projectRelativePath.toString().equals(COMPONENTS_FOLDER_PATH)) {
                return;                
            } else if (new Path(ADOBE_FOLDER_PATH).isPrefixOf (projectRelativePath)) {
                return;
            }
            
            /* For the folders with standard names, use design names. */
            if (displayName.matches("images"))
                displayName = ThermoMessages.getString("Library.ImagesFolderFriendlyDisplayName");
            else if (displayName.matches("media"))
                displayName = ThermoMessages.getString("Library.MediaFolderFriendlyDisplayName");
            else if (displayName.matches("graphics"))
                displayName = ThermoMessages.getString("Library.OptimizedFolderFriendlyGraphicsDisplayName");
                        
            assetProps = new HashMap<String, Object>();
            assetProps.put(PROP_DISPLAY_NAME, displayName);
            assetProps.put(PROP_FILE_TYPE, FOLDER_TYPE);
            assetProps.put(PROP_FILE_PATH, fullPath.toString());
            
            if (parentPath != null) {
                assetProps.put(PROP_PARENT_PATH, parentPath.toString());
                // A folder directly in src/assets counts as top-level even when a parent is given,
                // like the ones refresh2 adds with a null parent.
                assetProps.put(PROP_TOP_LEVEL, parentPath.toString().equals(ASSETS_FOLDER_PATH) ? "true" : "false");
            }
            else {
                assetProps.put(PROP_TOP_LEVEL, "true");
            }
                
            String parentNodeId = (parentPath != null) ? getId(parentPath.toFile()) : ROOT_NODE_ID;
            // src/assets itself never gets a node, so a folder such as src/assets/images falls
            // back to root as its parent here.
            if (parentNodeId == null)
                parentNodeId = ROOT_NODE_ID;
            
            assetProps.put (PROP_PARENT_ID, parentNodeId);
            
            /* If the folder node for this path doesn't exist, create it. */
            if(getId(projectRelativePath.toFile()) == null) {
                String id = getOrCreateId(projectRelativePath.toFile());
                if(bracketUpdate) {
                    proxyInterface.beginUpdate();
                }
                proxyInterface.nodeAdded(id, "instance", displayName, parentNodeId, "", "", (Map<String,Object>) assetProps, null);
                if(bracketUpdate) {
                    proxyInterface.endUpdate();
                }      
                
                /* Remember the id of the graphics folder node. */
                if (projectRelativePath.toString().equals(GRAPHICS_FOLDER_PATH)) {
                    graphicsFolderId = id;
                    LibraryFlexInterface.getInstance().openNamedFolder(ThermoMessages.getString("Library.OptimizedFolderFriendlyGraphicsDisplayName"));
                } else {
                    LibraryFlexInterface.getInstance().openNamedFolder(displayName);
                }
            }
        }
    }
   
    /**
     * Removes an asset folder/file node from consumers by calling the nodeDeleted method on the shared model
     * and forgets its id.
     * @param path project path of the element to delete
     */
    private void removeAssetNode(IPath path, IPath parentPath) {
        // Only supported asset files and extensionless paths can have asset nodes, so other paths
        // are ignored, as are paths with no id. Deleting the node and forgetting its File key
        // happen inside one update bracket.
        if (ImportManager.isSupportedAssetFileType(path.toFile()) ||
                path.getFileExtension() == null) {
            String id = getId(path.toFile());

            if (id != null) {
                proxyInterface.beginUpdate();
                proxyInterface.nodeDeleted(id);
                forget(path.toFile());
                proxyInterface.endUpdate();
            }
        }
    }

    /**
     * Excludes subclasses of the application and item-renderer classes, and classes whose
     * containing file has a "swc" extension, compared case-insensitively. refresh2 calls this
     * while it holds the CMFactory lock.
     */
    private synchronized boolean isValidCustomComponent(IClass cmClass)
    {
        if (cmClass.isInstanceOf("spark.components.Application") ||
                cmClass.isInstanceOf("spark.components.supportClasses.ItemRenderer")) {
            return false;
        }
        
        IPath containingPath = new Path(cmClass.getContainingFilePath());
        
        if ("swc".equalsIgnoreCase(containingPath.getFileExtension())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Finds the component's source folder and creates a node for each folder level below
     * src/assets/graphics. For example, src/assets/graphics/a/b gives the relative path a/b. It
     * adds a with parent graphics, then b with parent a, parents first, and returns b's id. A file
     * directly in the graphics folder runs no iterations and returns the graphics folder id.
     */
    private String getParentDirId (ComponentDescriptor comp)
    {
        IFile sourceFile;
        
        // The code-model path is read under the lock; it is mapped to a workspace file so
        // project-relative paths can be taken from it.
        synchronized (CMFactory.getLockObject()) {
            IPath compPath = new Path(comp.getComponentClass().getContainingSourceFilePath());
            sourceFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(compPath);
        }
        
        IPath projectRelativePath = sourceFile.getProjectRelativePath().removeLastSegments(1);
        int segs = projectRelativePath.matchingFirstSegments(new Path(GRAPHICS_FOLDER_PATH));
        IPath graphicsRelativePath = projectRelativePath.removeFirstSegments(segs);
        
        for (int i = 0; i < graphicsRelativePath.segmentCount(); i++) {
            int segCnt = graphicsRelativePath.segmentCount();
            addAssetNode(projectRelativePath.removeLastSegments(segCnt - (i + 1)), 
                         projectRelativePath.removeLastSegments(segCnt - i), 
                         false);
        }
                    
        return getId(projectRelativePath.toFile());
    }
    
    /**
     * Compares IProject references, so two nulls, or a null wrapper and a wrapper with no project,
     * count as the same project.
     */
    private static boolean pointToSameProject(IActionScriptProject flexProj1, IActionScriptProject flexProj2) {
        IProject proj1 = (flexProj1 == null) ? null : flexProj1.getProject();
        IProject proj2 = (flexProj2 == null) ? null : flexProj2.getProject();
        
        if(proj1 == proj2) {
            return true;
        } else {
            return false;
        }
    }
   
    /**
     * proj must not be null. A null project on both sides counts as a match; otherwise equals
     * decides.
     */
    private static boolean pointToSameProject(IActionScriptProject proj, IResourceDelta delta) {
        IProject eclipseProj1 = proj.getProject();
        IProject eclipseProj2 = delta.getResource().getProject();
        
        if (eclipseProj1 == null) {
            if (eclipseProj2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return eclipseProj1.equals(eclipseProj2);
        }
    }

    /**
     * Compares each path's leading segments with a prefix. If the path is shorter than the prefix,
     * uptoSegment returns the whole path, which cannot equal the prefix. For example,
     * src/components/ui is true, src/components/Button.mxml is false because it has an extension,
     * src/assets/graphics/x.fxg is true, and src/assets alone is false.
     */
    private static boolean isValidPathFolderSrc(IPath path) {
        IPath componentsPath = new Path(COMPONENTS_FOLDER_PATH);
        IPath graphicsPath = new Path(GRAPHICS_FOLDER_PATH);        
        IPath imagesPath = new Path(IMAGES_FOLDER_PATH);
        IPath mediaPath = new Path(MEDIA_FOLDER_PATH);
        
        if (path.uptoSegment(componentsPath.segmentCount()).equals(componentsPath)) {
            return path.getFileExtension() == null;
        } else if (path.uptoSegment(graphicsPath.segmentCount()).equals(graphicsPath)) {
            return true;
        } else if (path.uptoSegment(imagesPath.segmentCount()).equals(imagesPath)) {
            return true;
        } else if (path.uptoSegment(mediaPath.segmentCount()).equals(mediaPath)) {
            return true;
        } else {
            return false;
        }
    }
}
