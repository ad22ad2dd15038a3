/*
 * Exposes the editor's design stack of nested editing frames, and each frame's selection, to
 * remote clients through annotated remote functions. Commands pop frames or set a frame's
 * selection, while getFrames and getSelection turn frames and selected items into string ids
 * through SharedModelManager and UIModel. The static editingStackListener keeps selectionListeners
 * as a stack parallel to the frames: a push appends a listener for the new top frame and a pop
 * removes the last one. For this reason initializeListener must run once, to attach that listener
 * and cover frame 0. Each DSSelectionListener reports its frame's changes unless ignoreChanges has
 * muted that frame; in that case the change is remembered and reported once muting ends.
 */
package com.adobe.thermo.designstack;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.IDesignStackListener2;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.DesignStackModelInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.SelectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class DesignStackCommands implements IRemoteObjectImplementation
{
	//////////////////////////////////////////////////////////////////////
	///////////////////////// SINGLETON PATTERN //////////////////////////
	//////////////////////////////////////////////////////////////////////

	public static DesignStackCommands getInstance()
	{
		return _instance;
	}

	// Singleton instance
	private static DesignStackCommands _instance = new DesignStackCommands();

	// Private constructor
	private DesignStackCommands()
	{
	}

	@Command
	@RemoteFunction
	public void pop()
	{
		// Pops by leaving edit-in-place mode through WorkspaceManager rather than by calling
		// IDesignStack.pop directly.
		WorkspaceManager.getInstance().exitEditInPlaceMode();
	}

	@Command
	@RemoteFunction("numFramesStr")
	public void popFrames(String numFramesStr)
	{
		// Groups all pops into one edit batch. The finally block ends it even when parsing fails,
		// so begin and end always pair.
		EditBatchingManager.getInstance().editBatchBegin();

		try
		{
			int numFrames = Integer.parseInt(numFramesStr);
			IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
			// Clamps the count so the bottom frame is never popped: with 3 frames and "5",
			// numFrames becomes 2. On an empty stack the limit is -1, and that value, like any
			// negative count, pops nothing.
			if (numFrames > designStack.getFrames().size() - 1)
			{
				numFrames = designStack.getFrames().size() - 1;
			}

			for (int i = 0; i < numFrames; i++)
			{
				designStack.pop();
			}
		}
		catch (NumberFormatException nfe)
		{
			// A non-numeric count is only printed, and no frame is popped.
			System.out.println("NumberFormatException: " + nfe.getMessage());
		}
		finally
		{
			EditBatchingManager.getInstance().editBatchEnd();
		}
	}

	@Synchronous
	@RemoteFunction
	public List<DesignStackInfo> getFrames()
	{
		// An empty stack yields an empty list, never null.
		List<DesignStackInfo> stackList = new ArrayList<DesignStackInfo>();
		IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
		if (!designStack.isEmpty())
		{
			List<IDesignStackFrame> frames = designStack.getFrames();
			for (IDesignStackFrame frame : frames)
			{
				// get the model
				IStatefulMXMLModel model = frame.getModel();
				String modelId = SharedModelManager.getInstance().findModelId(model);
				assert modelId.length() > 0;

				// itemId and parentModelId stay null for a frame without an instance. Otherwise
				// they identify the edited component and the model that contains it.
				String itemId = null;
				String parentModelId = null;
				if (frame.getInstance() != null)
				{
					IComponentInstance component = frame.getInstance();
					itemId = UIModel.getInstance().mxmlItemToSharingId(component, component.getModel());
					IMXMLModel parentModel = component.getModel();
					parentModelId = SharedModelManager.getInstance().findModelId(parentModel);
				}

				DesignStackInfo stackInfo = new DesignStackInfo(itemId, modelId);
				stackInfo.setParentModelId(parentModelId);
				// The frame's name is what clients receive as className.
				stackInfo.setClassName(frame.getName());
				stackList.add(stackInfo);
			}
			return stackList;
		}
		else
			return stackList;
	}

	@RemoteFunction
	public void refreshArtboard()
	{
		try
		{
			// Any Throwable, including errors, is logged rather than passed back to the remote
			// caller.
			ArtBoardPart.getCurrentInstance().refreshArtBoard();
		}
		catch (Throwable ex)
		{
			GlobalLog.log("Error refreshing artboard", ex);
		}
	}
	
	private static boolean listenerAdded = false; 
	private static ArrayList<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();
	
	@RemoteFunction
	public void initializeListener()
	{
		// The static flag ensures that repeated client calls attach the stack listener only once.
		if (!listenerAdded)
		{
			WorkspaceManager.getInstance().getDesignStack().addListener(editingStackListener);
			listenerAdded = true;
			// Clients get the current stack at once, because the listener only reports later
			// changes.
			DesignStackModelInterface.getInstance().designStackChanged();
			{
				IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
				int index = 0;
				// Frame 0 already exists when the listener is attached, so its selection listener
				// is made here; framePushed covers every later frame.
				ISelectionChangedListener dssl = new SelectionUtils.DeferredSelectionChangedListener(new DSSelectionListener(index), false);
				// Slot 0 is replaced if it exists, so the list keeps one entry per frame.
				if(selectionListeners.size() > 0)
					selectionListeners.set(index, dssl);
				else
					selectionListeners.add(dssl);
				((IDesignStackFrame) designStack.getFrames().get(index)).getSelectionManager().addSelectionChangedListener(selectionListeners.get(index));
			}
		}
	}

	@Synchronous
	@RemoteFunction("index,base,layers,layerChildren,invisible,effects,masks,groupChildren")
	public List<String> getSelection(double index, boolean base, boolean layers,
			double layerChildren, boolean invisible, boolean effects,
			boolean masks, boolean groupChildren, boolean managedLayoutChildren)
	{
		// Remote numbers arrive as doubles. intValue truncates them, so an index of 1.7 selects
		// frame 1.
		int intdex = (new Double(index)).intValue();
		int layerChildrenx = (new Double(layerChildren)).intValue();
		List<String> selIds = new ArrayList<String>();
		List<IDesignStackFrame> frames = WorkspaceManager.getInstance()
				.getDesignStack().getFrames();
		// An index past the top is clamped to the top frame. Only an empty stack leaves it
		// negative, and that returns an empty list.
		if (intdex > frames.size() - 1)
		{
			intdex = frames.size() - 1;
		}

		if (intdex < 0)
		{
			return selIds;
		}

		IDesignStackFrame frame = frames.get(intdex);
		ISelectionManager sm = frame.getSelectionManager();
		ISelectionManager.SelectionFlags flags = new ISelectionManager.SelectionFlags();
		flags.layers = layers;

		// this layerChildrenx parameter can be 0 (NONE), 1 (ALL) or 2 (CHILDREN_INDEPENDENT).
		switch (layerChildrenx)
		{
		case 0:
			flags.layerChildren = ISelectionManager.SelectionFlags.LayerChilrenOptions.NONE;
			break;
		case 1:
			flags.layerChildren = ISelectionManager.SelectionFlags.LayerChilrenOptions.ALL;
			break;
		case 2:
			flags.layerChildren = ISelectionManager.SelectionFlags.LayerChilrenOptions.CHILDREN_INDEPENDENT;
			break;
		default:
			// Any other code is only logged, and flags.layerChildren keeps whatever value
			// SelectionFlags was created with.
			GlobalLog.logFatal("unexpected lc enum: " + layerChildrenx);
			break;
		}
		
		flags.invisible = invisible;
		flags.effects = effects;
		flags.masks = masks;
		flags.groupChildren = groupChildren;
		flags.managedLayoutChildren = managedLayoutChildren;

		// call getSelection so we get a list we can walk
		List<? extends IInstance> selItems = sm.getSelection(base, flags);

		// now walk and get ids we can take back to actionscript
		IMXMLModel tempModel;
		// Ids are computed against the same model the selection was taken from, so base selections
		// use the frame's base model.
		if (base)
		{
			tempModel = frame.getModel().getBaseModel();
		}
		else
		{
			tempModel = frame.getModel();
		}
		for (IInstance item : selItems)
		{
			String id = UIModel.getInstance().mxmlItemToSharingId(item,
					tempModel);
			selIds.add(id);
		}
		return selIds;
	}

	@Command
	@RemoteFunction("index,items")
	@ListItemsAreSharedObjects
	public void setSelection(double index, List<IMXMLItem> items)
	{
		// The double index is cast to int, truncating toward zero, before the frame is looked up.
		doSetSelection((int) index, items, false, false);
	}

	@Command
	@RemoteFunction("index,items")
	@ListItemsAreSharedObjects
	public void setSelectionForTimelines(double index, List<IMXMLItem> items)
	{
		doSetSelection((int) index, items, false, true);
	}

	@Command
	@Synchronous
	@RemoteFunction("index,items")
	@ListItemsAreSharedObjects
	public void setSelectionSynchronouslyForTimelines(double index,
			List<IMXMLItem> items)
	{
		doSetSelection((int) index, items, false, true);
	}

	@Command
	@RemoteFunction("index,items")
	@ListItemsAreSharedObjects
	public void updateSelection(double index, List<IMXMLItem> items)
	{
		doSetSelection((int) index, items, true, false);
	}

	private void doSetSelection(int index, List<IMXMLItem> items,
			boolean update, boolean forTimelines)
	{
		// A null list is treated as an empty one, so the frame's selection manager receives no
		// items.
		if (items == null)
			items = new ArrayList<IMXMLItem>();

		List<IDesignStackFrame> frames = WorkspaceManager.getInstance()
				.getDesignStack().getFrames();
		// An index beyond the top frame is clamped to it, as in getSelection.
		if (index > frames.size() - 1)
		{
			index = frames.size() - 1;
		}

		IDesignStackFrame frame = frames.get(index);
		ISelectionManager sm = frame.getSelectionManager();
		List<IInstance> checkedItems = new ArrayList<IInstance>();
		for (IMXMLItem item : items)
		{
			// Null entries and items that are not IInstance are dropped without notice.
			if (item != null && item instanceof IInstance)
			{
				checkedItems.add((IInstance) item);
			}
		}
		// update and forTimelines exclude each other; the public setters each pass at most one of
		// them as true.
		assert (!update) || (!forTimelines);
		if (update)
		{
			sm.update(checkedItems);
		}
		else if (forTimelines)
		{
			sm.setForTimelines(checkedItems);
		}
		else
		{
			sm.set(checkedItems);
		}
	}

	/**
	 * Keeps selectionListeners in step with the frames, so that list entry i belongs to frame i.
	 */
	private static IDesignStackListener editingStackListener = new IDesignStackListener2()
	{

		public void framePushed(IDesignStackFrame frame)
		{
			DesignStackModelInterface.getInstance().designStackChanged();

			IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
			// The new frame is on top, so its index is size - 1, and that index becomes the
			// listener's frame number.
			int index = designStack.getFrames().size() - 1;
			ISelectionChangedListener dssl = new SelectionUtils.DeferredSelectionChangedListener(new DSSelectionListener(index), false);
			selectionListeners.add(dssl);
			((IDesignStackFrame) designStack.getFrames().get(index)).getSelectionManager().addSelectionChangedListener(selectionListeners.get(selectionListeners.size() - 1));	
		}

		public void frameAboutToPop(IDesignStackFrame frame)
		{
			// Runs before the pop, while the frame's selection manager can still be reached to
			// detach the top listener. The size check avoids removing from an empty list.
			if(selectionListeners.size() > 0)
			{
				frame.getSelectionManager().removeSelectionChangedListener(selectionListeners.get(selectionListeners.size() - 1));
				selectionListeners.remove(selectionListeners.size() - 1);
			}
		}

		public void framePopped(IDesignStackFrame frame)
		{
			// Only notifies clients, since listener cleanup already happened in frameAboutToPop.
			DesignStackModelInterface.getInstance().designStackChanged();
		}

	};
	
	/**
	 * Reports selection changes of one frame, identified by its stack index, to clients through
	 * DesignStackModelInterface.
	 */
	public static class DSSelectionListener implements ISelectionChangedListener
	{

		private int frameNumber; 
		
		public DSSelectionListener(int frameNum)
		{
			frameNumber = frameNum;
		}
		
		/**
		 * ISelectionChangedListener#selectionChanged
		 * 
		 * Sends the selection state of this design stack frame back to
		 * the clients, unless changes for this frame are being ignored,
		 * in which case the selection is only marked as stale.
		 * 
		 * @param dontUse
		 */
		public void selectionChanged(SelectionChangedEvent dontUse)
		{
			if (DesignStackCommands.ignoreFrame != this.frameNumber)
			{
				DesignStackModelInterface.getInstance().selectionChanged(this.frameNumber);
			}
			else
			{
				// keep track of the fact that selection has 
				// been changed and stale
				selectionIsStale = true;
			}
		}
		
	}

	/** The frame whose selection changes are ignored, or -1 if none. */
	public static int ignoreFrame = -1;
	
	/**
	 * Whether selection was changed and stale when the
	 * selectionListener was ignoring it.  When we no longer
	 * want to ignore events, we will send a selectionChanged
	 * message to the clients on that frame.
	 */
	public static boolean selectionIsStale = false;
	
	public static void ignoreChanges(int frame, boolean ignore)
	{
		// Muting must be paired: it starts only when no frame is muted, and it stops only for the
		// frame that is muted.
		assert (!ignore && ignoreFrame == frame) || (ignore && ignoreFrame == -1);
		
		// Example: after ignoreChanges(2, true), a selection change on frame 2 sets
		// selectionIsStale, and ignoreChanges(2, false) then sends selectionChanged(2) once.
		ignoreFrame = ignore ? frame : -1;
		
		// We are ceasing to ignore changes to the selection for this frame
		// if the selection has changed since we last started ignoring
		// the selection.  If that is the case, then fire a selectionChanged
		// event.
		if (!ignore && frame >= 0 && selectionIsStale)
		{
			DesignStackModelInterface.getInstance().selectionChanged(frame);
		}

		// The flag is cleared both when muting starts and when it stops, so a stale mark from one
		// muting never carries into the next.
		selectionIsStale = false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	///////////////////////////// HELPER CLASSES ///////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("serial")
	public class DesignStackInfo extends HashMap<String, Object>
	{
		/**
		 * A map whose fields are stored under the fixed keys "itemId", "modelId", "className" and
		 * "parentModelId"; each getter casts its value back to String. As a non-static inner
		 * class, each instance needs an enclosing DesignStackCommands, which getFrames supplies.
		 */
		public DesignStackInfo(String itemId, String modelId)
		{
			this.setItemId(itemId);
			this.setModelId(modelId);
		}

		public void setModelId(String modelId)
		{
			this.put("modelId", modelId);
		}

		public String getModelId()
		{
			return (String) this.get("modelId");
		}

		public void setItemId(String itemId)
		{
			this.put("itemId", itemId);
		}

		public String getItemId()
		{
			return (String) this.get("itemId");
		}

		public void setClassName(String className)
		{
			this.put("className", className);
		}

		public String getClassName()
		{
			return (String) this.get("className");
		}
		
		public void setParentModelId(String pmId)
		{
			this.put("parentModelId", pmId);
		}

		public String getParentModelId()
		{
			return (String) this.get("parentModelId");
		}
	}
}
