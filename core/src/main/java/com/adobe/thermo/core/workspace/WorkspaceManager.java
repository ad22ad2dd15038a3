/*
 * Owns the design stack of frames, tracks every shared document model it hands out, and switches
 * between the Welcome, Design and Code perspectives. open pushes a document frame and close pops
 * all frames. editItemInPlace pushes frames for skins or components, and each push shares the
 * frame's models through MXMLModelSharingAdapter until the pop unshares them. Models from
 * getBaseModelForProjectFile drive saving, committing and resyncing, and are dropped when their
 * project closes or is deleted. Selection managers are looked up per model view, with a base model
 * redirected to its stack frame's view.
 */
package com.adobe.thermo.core.workspace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.MXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignSelection;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.models.UIModel;

/**
 * The documents of the design workspace: the design stack (the open document and the items edited in
 * place), their models, selections and saving, and the Design/Code workspaces.
 */
public class WorkspaceManager
{
	/**
	 * The ordinals index PERSPECTIVES, so the order of these constants must match that array.
	 */
	public enum UIWorkspaceType { WELCOME, DESIGN, CODE }

	/** Where the source of a component's skin, item renderer or definition is (written by the application part). */
	public interface ISkinHelper
	{
		IFile getSkinSourceInProject(IComponentInstance component);
		IFile getItemRendererSourceInProject(IComponentInstance component);
		IFile ensureItemRendererSourceExistsInProject(IComponentInstance component);
		IFile getComponentDefinitionSourceInProject(IComponentInstance component);
		IFile getVisualDefinitionSourceInProject(IComponentInstance component);
		void removeObsoletePropertiesInCurrentState(IComponentInstance component) throws ModelEditException;
		boolean checkRequiredSkinPartsAssigned();
	}

	public interface IFlexAlertHelper
	{
		void showError(String title, String message);
	}

	/** Told before a document model is saved with fixing. */
	public interface IPreSaveProcessor
	{
		void aboutToSave(IBaseMXMLModel model);
	}

	/** A view of a document apart from the art board, with the selection carried over into it. */
	public static class ModelView
	{
		public final IStatefulMXMLModel model;
		public final List<IInstance> selection;

		public ModelView(IStatefulMXMLModel model, List<IInstance> selection)
		{
			this.model = model;
			this.selection = selection;
		}
	}

	/** A component found again by its place in the document after edits that replaced its item. */
	public static class StableComponentReference
	{
		private IComponentInstance myItem;
		private IMXMLModel myModel;
		private List<Integer> myPath = new ArrayList<Integer>();

		/**
		 * Records each ancestor's index in its parent's children, root first. Example: the second
		 * child of the root's third child is stored as [2, 1].
		 */
		public StableComponentReference(IComponentInstance item)
		{
			myItem = item;
			myModel = item.getModel();
			for (IMXMLItem i = item; i.getParent() != null; i = i.getParent())
				myPath.add(0, i.getParent().getChildren().indexOf(i));
		}

		/**
		 * Returns the same object while the model still contains it. Otherwise it walks the
		 * recorded indexes down from the current root, giving null when an index is out of range
		 * or the item reached is not a component instance.
		 */
		public IComponentInstance get()
		{
			if (myModel.contains(myItem))
				return myItem;
			IMXMLItem i = myModel.getRoot();
			for (int index : myPath)
			{
				if (i == null || index < 0 || index >= i.getChildren().size())
					return null;
				i = i.getChildren().get(index);
			}
			return i instanceof IComponentInstance ? (IComponentInstance)i : null;
		}

		/**
		 * Sets the fields to null, so get must not be called after close.
		 */
		public void close()
		{
			myItem = null;
			myModel = null;
			myPath = null;
		}
	}

	/** The text documents of MXML files, shared with the editors through the file buffers. */
	public static class DocumentManager
	{
		private final Set<IFile> myConnected = new HashSet<IFile>();

		/**
		 * Connects each file to the shared text file buffer manager only once and remembers it in
		 * myConnected; because connect is reference-counted, repeated calls do not add
		 * connections. The cast requires the buffer's document to be an MXMLDocument, and a
		 * ClassCastException follows otherwise.
		 */
		public MXMLDocument getDocument(IFile file) throws CoreException
		{
			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			synchronized (myConnected)
			{
				if (!myConnected.contains(file))
				{
					manager.connect(file.getFullPath(), LocationKind.IFILE, null);
					myConnected.add(file);
				}
			}
			return (MXMLDocument)manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
		}
	}

	private class Frame implements IDesignStackFrame
	{
		private final IStatefulMXMLModel myModel;
		private final IComponentInstance myInstance;
		private final String myName;
		private final boolean myOffscreen;

		Frame(IStatefulMXMLModel model, IComponentInstance instance, String name, boolean offscreen)
		{
			myModel = model;
			myInstance = instance;
			myName = name;
			myOffscreen = offscreen;
		}

		public IStatefulMXMLModel getModel() { return myModel; }
		public IComponentInstance getInstance() { return myInstance; }
		public String getName() { return myName; }
		public boolean isOffscreen() { return myOffscreen; }
		/**
		 * Delegates to the static lookup, so a frame's selection follows the same redirection as
		 * any other model's.
		 */
		public ISelectionManager getSelectionManager() { return WorkspaceManager.getSelectionManager(myModel); }
	}

	private class DesignStack implements IDesignStack
	{
		private final List<IDesignStackFrame> myFrames = new ArrayList<IDesignStackFrame>();
		/**
		 * The list is copy-on-write, so a listener may add or remove listeners while being
		 * notified without breaking the iteration.
		 */
		private final CopyOnWriteArrayList<IDesignStackListener> myListeners = new CopyOnWriteArrayList<IDesignStackListener>();
		/**
		 * Holds the priority of each added listener and is read to place listeners added later.
		 */
		private final Map<IDesignStackListener, Integer> myPriorities = new HashMap<IDesignStackListener, Integer>();

		public List<IDesignStackFrame> getFrames() { return new ArrayList<IDesignStackFrame>(myFrames); }
		public int size() { return myFrames.size(); }
		public boolean isEmpty() { return myFrames.isEmpty(); }
		public IDesignStackFrame peek() { return myFrames.isEmpty() ? null : myFrames.get(myFrames.size() - 1); }

		/** The frame's model and its base model are shared with the movies while the frame is on the stack. */
		void push(IDesignStackFrame frame)
		{
			MXMLModelSharingAdapter.share(frame.getModel());
			MXMLModelSharingAdapter.share(frame.getModel().getBaseModel());
			// The frame is added and listeners are told only after both its model and its base
			// model are shared.
			myFrames.add(frame);
			for (IDesignStackListener l : myListeners)
				l.framePushed(frame);
		}

		/**
		 * Listeners that also implement IDesignStackListener2 first see the frame still on top. It
		 * is then removed and the plain pop callbacks follow, and only after them are its models
		 * unshared, so every listener can still reach them through the sharing. On an empty stack
		 * this returns null and tells no one.
		 */
		public IDesignStackFrame pop()
		{
			IDesignStackFrame frame = peek();
			if (frame == null)
				return null;
			for (IDesignStackListener l : myListeners)
				if (l instanceof IDesignStackListener2)
					((IDesignStackListener2)l).frameAboutToPop(frame);
			myFrames.remove(myFrames.size() - 1);
			for (IDesignStackListener l : myListeners)
				l.framePopped(frame);
			MXMLModelSharingAdapter.unshare(frame.getModel());
			MXMLModelSharingAdapter.unshare(frame.getModel().getBaseModel());
			return frame;
		}

		/**
		 * Looks first for the exact model object, then for any frame whose model has the same base
		 * model, bottom frame first. Example: passing a base model matches the frame whose
		 * stateful view has that base.
		 */
		public IDesignStackFrame getFrameForModel(IMXMLModel model)
		{
			for (IDesignStackFrame f : myFrames)
				if (f.getModel() == model)
					return f;
			for (IDesignStackFrame f : myFrames)
				if (model != null && f.getModel().getBaseModel() == model.getBaseModel())
					return f;
			return null;
		}

		public void addListener(IDesignStackListener listener) { addListener(listener, 0); }

		/**
		 * Keeps the list ordered by descending priority and places a new listener after every
		 * listener of equal or higher priority, so equal priorities are told in the order they
		 * were added. Example: with priorities 5, 0, 0 present, a new 0 goes last and a 3 goes
		 * second. A listener already present keeps its first priority.
		 */
		public synchronized void addListener(IDesignStackListener listener, int priority)
		{
			if (myListeners.contains(listener))
				return;
			myPriorities.put(listener, priority);
			int i = 0;
			while (i < myListeners.size() && myPriorities.get(myListeners.get(i)) >= priority)
				i++;
			myListeners.add(i, listener);
		}

		public void removeListener(IDesignStackListener listener) { myListeners.remove(listener); }
	}

	private static final WorkspaceManager ourInstance = new WorkspaceManager();
	private static final String WELCOME_VIEW = "com.adobe.thermo.welcome.WelcomePanel";
	/** The perspectives of the workspaces (the Welcome workspace has none). */
	private static final String[] PERSPECTIVES = { null, "com.adobe.thermo.workspace.DesignWorkspace", "com.adobe.thermo.workspace.CodeWorkspace" };

	private final DesignStack myDesignStack = new DesignStack();
	/**
	 * Every shared model handed out by getBaseModelForProjectFile, in the order first requested;
	 * guarded by synchronizing on the set itself.
	 */
	private final Set<IBaseMXMLModel> myOpenModels = new LinkedHashSet<IBaseMXMLModel>();
	private final List<IPreSaveProcessor> myPreSaveProcessors = new CopyOnWriteArrayList<IPreSaveProcessor>();
	/**
	 * One PartialCompatibilityManager per project, made lazily by
	 * getCurrentPartialCompatibilityManager.
	 */
	private final Map<IProject, PartialCompatibilityManager> myCompatibilityManagers = new HashMap<IProject, PartialCompatibilityManager>();
	private final DocumentManager myDocumentManager = new DocumentManager();
	private ISkinHelper mySkinHelper;
	/**
	 * Starts as Welcome, and only setWorkspace changes it.
	 */
	private UIWorkspaceType myWorkspace = UIWorkspaceType.WELCOME;

	private WorkspaceManager()
	{
		// the models of a project that is closed or deleted are no longer open (a project of the name made later has its own)
		ResourcesPlugin.getWorkspace().addResourceChangeListener(e -> {
			synchronized (myOpenModels)
			{
				// For these event types the event's resource is the closing or deleted project;
				// models without a file are kept.
				myOpenModels.removeIf(m -> m.getFile() != null && m.getFile().getProject().equals(e.getResource()));
			}
		}, IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	public static WorkspaceManager getInstance()
	{
		return ourInstance;
	}

	// ---- design stack

	public IDesignStack getDesignStack()
	{
		return myDesignStack;
	}

	public IDesignStackFrame createModelDesignStackFrame(IStatefulMXMLModel model, IComponentInstance instance, String name, boolean offscreen)
	{
		return new Frame(model, instance, name, offscreen);
	}

	/** Opens the file as the document of the design stack, in place of any open one, in the Design workspace. */
	public void open(IFile file)
	{
		// Popping any open frames first sets Welcome when there were some. The document then
		// switches to Design only when Welcome is current, so another current workspace is kept.
		// If the file cannot be read, the stack stays empty.
		close();
		IBaseMXMLModel base = getBaseModelForProjectFile(file);
		if (base == null)
			return;
		// The root frame has no instance and is named after the file's class.
		myDesignStack.push(new Frame(StatefulMXMLModelFactory.getStatefulModel(base), null, className(file), false));
		if (myWorkspace == UIWorkspaceType.WELCOME)
			setWorkspace(UIWorkspaceType.DESIGN);
	}

	/** Pops every frame; with no document the Welcome workspace is current. */
	public void close()
	{
		// Returns early on an empty stack, so closing nothing does not switch the workspace.
		if (myDesignStack.isEmpty())
			return;
		while (!myDesignStack.isEmpty())
			myDesignStack.pop();
		setWorkspace(UIWorkspaceType.WELCOME);
	}

	/** The MXML file that defines the item's look (skin or component), or null. */
	private IFile getEditInPlaceFile(IComponentInstance item)
	{
		// With a skin helper installed, its visual definition lookup is used; otherwise the file
		// that defines the item's class. Only files with the exact extension mxml qualify. A file
		// already on the stack is refused, so a document is never stacked twice and an item is not
		// edited inside its own definition.
		IFile file = mySkinHelper != null ? mySkinHelper.getVisualDefinitionSourceInProject(item)
			: ModelUtils.getDefinitionFile(item.getModel().getContext(), item.getAsClass());
		if (file == null || !"mxml".equals(file.getFileExtension()))
			return null;
		for (IDesignStackFrame f : myDesignStack.myFrames)
			if (file.equals(f.getModel().getFile()))
				return null;
		return file;
	}

	/** The qualified name of the class a source file defines (src/a/B.mxml: a.B). */
	private static String className(IFile file)
	{
		// Only a leading src/ is stripped: lib/a/C.mxml gives lib.a.C.
		String path = file.getProjectRelativePath().removeFileExtension().toString();
		return (path.startsWith("src/") ? path.substring(4) : path).replace('/', '.');
	}

	public boolean canEditItemInPlace(IComponentInstance item)
	{
		return item != null && getEditInPlaceFile(item) != null;
	}

	/** Pushes a frame of the item's skin or component file; false if it has none. */
	public boolean editItemInPlace(IComponentInstance item)
	{
		IFile file = item == null ? null : getEditInPlaceFile(item);
		// The model comes from getStatefulModelForProjectFile, so a file open elsewhere reuses its
		// shared model. A null item, a non-MXML or already stacked file, and an unreadable file
		// all give false without pushing.
		IStatefulMXMLModel model = file == null ? null : getStatefulModelForProjectFile(file);
		if (model == null)
			return false;
		myDesignStack.push(new Frame(model, item, className(file), false));
		return true;
	}

	/** Pops the frames down to the document. */
	public void exitEditInPlaceMode()
	{
		// Keeps the root document frame, and does nothing when only that frame, or nothing, is on
		// the stack.
		while (myDesignStack.size() > 1)
			myDesignStack.pop();
	}

	// ---- current document

	public IStatefulMXMLModel getCurrentModel()
	{
		// The top frame is the current document, so while editing in place the current model, file
		// and project are those of the item's definition, not of the document opened.
		IDesignStackFrame top = myDesignStack.peek();
		return top == null ? null : top.getModel();
	}

	public IFile getCurrentFile()
	{
		IStatefulMXMLModel model = getCurrentModel();
		return model == null ? null : model.getFile();
	}

	public IProject getCurrentProject()
	{
		IFile file = getCurrentFile();
		return file == null ? null : file.getProject();
	}

	public MXMLDocument getCurrentDocument()
	{
		IFile file = getCurrentFile();
		try
		{
			// The document is connected through DocumentManager; a failure is logged and gives
			// null rather than an exception.
			return file == null ? null : myDocumentManager.getDocument(file);
		}
		catch (CoreException e)
		{
			GlobalLog.log("Cannot open the document of " + file, e);
			return null;
		}
	}

	public DocumentManager getDocumentManager()
	{
		return myDocumentManager;
	}

	public PartialCompatibilityManager getCurrentPartialCompatibilityManager()
	{
		IProject project = getCurrentProject();
		if (project == null)
			return null;
		// Made on the first request for each project and never removed afterwards.
		synchronized (myCompatibilityManagers)
		{
			PartialCompatibilityManager pcm = myCompatibilityManagers.get(project);
			if (pcm == null)
				myCompatibilityManagers.put(project, pcm = new PartialCompatibilityManager(project));
			return pcm;
		}
	}

	// ---- models of project files

	/** The shared model of the file (the one the design stack and editors edit), or null if it can't be read. */
	public IBaseMXMLModel getBaseModelForProjectFile(IFile file)
	{
		try
		{
			// Only an IllegalStateException while reading is caught and logged, giving null; other
			// exceptions propagate. Adding to the set keeps one entry per model object.
			IBaseMXMLModel model = DesignModelManager.getSharedMXMLModel(file);
			synchronized (myOpenModels)
			{
				myOpenModels.add(model);
			}
			return model;
		}
		catch (IllegalStateException e)
		{
			GlobalLog.log("Cannot read " + file, e);
			return null;
		}
	}

	/** The state view of the file's shared model: the design stack's one if the file is on it. */
	public IStatefulMXMLModel getStatefulModelForProjectFile(IFile file)
	{
		IBaseMXMLModel base = getBaseModelForProjectFile(file);
		if (base == null)
			return null;
		// Reusing the stack frame's view keeps edits and selection in the view the art board
		// shows; otherwise the factory supplies a view of the base model.
		IDesignStackFrame frame = myDesignStack.getFrameForModel(base);
		return frame != null ? frame.getModel() : StatefulMXMLModelFactory.getStatefulModel(base);
	}

	public IStatefulMXMLModel getOrOpenDocument(IFile file)
	{
		return getStatefulModelForProjectFile(file);
	}

	/** A model of the file of its own, edited without undo and never saved by the workspace. */
	public IBaseMXMLModel getThrowawayBaseModelForProjectFile(IFile file)
	{
		try
		{
			// Not added to myOpenModels, so saveForBuild, commitFiles and syncAllModelsToSource
			// never touch it.
			return DesignModelManager.getPrivateMXMLModel(file);
		}
		catch (IllegalStateException e)
		{
			GlobalLog.log("Cannot read " + file, e);
			return null;
		}
	}

	// ---- saving

	public void addPreSaveProcessor(IPreSaveProcessor processor)
	{
		// Processors run in the order added; the list is copy-on-write, so adding one during a
		// save is allowed.
		myPreSaveProcessors.add(processor);
	}

	public void saveModelForProjectFile(IMXMLModel model) throws CoreException
	{
		// Skips the pre-save processors, and any view is saved through its base model.
		DesignModelManager.saveDiskModel(model.getBaseModel(), false);
	}

	/** Lets the pre-save processors fix the model, then saves it. */
	public void saveAndFixModel(IMXMLModel model) throws CoreException
	{
		IBaseMXMLModel base = model.getBaseModel();
		// Processors edit the base model in place before it is written; an exception from one of
		// them stops the save.
		for (IPreSaveProcessor p : myPreSaveProcessors)
			p.aboutToSave(base);
		DesignModelManager.saveDiskModel(base, false);
	}

	/** The shared models handed out so far. */
	public List<IBaseMXMLModel> getOpenModels()
	{
		synchronized (myOpenModels)
		{
			return new ArrayList<IBaseMXMLModel>(myOpenModels);
		}
	}

	/** The shared models of files with unsaved edits. */
	public List<IBaseMXMLModel> getDirtyModels()
	{
		// Models without a file cannot be saved and are left out.
		List<IBaseMXMLModel> dirty = new ArrayList<IBaseMXMLModel>();
		synchronized (myOpenModels)
		{
			for (IBaseMXMLModel m : myOpenModels)
				if (m.isDirty() && m.getFile() != null)
					dirty.add(m);
		}
		return dirty;
	}

	/** Saves (with fixing) every changed document and editor, so that a build sees them. */
	public void saveForBuild()
	{
		// Each model is saved on its own, so one failure is logged and the rest are still saved.
		// Open editors are then saved without asking, and only when a workbench is running.
		for (IBaseMXMLModel m : getDirtyModels())
		{
			try
			{
				saveAndFixModel(m);
			}
			catch (CoreException e)
			{
				GlobalLog.log("Cannot save " + m.getFile(), e);
			}
		}
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().saveAllEditors(false);
	}

	/** Writes every changed document to its file, so that the code model reads the edits. */
	public void commitFiles()
	{
		for (IBaseMXMLModel m : getDirtyModels())
		{
			try
			{
				// Unlike saveForBuild, no pre-save processors run and editors are not saved.
				saveModelForProjectFile(m);
			}
			catch (CoreException e)
			{
				GlobalLog.log("Cannot save " + m.getFile(), e);
			}
		}
	}

	/** Reads again the unchanged models whose files were changed on disk (by a refactoring). */
	public void syncAllModelsToSource()
	{
		for (IBaseMXMLModel m : getOpenModels())
		{
			try
			{
				IFile f = m.getFile();
				// Iterates a copy, so refresh runs without holding the set's lock. A dirty model
				// is never reloaded, which keeps unsaved edits. A clean one is reloaded only when
				// its text differs from the file's contents read in the file's charset, and the
				// cast requires every open model to be an MXMLModel.
				if (!m.isDirty() && f != null && f.exists() && !((MXMLModel)m).getText().equals(read(f)))
					((MXMLModel)m).refresh();
			}
			catch (CoreException | IOException e)
			{
				GlobalLog.log("Cannot read " + m.getFile(), e);
			}
		}
	}

	private static String read(IFile f) throws CoreException, IOException
	{
		// getContents(true) reads even when the workspace is out of sync with the file system, and
		// try-with-resources closes the stream.
		try (InputStream in = f.getContents(true))
		{
			return new String(in.readAllBytes(), f.getCharset());
		}
	}

	// ---- selection

	/**
	 * The selection of a document view, one per view; a base model shares the selection of the
	 * design stack's view of it.
	 */
	public static ISelectionManager getSelectionManager(IMXMLModel model)
	{
		// Only a base model, one that is its own base, is redirected to the stack frame that views
		// it, so the art board and that base model share one selection. A view model, a base model
		// not on the stack, and null pass to DesignSelection unchanged.
		IDesignStackFrame frame = model != null && model.getBaseModel() == model ? ourInstance.myDesignStack.getFrameForModel(model) : null;
		IMXMLModel view = frame != null ? frame.getModel() : model;
		return DesignSelection.getSelectionManager(view);
	}

	public void setSelection(IMXMLModel model, IInstance item)
	{
		getSelectionManager(model).set(item);
	}

	public void setSelection(IMXMLModel model, List<? extends IInstance> items)
	{
		getSelectionManager(model).set(items);
	}

	public void clearSelection(IMXMLModel model)
	{
		getSelectionManager(model).clear();
	}

	/** The selection as items of the given model (base items for a base model). */
	public List<IInstance> getSelection(IMXMLModel model)
	{
		return getSelectionManager(model).getSelection(false, false, true, true, model.getBaseModel() == model);
	}

	public static boolean modelContainsItems(IMXMLModel model, Collection<? extends IMXMLItem> items)
	{
		// An empty collection gives true.
		for (IMXMLItem i : items)
			if (!model.contains(i))
				return false;
		return true;
	}

	/** A view of the document apart from the art board, with the selection of the given kind in it. */
	public ModelView switchToOffscreen(IStatefulMXMLModel onscreen, ISelectionManager.Type type)
	{
		// Takes the group selection or the convert-to-component selection of the onscreen view,
		// clones the model, and maps each selected item to its counterpart in the clone; the
		// mapped list becomes the clone's own selection. Any type other than group takes the
		// convert-to-component path.
		ISelectionManager sm = getSelectionManager(onscreen);
		List<IInstance> selection = type == ISelectionManager.Type.group ? sm.getSelectionForGroup() : sm.getSelectionForConvertToComponent();
		IStatefulMXMLModel offscreen = ModelUtils.cloneStatefulModel(onscreen);
		List<IInstance> mapped = new ArrayList<IInstance>();
		for (IInstance i : selection)
			mapped.add(offscreen.getStatefulItem(i));
		getSelectionManager(offscreen).set(mapped);
		return new ModelView(offscreen, mapped);
	}

	// ---- workspaces

	/** The workspace a perspective shows, or null for another perspective. */
	public static UIWorkspaceType getWorkspace(IPerspectiveDescriptor perspective)
	{
		// Matches the perspective id against PERSPECTIVES by ordinal. Welcome's null entry never
		// matches, because equals(null) is false, so Welcome is never reported for a perspective.
		for (UIWorkspaceType t : UIWorkspaceType.values())
			if (perspective != null && perspective.getId().equals(PERSPECTIVES[t.ordinal()]))
				return t;
		return null;
	}

	public UIWorkspaceType getWorkspace()
	{
		return myWorkspace;
	}

	/** Shows the workspace's perspective (on the UI thread); the Code workspace opens the current file in its editor. */
	public void setWorkspace(UIWorkspaceType type)
	{
		// The field changes first. The perspective is then shown synchronously on the display
		// thread when a workbench runs, and UIModel's fireWorkspaceChanged runs last in every
		// case, with or without a workbench.
		myWorkspace = type;
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> showWorkspace(type));
		UIModel.getInstance().fireWorkspaceChanged();
	}

	private void showWorkspace(UIWorkspaceType type)
	{
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window == null)
			return;
		// Every failure below is logged instead of thrown, so the notification in setWorkspace
		// still runs.
		try
		{
			// An id with no registered perspective is skipped instead of failing, and Welcome has
			// no perspective to show.
			String id = PERSPECTIVES[type.ordinal()];
			if (id != null && PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id) != null)
				PlatformUI.getWorkbench().showPerspective(id, window);
			IWorkbenchPage page = window.getActivePage();
			// The current file is the top frame's, so in edit-in-place mode the Code workspace
			// opens the item's definition.
			if (type == UIWorkspaceType.CODE && page != null && getCurrentFile() != null)
				IDE.openEditor(page, getCurrentFile());
			// the Welcome workspace is the welcome panel, in the art board's place while no document is open; with a
			// document it is minimized out of the way (it stays, to hear of recent projects)
			if (type == UIWorkspaceType.WELCOME && page != null)
				page.setPartState(page.getReference(page.showView(WELCOME_VIEW)), IWorkbenchPage.STATE_RESTORED);
			else if (page != null && page.findViewReference(WELCOME_VIEW) != null)
				page.setPartState(page.findViewReference(WELCOME_VIEW), IWorkbenchPage.STATE_MINIMIZED);
		}
		catch (Exception e)
		{
			GlobalLog.log("Cannot switch to the " + type + " workspace", e);
		}
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchWindow[] all = PlatformUI.getWorkbench().getWorkbenchWindows();
		// Falls back to the first workbench window when none is active, and gives null when there
		// are no windows.
		return w != null || all.length == 0 ? w : all[0];
	}

	// ---- helpers

	public ISkinHelper getSkinHelper()
	{
		return mySkinHelper;
	}

	public void setSkinHelper(ISkinHelper helper)
	{
		// Null is allowed, and getEditInPlaceFile then falls back to the class's definition file.
		mySkinHelper = helper;
	}

	/** Dialogs are not shown in unit tests or without a workbench. */
	public boolean getSuppressDialogs()
	{
		return DebugUtil.isRunningThermoUnitTests() || !PlatformUI.isWorkbenchRunning();
	}

	/** Errors are shown as Flex alerts (logged while dialogs are suppressed). */
	public IFlexAlertHelper getFlexAlertHelper()
	{
		return new IFlexAlertHelper()
		{
			public void showError(String title, String message)
			{
				// The check runs at each call, not when the helper was made, so a helper kept past
				// a workbench shutdown switches to logging.
				if (getSuppressDialogs())
					GlobalLog.log(title + ": " + message);
				else
					new FlexAlert(title, message, FlexAlert.DismisserSet.OK).showModal();
			}
		};
	}

	/** Writes the font-face rules of the project's embedded fonts for a build (removed again by endFontEmbeddingBuild). */
	public void beginFontEmbeddingBuild(IProject project, boolean embedFonts) throws java.io.IOException, com.adobe.flexbuilder.designmodel.ModelEditException
	{
		// Existing font-face rules are always removed first, so rules from an earlier build never
		// pile up. New rules are added from the project's font map only when embedFonts is set. A
		// project for which no font manager can be made is left untouched.
		if (!ThermoFontManager.canCreateFontManager(project))
			return;
		ThermoFontManager fm = new ThermoFontManager(project);
		fm.removeAllFontFaceRules();
		if (embedFonts)
			fm.addFontFaceRules(fm.getFontMap());
	}

	public void endFontEmbeddingBuild(IProject project, boolean embedFonts)
	{
		// Each call builds a fresh ThermoFontManager for the project, as beginFontEmbeddingBuild
		// does; nothing is kept between the two calls.
		if (ThermoFontManager.canCreateFontManager(project))
			new ThermoFontManager(project).removeAllFontFaceRules();
	}
}
