/*
 * Runs the remote commands that create, update and remove interactions in an InteractionsModel,
 * answers queries about events, instances and states, and keeps the state of one
 * interaction-editing session. A session starts with editorOpenedForSourceComp, which takes an
 * undo memento, makes a stable reference to the source, shares the base and stateful MXML models,
 * keeps the interactions model alive and starts listening for edits. rememberItem then records the
 * chosen target and its design-stack chain. Each edit command wraps its changes in beginEdit and
 * finishEdit. finishEdit also closes the references and releases the shared models, so a completed
 * edit or editCanceled ends the session.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.mxml.IState;
import com.adobe.flexbuilder.codemodel.mxml.MXML4ClassBridge;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelSnapshot;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.editorcore.EditorUtility;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.states.StatesCommands;
import com.adobe.thermo.undo.ThermoEditStateMemento;
import com.adobe.thermo.undo.ThermoUndoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;

/**
 * Used through the single instance from getInstance, so the session fields below are shared by
 * every remote call made through it.
 */
public class InteractionsCommands implements IRemoteObjectImplementation
{
	/**
	 * Created lazily by the first getInstance call.
	 */
	private static InteractionsCommands _instance;
	/**
	 * Undo memento taken when the editor opens; restoreSavedDesignStack applies it, so it stays
	 * null until editorOpenedForSourceComp has run.
	 */
	private ThermoEditStateMemento storedState;

	/**
	 * List of remembered target items, included as list of idChains, each of which hold a component and model
	 */
	List<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>> idChain = new ArrayList<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>>();

	/**
	 * Set by editorOpenedForSourceComp and closed and nulled by finishEdit; a null context in
	 * getModelFromContext or getSourceComponentFromContext falls back to it.
	 */
	private ProjectComponentReference sourceComponent = null;
	/**
	 * Set by rememberItem and compared with sourceComponent in determineActualTarget; finishEdit
	 * closes and clears it.
	 */
	private ProjectComponentReference targetComponent = null;
	
	/**
	 * Held through preserveModel for the session and handed back with releaseModel in finishEdit.
	 */
	private InteractionsModel modelBeingEdited = null;
	/**
	 * Both shared models are shared in editorOpenedForSourceComp and unshared in finishEdit.
	 */
	private IBaseMXMLModel sharedBaseMXMLModel = null;
	private IStatefulMXMLModel sharedStatefulMXMLModel = null;
	
	/**
	 * Keys of the context map built by serializeSourceContext and read back by getModelFromContext
	 * and getSourceComponentFromContext.
	 */
	private static final String COMP_CONTEXT_KEY = "component";
	private static final String FILE_CONTEXT_KEY = "file";
	
	/**
	 * Resolves the model and source component from the context, then adds a behavior for the
	 * requested event on that source, reusing one if it already exists. The new interaction goes
	 * into that behavior, wrapped in a condition when the properties name a condition target.
	 */
	@Command @RemoteFunction("model,source,properties")
	public void createInteraction(Object sourceContext, Map<String, Object> properties) throws ModelEditException
	{
		InteractionsModel im = getModelFromContext(sourceContext);
		IComponentInstance source = getSourceComponentFromContext(sourceContext, im.getBaseModel());
		assert source != null;
		
		// The idChain list itself is put into the caller's map before anything is configured, so
		// the interactions see the chain from the last rememberItem call.
		properties.put("idChain", idChain);
		// This check runs before beginEdit, so a refused state cap returns without opening an edit
		// and without calling finishEdit.
		if (!checkStateCap(properties))
			return;
		
		im.beginEdit();
		try
		{
			Behavior behavior = getOrCreateBehavior(im, source, (String) properties.get("event"));
			ConditionalInteraction condition = null;
			// With no existing child, only a non-empty conditionTargetSharedID makes this true.
			if (needsCondition(null, properties))
				condition = createOrUpdateCondition(im, null, properties);
			
			Interaction newInteraction = createOrUpdateInteraction(im, null, properties);
	
			
			Interaction nextSibling = null;
			if (properties.containsKey("nextSiblingSharedID"))
			{
				String siblingID = (String) properties.get("nextSiblingSharedID");
				nextSibling= InteractionsManager.getInstance().getInteraction(im, siblingID);
			}
			
			// When there is a condition, the condition becomes the top-level entry under the
			// behavior and the new interaction becomes its only child.
			if (condition != null)
			{
				condition.addChild(newInteraction);
				im.addInteraction(condition, nextSibling, behavior);
			}
			else
			{
				im.addInteraction(newInteraction, nextSibling, behavior);
			}
		}
		finally
		{
			// Runs even if an edit step throws. Besides ending the edit, it tears down the session
			// references.
			finishEdit(im);
		}
	}

	/**
	 * Every entry's state cap is checked before any change, so one refusal leaves all the
	 * interactions untouched. The accepted updates are then applied by shared ID inside a single
	 * edit.
	 */
	@Command @RemoteFunction("model,newProperties")
	public void updateInteractions(Object sourceContext, Map<String, Map<String, Object>> newProperties) throws ModelEditException
	{
		for (String intSharedID : newProperties.keySet())
		{
			if (!checkStateCap(newProperties.get(intSharedID)))
				return;
		}
		
		InteractionsModel im = getModelFromContext(sourceContext);
		
		for (String key : newProperties.keySet())
			newProperties.get(key).put("idChain", idChain);
		
		im.beginEdit();
		try
		{
			for (String intSharedID : newProperties.keySet())
			{
				Interaction i = InteractionsManager.getInstance().getInteraction(im, intSharedID);
				doUpdateInteraction(im, i, newProperties.get(intSharedID));
			}
		}
		finally
		{
			finishEdit(im);
		}
	}

	/**
	 * Removes every listed interaction inside one edit, so all the removals are bracketed by the
	 * same beginEdit and endEdit.
	 */
	@Command @RemoteFunction("model,interactions")
	public void removeInteractions(String modelSharedID, List<String> intSharedIDs) throws ModelEditException
	{
		InteractionsModel im = InteractionsManager.getInstance().getModel(modelSharedID);
		
		im.beginEdit();
		try
		{
			for (String sharedID : intSharedIDs)
			{
				Interaction i = InteractionsManager.getInstance().getInteraction(im, sharedID);
				im.removeInteraction(i);
			}
		}
		finally
		{
			finishEdit(im);
		}
	}
	
	/**
	 * The interaction's parent is cast to Behavior, so the ID must name an interaction that sits
	 * directly under a behavior. The code view then jumps to the event attribute on the behavior's
	 * source.
	 */
	@Command @RemoteFunction("model,interaction")
	public void viewCustomCode(String modelSharedID, String intSharedID)
	{
		InteractionsModel im = InteractionsManager.getInstance().getModel(modelSharedID);
		Interaction i = InteractionsManager.getInstance().getInteraction(im, intSharedID);
		
		Behavior b = (Behavior) i.getParent();
		IProperty prop = b.getSource().getChildProperty(b.getEvent());
		
		WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.CODE);
		
		// Display.getCurrent gives the display only on the UI thread. asyncExec runs the reveal
		// later on that thread, after this call returns following the workspace switch.
		Display.getCurrent().asyncExec(new Runnable()
 		{
			public void run() 
			{
				EditorUtility.getActiveEditor().selectAndRevealInCodeView(prop.getOffset(), prop.getLength(), true);
			}
		});
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * These functions do not need to be in the command undo stack, they are queries
	 */
	
	@Synchronous @RemoteFunction
	public List<String> getEventsForType(String qualifiedName)
	{
		// Copied into a new list, so the caller gets its own list rather than the collection from
		// getSupportedEventsForType.
		List<String> toReturn = new ArrayList<String>();
		toReturn.addAll(InteractionsModel.getSupportedEventsForType(qualifiedName));
		
		return toReturn;
	}


	@RemoteFunction @Synchronous
	public List<String> getInstances(double frameIndex, final String qName)
	{
		// The frame index arrives as a double and is truncated, so 2.0 and 2.7 both select frame
		// 2.
		int index = (int) frameIndex;
		
		IDesignStack stack = WorkspaceManager.getInstance().getDesignStack();
		IStatefulMXMLModel smodel = ((IDesignStackFrame) stack.getFrames().get(index)).getModel();
		final IBaseMXMLModel model = smodel.getBaseModel();
		
		final List<String> instanceInfo = new ArrayList<String>();
		
		// Walks every item of the frame's base model and collects the sharing ID of each component
		// instance whose code-model class has exactly the given qualified name.
		model.visit(new IDesignModel.IDesignModelVisitor()
		{	
			public void preVisit(IDesignItem item){}

			public void postVisit(IDesignItem item)
			{
				// The code-model lock is held around each item's class lookup.
				synchronized (CMFactory.getLockObject())
				{
					if (item instanceof IComponentInstance)
					{
						IComponentInstance comp = (IComponentInstance) item;
						IClass compClass = comp.getCodeModelClass();
						if (qName.equals(compClass.getQualifiedName()))
						{
								String shareID = UIModel.getInstance().mxmlItemToSharingId(comp, model);
								instanceInfo.add(shareID);
							
						}
					}
				}
			}
		});
		
		return instanceInfo;
	}
	
	@RemoteFunction @Synchronous
	public List<String> getStatesForQName(String qName)
	{
		// Finds the code-model project of the current MXML model's file and looks up the class by
		// qualified name in its "className" index. The state names are then read from the file
		// that contains that class.
		IDesignModel context = UIModel.getInstance().getCurrentMXMLModel();
		List<String> stateNames = new ArrayList<String>();
		synchronized(CMFactory.getLockObject()) 
		{
			IProject cmProject = CMFactory.getManager().getProjectForFile(context.getTextProvider().getFile().getLocation());
			IClassNameIndex classNameIndex = (IClassNameIndex)cmProject.getIndex("className");
			IClass compClass = classNameIndex.getByQualifiedName(qName);
			MXML4ClassBridge bridge = new MXML4ClassBridge(new Path(compClass.getContainingFilePath()));
			// States come back in the bridge's order, and the names are added in that same order.
			IState[] stateInfos = bridge.getStates(true);
			
			for( IState state : stateInfos)
				stateNames.add(state.getName());
			
			return stateNames;
		}
	}
	
	
	
	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Private functions
	 */
	private InteractionsCommands()
	{
		
	}


	/**
	 * Lazy creation with no locking; the first caller creates the instance.
	 */
	public static InteractionsCommands getInstance()
	{
		if (_instance == null)
			_instance = new InteractionsCommands();
		
		return _instance;
	}

	
	/**
	 * Returns the entry that follows i, matched by identity, in its parent's contents, or null
	 * when i is last or absent. For contents [a, b, c], passing b gives c and passing c gives
	 * null.
	 */
	private Interaction getCurrentNextSibling(Interaction i)
	{
		Interaction nextSibling = null;
		
		Iterator<Interaction> siblings = i.getParent().getContents().iterator();
		while (siblings.hasNext())
		{
			Interaction current = siblings.next();
			if (current == i)
			{
				nextSibling = siblings.hasNext() ? siblings.next() : null;
			}
		}
		
		
		return nextSibling;
	}
	
	/**
	 * Updates an interaction by taking its top-level entry out of its behavior and putting a
	 * rebuilt one back. The rebuilt entry may move to another behavior, gain or lose a condition
	 * wrapper, change type, or move to another sibling position.
	 */
	private void doUpdateInteraction(InteractionsModel im, Interaction i, Map<String, Object> newProperties) throws ModelEditException
	{
		boolean isMove = isMove(i, newProperties);
		boolean isReplace = isReplace(i, newProperties);
		
		im.setEditMode(isMove, isReplace);
		
		// An interaction sits either directly under a behavior or inside a condition; the
		// top-level entry is the one the behavior holds.
		Interaction topLevel = i.getParent() instanceof Behavior ? i : i.getParent();
		// The next sibling is captured before removal so the entry can go back in the same place
		// when no nextSiblingSharedID is given.
		Interaction curSibling = getCurrentNextSibling(topLevel);
		Behavior behavior = (Behavior)topLevel.getParent();

		// The whole top-level entry is removed, including a condition and its child;
		// addInteraction at the end puts the result back.
		im.removeInteraction(topLevel);
		
		String newEvent = null;
		if (newProperties.containsKey("event"))
			newEvent = (String) newProperties.get("event"); 
		
		// A changed event moves the interaction to the behavior for that event on the same source
		// component, creating that behavior if none exists.
		if (newEvent != null && !behavior.getEvent().equals(newEvent))
			behavior = getOrCreateBehavior(im, behavior.getSource(), newEvent);
		
		// An existing condition wrapper is reused and reconfigured rather than rebuilt.
		ConditionalInteraction condition = topLevel instanceof ConditionalInteraction ? (ConditionalInteraction) topLevel : null;

		boolean needsCondition = needsCondition(i, newProperties);
		if (needsCondition)
		{
			condition = createOrUpdateCondition(im, condition, newProperties);
			
			// A reused condition still holds its old child. The child is detached so it can be
			// reconfigured and added back; at most one child is expected.
			if (!condition.getContents().isEmpty())
			{
				assert condition.getContents().size() == 1;
				i = (Interaction) condition.getContents().get(0);
				condition.removeChild(i);
			}
		}
		else
		{
			// No condition is needed, so any old wrapper is dropped and the interaction is
			// reinserted on its own.
			condition = null;
		}
		// Keeps the same object when the action type is unchanged, otherwise builds a new one of
		// the new type.
		Interaction newInteraction = createOrUpdateInteraction(im, i, newProperties);
		Interaction newSibling = curSibling;
		if (newProperties.containsKey("nextSiblingSharedID"))
		{
			String siblingID = (String) newProperties.get("nextSiblingSharedID");
			newSibling= InteractionsManager.getInstance().getInteraction(im, siblingID);
		}	
		
		assert newInteraction != null;
		// The condition, now empty, wraps the interaction and becomes what is inserted.
		if (condition != null)
		{
			assert condition.getContents().isEmpty();
			assert condition != newInteraction;
			condition.addChild(newInteraction);
			newInteraction = condition;
		}
		
		im.addInteraction(newInteraction, newSibling, behavior);
	}
	
	/**
	 * A non-empty conditionTargetSharedID needs a condition, and a present but null or empty one
	 * removes it. With no such key, the answer follows whether child already sits in a condition.
	 * For example, the key set to "" gives false, and no key with a child under a condition gives
	 * true.
	 */
	private boolean needsCondition(Interaction child, Map<String, Object> newProperties)
	{
		
		boolean propsHaveCondition = false;
		boolean propsRemoveCondition = false;
		
		if (newProperties.containsKey("conditionTargetSharedID"))
		{
			String sharedID = (String) newProperties.get("conditionTargetSharedID");
		
			if (sharedID != null && sharedID.length() > 0)
				propsHaveCondition = true;
			else 
				propsRemoveCondition = true;
		}
		
		// Repeats the first check on the same key; for a non-empty ID it only sets the same flags
		// again.
		if (newProperties.containsKey("conditionTargetSharedID"))
		{
			String sharedID = (String) newProperties.get("conditionTargetSharedID");
		
			if (sharedID != null && sharedID.length() > 0)
			{
				propsHaveCondition = true;
				propsRemoveCondition = false;
			}
		}
			
		if (propsRemoveCondition)
			return false;
		
		return propsHaveCondition || ((child != null) && (child.getParent() instanceof ConditionalInteraction));
	}
	
	/**
	 * Returns the source's first behavior whose event equals event, or a new empty one from the
	 * model. event is dereferenced, so it must not be null.
	 */
	private Behavior getOrCreateBehavior(InteractionsModel im, IComponentInstance source, String event)
	{
		List<Behavior> srcBehs = im.getBehaviors(source);
		
		for (Behavior b : srcBehs)
		{
			if (event.equals(b.getEvent()))
				return b;
		}
		
		return im.emptyBehavior(source, event);
	}
	
	/**
	 * Reuses current when the properties name no action type or the same class, otherwise creates
	 * the new type through its no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	private Interaction createOrUpdateInteraction(InteractionsModel im, Interaction current, Map<String, Object> properties) throws ModelEditException
	{
		Interaction newInteraction = null;
		Class<? extends Interaction> newType = getInteractionTypeFromProperties(properties);
		
		if ((current != null) && (newType == null || current.getClass() == newType))
		{
			newInteraction = current;
		}
		else
		{	
			try
			{	
				// If current is null and no known action is given, newType is null and this
				// throws. The catch logs it and null is returned.
				newInteraction = (Interaction) newType.newInstance();
			}
			catch (Exception e)
			{
				GlobalLog.logFatal("Error creating interaction", e);
				return null;
			}
		}
		
		// Both reused and new interactions are configured from the full properties map, with a
		// context that reaches the model being edited.
		newInteraction.configureFromProperties(properties, new EditingContext(im));
		
		return newInteraction;
	}

	/**
	 * True only when the properties name a known action whose class differs from the interaction's
	 * class.
	 */
	private boolean needsDifferentType(Interaction i, Map<String, Object> properties)
	{
		Class<? extends Interaction> type = getInteractionTypeFromProperties(properties);
		if (type != null && (i.getClass() != type))
		{
			return true;
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private Class<? extends Interaction> getInteractionTypeFromProperties(Map<String, Object> properties)
	{
		// Maps the action string to a class. A missing action returns null quietly, while an
		// unknown one is logged as fatal and also returns null, which callers treat as no type
		// change.
		String newAction = (String) properties.get("action");
		
		if (newAction == null)
			return null;
		else if(newAction.equals("play-sequence"))
			return PlayActionSequenceInteraction.class;
		if(newAction.equals("play-transition"))
			return PlayTransitionInteraction.class;
		else if(newAction.equals("goto-url"))
			return GoToURLInteraction.class;
		else if(newAction.equals("video"))
			return VideoInteraction.class;
		else
		{
			GlobalLog.logFatal("Unexpected interaction type: " + newAction);
			return null;
		}
	}
	
	/**
	 * A missing condition is created with null constructor arguments and then configured from the
	 * same properties map as the interaction.
	 */
	private ConditionalInteraction createOrUpdateCondition(InteractionsModel im, ConditionalInteraction current, Map<String, Object> properties) throws ModelEditException
	{
		if (current == null)
			current = new ConditionalInteraction(null, null);
		
		current.configureFromProperties(properties, new EditingContext(im));
		
		return current;
	}

	/**
	 * A move is a change of event, condition target, condition state or sibling position that
	 * keeps the interaction's type. For example, {event, action set to the same type} is a move,
	 * while {nextSiblingSharedID, action set to a new type} is not.
	 */
	private boolean isMove(Interaction i, Map<String, Object> propertiesToChange)
	{
		return (propertiesToChange.containsKey("event") ||
			propertiesToChange.containsKey("conditionTargetSharedID") ||
			propertiesToChange.containsKey("conditionTargetState") ||
			 (propertiesToChange.containsKey("nextSiblingSharedID")))
			&& !needsDifferentType(i, propertiesToChange);
	}
	
	/**
	 * The result depends only on whether an "event" key is present: true without one, false with
	 * one.
	 */
	private boolean isReplace(Interaction i, Map<String, Object> propertiesToChange)
	{
		boolean isReplace = true;
		
		if (propertiesToChange.containsKey("event"))
			isReplace = false;
		
		return isReplace;
	}
	
	/**
	 * Only requests that add a new or duplicate state are checked against the state cap; all
	 * others pass.
	 */
	private boolean checkStateCap(Map<String, Object> properties)
	{
		
		if (properties.containsKey("newState") || properties.containsKey("duplicateState"))
			return StatesCommands.getInstance().checkStateCap();
		
		return true;
	}
	
	/**
	 * Ends the edit when a model is given, then closes and clears each session reference. Each
	 * step is skipped when its field is already null, so a second call ends the edit and does
	 * nothing else. It does not stop edit listening; editCanceled does that.
	 */
	private void finishEdit(InteractionsModel im)
	{
		if (im != null)
			im.endEdit();

		if (sourceComponent != null)
		{
			sourceComponent.close();
			sourceComponent = null;
		}
		if (targetComponent != null)
		{
			targetComponent.close();
			targetComponent = null;
		}
		
		if (modelBeingEdited != null)
		{
			InteractionsManager.getInstance().releaseModel(modelBeingEdited);
			modelBeingEdited = null;
		}
		
		if (sharedBaseMXMLModel != null)
		{
			MXMLModelSharingAdapter.unshare(sharedBaseMXMLModel);
			sharedBaseMXMLModel = null;
		}
		
		if (sharedStatefulMXMLModel != null)
		{
			MXMLModelSharingAdapter.unshare(sharedStatefulMXMLModel);
			sharedStatefulMXMLModel = null;
		}
	}
	 	
	@RemoteFunction
	public void editorOpenedForSourceComp(IBaseComponentInstance src)
	{
		// The memento is taken first, so restoreSavedDesignStack returns to the state as it was
		// before this session changed anything.
		storedState = ThermoUndoListener.getInstance().makeMemento(ThermoEditStateMemento.TYPE.BEFORE_SNAPSHOT);
		// A source reference left from an earlier session is closed before being replaced.
		if (sourceComponent != null)
		{
			sourceComponent.close();
		}
		sourceComponent = new ProjectComponentReference(src, WorkspaceManager.getInstance().getDesignStack());
		sourceComponent.makeStable();
		
		//share the mxml models from this moment on
		sharedBaseMXMLModel = src.getModel();
		MXMLModelSharingAdapter.share(sharedBaseMXMLModel);
		
		sharedStatefulMXMLModel = UIModel.getInstance().getCurrentMXMLModel();
		MXMLModelSharingAdapter.share(sharedStatefulMXMLModel);
		
		//create the interactions model and make sure we keep it alive for this editing session
		modelBeingEdited = InteractionsManager.getInstance().getModel(sharedBaseMXMLModel);
		InteractionsManager.getInstance().preserveModel(modelBeingEdited);
		
		//start listening to edits to models that affect edit states
		InteractionsManager.getInstance().startListeningForEdits();
	}
	
	
	/**
	 * Closes the stable references of the previous chain, rebuilds the chain from the current
	 * design stack ending at src, and records src as the session target.
	 */
	@Synchronous @RemoteFunction
	public void rememberItem(IBaseComponentInstance src)
	{			
		if(idChain.size() > 0)
		{
			for(Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel> p : idChain)
				((WorkspaceManager.StableComponentReference) p.getLeft()).close();
		}
		
		idChain.clear();
		idChain.addAll(storeDSAndComponent(src));
		
		targetComponent = new ProjectComponentReference(src, WorkspaceManager.getInstance().getDesignStack());
		targetComponent.makeStable();
	}
	
	@Synchronous @RemoteFunction
	public Object determineActualTarget(Interaction editing, InteractionsModel model)
	{
		// Needs both sourceComponent and targetComponent, so editorOpenedForSourceComp and
		// rememberItem must have run first.
		return getInteractionTarget(sourceComponent, targetComponent, editing, model).toActionscriptObject();
	}

	
	@RemoteFunction
	public void editCanceled()
	{
		// Passing null skips endEdit, because no edit is open; only the session references are
		// released.
		finishEdit(null);
		//stop listening to future edits
		InteractionsManager.getInstance().stopListeningForEdits();
	}
	
	/**
	 * Builds one pair for each design-stack frame, made of the frame's base model and the
	 * component edited in place in the next frame. The last frame is paired with comp. With frames
	 * [App, Page, Comp], App pairs with the Page instance, Page pairs with the Comp instance, and
	 * Comp pairs with the given component.
	 */
	private List<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>> storeDSAndComponent(IBaseComponentInstance comp)
	{
		List<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>> models = new ArrayList<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>>();
		IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
		
		for(int i = 0; i < designStack.getFrames().size(); i++)
		{
			IDesignStackFrame ds = (IDesignStackFrame)designStack.getFrames().get(i);
			
			IBaseMXMLModel model = ds.getModel().getBaseModel();
			Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel> pair;
			WorkspaceManager.StableComponentReference component;
			
			if(i + 1 < designStack.getFrames().size())
			{
			// Get component from EIP
				IStatefulComponentInstance instance = (IStatefulComponentInstance)((IDesignStackFrame)designStack.getFrames().get(i+1)).getInstance();
				component = new WorkspaceManager.StableComponentReference((IBaseComponentInstance) (instance.getModel().getBaseItem(instance)));
			}
			else
			{
				component = new WorkspaceManager.StableComponentReference(comp);
			}
			
			pair = new Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>(component, model);
			models.add(pair);
		}
		return models;
	}
	
	
	/**
	 * Classifies the chosen target against the source: in the same context it targets the chosen
	 * component, and one level deeper it targets the root of the source's containing model. Any
	 * other chosen target is treated as a global target.
	 */
	private TargetType getInteractionTarget(ProjectComponentReference src, ProjectComponentReference target,
			Interaction toEdit, InteractionsModel context)
	{
		TargetType actualTarget = new TargetType();

		// src is asked about target, so CHILD here means the source chain is one entry longer than
		// the target chain and matches it along its whole length.
		switch (src.getRelationship(target))
		{		
		case SAME_CONTEXT:
			//we're targeting the component we're currently looking at
			actualTarget.localTarget = target.getComponent();
			break;
			
		case CHILD:
			//we're targeting the root of some sub component we're looking at
			//we don't have the require information to know which child
			//so just return the root of this component
			actualTarget.localTarget = (IBaseComponentInstance) src.getContainingModel().getRoot();
			break;
			
		case OTHER:
		{
			//a nasty case right here, basically we have to handle editing an existing interaction
			//where the target is a global target.  In this case the user doesn't expect that they will
			//select a UI item as the destination but we have to treat it as if they did and determine if
			//they did choose the same target by comparing id chains.
			if (toEdit != null && toEdit.getInteractionTarget().targetIDChain != null)
			{
				IFile containingFile = context.getBaseModel().getTextProvider().getFile();
				IFlexProject proj = (IFlexProject) ActionScriptCore.getProject(containingFile);
				ProjectComponentReference existingTarget = new ProjectComponentReference(toEdit.getInteractionTarget().targetIDChain, proj);
				if (existingTarget.equals(target))
				{
					actualTarget.existingGlobalTarget = true;
				}
				else
				{
					//this is a selection of a different target that the original target
					actualTarget.newGlobalTarget = target;
				}
			}
			else
			{
				//this is a regular new target
				actualTarget.newGlobalTarget = target;
			}
		}
			break;
		}
		
		return actualTarget;
	}

	@RemoteFunction
	public void restoreSavedDesignStack()
	{
		// Throws if no editor has been opened yet, because storedState is still null.
		storedState.apply();
	}
	
	/**
	 * A map context is resolved through its file location to that file's base model, and a null
	 * context uses the session source's model. Other context types give null. The manager's shared
	 * model is used when it exists, otherwise a private one.
	 */
	@SuppressWarnings("unchecked")
	private InteractionsModel getModelFromContext(Object context)
	{
		IBaseMXMLModel model = null;
		if (context instanceof Map)
		{
			Map<String, String> contextMap = (Map) context;
			String fileLoc = contextMap.get(FILE_CONTEXT_KEY);
			
			IFile contextFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fileLoc));
			model = WorkspaceManager.getInstance().getBaseModelForProjectFile(contextFile);
		}
		else if (context == null)
		{
			IBaseComponentInstance src = sourceComponent.getComponent();
			model = src.getModel(); //this might need to be stateful in the case of live previews
		}
		
		if (model != null)
		{
			InteractionsModel iModel = InteractionsManager.getInstance().getModel(model);
			if (iModel == null)
				iModel = InteractionsManager.getInstance().getPrivateModel(model);
			
			return iModel;
		}
		
		return null;
	}
	
	/**
	 * A map context rebuilds the freeze-dried component string inside the given model, and a null
	 * context uses the session source component.
	 */
	@SuppressWarnings("unchecked")
	private IComponentInstance getSourceComponentFromContext(Object context, IBaseMXMLModel model)
	{
		if (context instanceof Map)
		{
			Map<String, String> contextMap = (Map) context;
			String compStr = contextMap.get(COMP_CONTEXT_KEY);
			
			ModelSnapshot.FreezeDriedItem item = new ModelSnapshot.FreezeDriedItem(compStr);
			return (IComponentInstance) item.recreate(model);
		}
		else if (context == null)
		{
			return sourceComponent.getComponent();
		}
		
		return null;
	}

	
	/**
	 * Produces the map that getModelFromContext and getSourceComponentFromContext read back: a
	 * freeze-dried component string and the OS path of its file.
	 */
	@Synchronous @RemoteFunction
	public Object serializeSourceContext(IBaseComponentInstance source)
	{
		Map<String, String> serializedContext = new HashMap<String, String>();
		serializedContext.put(COMP_CONTEXT_KEY, new ModelSnapshot.FreezeDriedItem(source).asString());
		
		IFile contextFile = source.getModel().getTextProvider().getFile();
		serializedContext.put(FILE_CONTEXT_KEY, contextFile.getLocation().toOSString());
		
		return serializedContext;
	}
	//----------------------------------------------------------------------------------------
	//Helper Classes
	
	private static class EditingContext implements Interaction.IInteractionEditingContext
	{
		private InteractionsModel _model;
		
		public EditingContext(InteractionsModel model)
		{
			_model = model;
		}
		
		public IBaseMXMLModel getBaseModel()
		{
			// Reads the base model from the wrapped interactions model on every call.
			return _model.getBaseModel();
		}
	}
	
	/**
	 * Pairs one model with one component at a single level of the navigation chain. Two references
	 * are equal only when both the model and the component are the same objects.
	 */
	static class ModelComponentReference
	{
		protected IBaseMXMLModel model;
		protected IBaseComponentInstance comp;
		
		ModelComponentReference(IBaseMXMLModel model, IBaseComponentInstance comp)
		{
			this.model = model;
			this.comp = comp;
		}
		
		IBaseMXMLModel getModel()
		{
			return model;
		}
		
		IBaseComponentInstance getComponent()
		{
			return comp;
		}

		/**
		 * Does nothing here; the stable subclass releases its reference in its override.
		 */
		void close()
		{
			//derived classes should override that
		}
		
		@Override
		public boolean equals(Object other) 
		{
			if (other instanceof ModelComponentReference)
			{
				ModelComponentReference ref = (ModelComponentReference) other;
				if (this.model != ref.model)
					return false;
				
				// The component is compared through getComponent, so stable references compare the
				// components they currently resolve to.
				if (this.getComponent() != ref.getComponent())
					return false;
				
				return true;
				
			}
			
			return false;
		}
	}

	/**
	 * A ProjectComponentReference represents list of stable references to context models and components
	 * that a user would be exposed to while navigating through the project starting with the MainApplication
	 * running downward into components, for example:
	 * 
	 * MainApplication->MainApplication->ViewstackPage1->ComponentA->Click
	 * MainApplication->MainApplication->ViewstackPage1->ComponentB->Click
	 * MainApplication->MainApplication->ViewstackPage2
	 * 
	 * from this list of references a variety of query methods are provided for convenience
	 * 
	 */
	static class ProjectComponentReference
	{
		/**
		 * Partitions a relationship between two ProjectComponentReferences
		 */
		enum Relationship
		{
			//both have the same context model and root component 
			SAME_CONTEXT,
			
			//the current reference has the same base context model and component
			//and the one to compare is some child (non immediate child)
			CHILD,
			
			//something else...
			OTHER
		}
		
		/**
		 * Ordered from the outermost context to the innermost: entry 0 belongs to the first
		 * design-stack frame or to the main application.
		 */
		private List<ModelComponentReference> refList = new ArrayList<ModelComponentReference>();
		
		/**
		 * Create a reference to the current location using an idChain and a project
		 * 
		 */
		public ProjectComponentReference(List<String> idChain, IFlexProject proj)
		{
			// Starts at the main application's model. Each ID is found in the current model, and
			// the found component's definition becomes the model for the next ID. For the chain
			// [page, button], page is found in the main application and button in page's
			// definition.
			IBaseMXMLModel model = WorkspaceManager.getInstance().getBaseModelForProjectFile(proj.getMainApplication());
			IBaseComponentInstance comp = null;
			
			for (String id : idChain)
			{
				comp = (IBaseComponentInstance) model.findItemByID(id);
				refList.add(new ModelComponentReference(model, comp));
				model = (IBaseMXMLModel) comp.getComponentDefinition();
			}
		}
		
		/**
		 * Create a reference to the current location using a reference to a component form the present
		 * context model and an active design stack
		 */
		public ProjectComponentReference(IBaseComponentInstance comp, IDesignStack designStack)
		{	
			// Builds the same frame-by-frame pairs as storeDSAndComponent, but with plain
			// component references, and ends with comp for the last frame.
			for(int i = 0; i < designStack.getFrames().size(); i++)
			{
				IDesignStackFrame ds = (IDesignStackFrame)designStack.getFrames().get(i);
				IBaseMXMLModel model = ds.getModel().getBaseModel();
				IBaseComponentInstance component;
				
				if(i + 1 < designStack.getFrames().size())
				{
				// Get component from EIP
					IStatefulMXMLModel statefulModel =  ((IDesignStackFrame)designStack.getFrames().get(i)).getModel();
					
					IComponentInstance eipComp = ((IDesignStackFrame)designStack.getFrames().get(i+1)).getInstance();
					component = (IBaseComponentInstance) statefulModel.getBaseItem(eipComp);
				}
				else
				{
					component = comp;
				}
				
			
				refList.add(new ModelComponentReference(model, component));
			}
		}
		
		/**
		 * Chains that differ in length by anything other than 0 or 1 are OTHER. Equal chains, or
		 * equal chains that differ only in their last component, are SAME_CONTEXT. When this chain
		 * is one longer and the shared part matches, the result is CHILD. Examples: [A,B,C]
		 * against [A,B] is CHILD, [A,B] against [A,X] is SAME_CONTEXT, and [X,B] against [A,B] is
		 * OTHER.
		 */
		public Relationship getRelationship(ProjectComponentReference other)
		{
			int sizeDiff = refList.size() - other.refList.size();
			if (sizeDiff < 0 || sizeDiff > 1)
				return Relationship.OTHER;
			
			for (int i = 0; i < other.refList.size(); ++i)
			{
				if (!refList.get(i).equals(other.refList.get(i)))
				{
					if ((i+1) == other.refList.size() && sizeDiff == 0)
					{
						//everything up to the given reference is the same but the components themselves are different
						return Relationship.SAME_CONTEXT;
					}
					else
					{
						return Relationship.OTHER;
					}
				}
			}
			
			//if we're here we didn't diverge until the end of the list of ModelRefs we're comparing against
			return sizeDiff == 0 ? Relationship.SAME_CONTEXT : Relationship.CHILD;
		}
		
		/**
		 * The most specific component this reference refers to
		 */
		public IBaseComponentInstance getComponent()
		{
			// Reads the last entry, so the list must not be empty.
			return refList.get(refList.size() - 1).getComponent();
		}
	
		/**
		 * The model that contains the most recent component we refer to
		 */
		public IBaseMXMLModel getContainingModel()
		{
			return refList.get(refList.size() - 1).getModel();
		}
		
		/**
		 * Create a stable reference that can resolve itself on the fly for this reference
		 */
		public void makeStable()
		{
			// Replaces each entry with a stable wrapper. If any entry is already stable, it
			// returns leaving the list unchanged, so calling it twice has no further effect.
			List<ModelComponentReference> newRefList = new ArrayList<InteractionsCommands.ModelComponentReference>();
			
			for (ModelComponentReference ref : refList)
			{
				if (ref instanceof StableModelComponentReference)
				{
					return;
				}
				
				newRefList.add(new StableModelComponentReference(ref));
			}
			
			refList = newRefList;
		}
		
		/**
		 * Closes every entry; for stable entries this releases their component references.
		 */
		public void close()
		{
			for (ModelComponentReference ref : refList)
			{
				ref.close();
			}
		}
	}
	
	/**
	 * A ModelComponentReference that uses a StableComponentReference to resolve the component
	 * at at moment in time.  This should only be created for models that are already shared
	 * when this constructor is called!
	 */
	static class StableModelComponentReference extends ModelComponentReference
	{
		/**
		 * Cleared by close, so getComponent must not be called on a closed reference.
		 */
		protected WorkspaceManager.StableComponentReference stableComp;

		StableModelComponentReference(ModelComponentReference ref)
		{
			// The plain component field stays null; the component is always resolved through
			// stableComp instead.
			super(ref.getModel(), null);
			
			stableComp = new WorkspaceManager.StableComponentReference(ref.getComponent());
		}
		
		@Override
		IBaseComponentInstance getComponent()
		{
			return (IBaseComponentInstance) stableComp.get();
		}
		
		@Override
		void close()
		{
			stableComp.close();
			stableComp = null;
		}
		
	}
	
	/**
	 * Holds the result of getInteractionTarget: a local component, a new global reference, or a
	 * flag for the existing global target. Exactly one of these is expected to be set.
	 */
	class TargetType
	{
		
		IBaseComponentInstance localTarget;
		ProjectComponentReference newGlobalTarget;
		boolean existingGlobalTarget;
		
		//Used to package up the target type for sending back to actionscript side
		Map<String, String> toActionscriptObject()
		{
			Map<String, String> props = new HashMap<String, String>();
			
			// Turns the result into a map with a single key: localTarget with the component's
			// sharing ID, or else a key that names the global case. localTarget is checked first.
			if (localTarget != null)
			{
				String id = UIModel.getInstance().mxmlItemToSharingId(localTarget, localTarget.getModel());
				assert id != null;
				assert newGlobalTarget == null;
				assert !existingGlobalTarget;
				props.put("localTarget", id);
			}
			else if (newGlobalTarget != null)
			{
				assert !existingGlobalTarget;
				props.put("newGlobalTarget", "");
			}
			else 
			{
				assert existingGlobalTarget;
				props.put("existingGlobalTarget", "");
			}
			
			return props;
		}
	}
}
