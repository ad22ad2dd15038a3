/*
 * Commands, most of them remote-callable, act on the current model's artboard selection: they add
 * or remove layout constraints and move items. Each command looks up the current model through
 * WorkspaceManager and creates an onscreen geometry helper, which it disposes in a finally block.
 * Single-type constraint edits are grouped in the model's edit batch, the other constraint
 * commands in an undo transaction, and moveItems uses both. One shared instance is exposed through
 * getInstance.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeometryCommands implements IRemoteObjectImplementation
{
	/**
	 * type must exactly match a ConstraintType constant, or valueOf throws
	 * IllegalArgumentException. It is parsed only inside the loop, so a selection with no
	 * component instances never checks it.
	 */
	@Command
	@RemoteFunction({"type"})
	public void constrainSelection(String type) throws ModelEditException{
		IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard();
		IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(currentModel);
		currentModel.beginEditBatch();
		try{
			// Selection entries that are not component instances are skipped silently.
			for(IInstance item : selection){
				if(item instanceof IComponentInstance){
					gh.constrain((IComponentInstance)item, IConstraintManager.ConstraintType.valueOf(type));
				}
			}
		}finally{
			// Ending the batch sits in finally, so the batch is closed even if a constrain call
			// throws, and it is ended before the helper is disposed.
			currentModel.endEditBatch();
			gh.dispose();
		}
	}
	
	@Command
	@RemoteFunction({"type"})
	public void unconstrainSelection(String type) throws ModelEditException{
		IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard();
		IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(currentModel);
		currentModel.beginEditBatch();
		try{
			for(IInstance item : selection){
				if(item instanceof IComponentInstance){
					gh.unconstrain((IComponentInstance)item, IConstraintManager.ConstraintType.valueOf(type));
				}
			}
		}finally{
			currentModel.endEditBatch();
			gh.dispose();
		}
	}
	
	@Command
	@RemoteFunction
	public void unconstrainSelectionAll() throws ModelEditException{
		// The string labels the transaction. The inner finally disposes the helper before the
		// outer one ends the transaction.
		ThermoUndoSystem.getInstance().beginUndoTransaction("unconstrainSelectionAll");//$NON-NLS-1$
		try{
			IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
			List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard();
			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(currentModel);
			try{
				for(IInstance item : selection){
					if(item instanceof IComponentInstance){
						gh.unconstrainEntirely((IComponentInstance)item);
					}
				}
			}finally{
				gh.dispose();
			}
		}finally{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void constrainSelectionAll() throws ModelEditException{
		ThermoUndoSystem.getInstance().beginUndoTransaction("constrainSelectionAll");//$NON-NLS-1$
		try{
			IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
			List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard();
			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(currentModel);
			try{
				for(IInstance item : selection){
					if(item instanceof IComponentInstance){
						// All four edge constraints are applied together through the set-taking
						// constrain overload.
						Set<IConstraintManager.ConstraintType> constraints = EnumSet.of(IConstraintManager.ConstraintType.left, IConstraintManager.ConstraintType.top, IConstraintManager.ConstraintType.right, IConstraintManager.ConstraintType.bottom);
						gh.constrain((IComponentInstance)item, constraints);
					}
				}
			}finally{
				gh.dispose();
			}
		}finally{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}		
	}
	
	public void unconstrainAll() throws ModelEditException{
		final IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
		// Captured before the per-state walk so the root can be put back in this state afterwards.
		// The begin call sits outside the try, so a failure while creating the helper leaves the
		// transaction unended.
		String origState = ((IStatefulComponentInstance)currentModel.getRoot()).getViewedState();
		ThermoUndoSystem.getInstance().beginUndoTransaction("unconstrainAll");//$NON-NLS-1$
		final IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(currentModel);
		try{
			ModelUtils.visitStates(currentModel, null, new ModelUtils.ISimpleStateVisitor() {
				@Override
				public void visit(String state) throws ModelEditException
				{
					// Pending updates are waited for in each visited state before the root's
					// direct children are read. Only those direct children are unconstrained, not
					// deeper descendants.
					gh.waitForUpdateComplete();
					List<IComponentInstance> directChildren = ModelUtils.getChildInstances((IInstanceHolder)currentModel.getRoot());
					for(IComponentInstance child : directChildren){
						gh.unconstrainEntirely(child);
					}
					
				}
			});
			((IStatefulComponentInstance)currentModel.getRoot()).setViewedState(origState);
		}finally{
			gh.dispose();
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
		
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Command
    @RemoteFunction(value = {"propertyMap"})
	public void moveItems(Map<IComponentInstance, Map<String, Double>> propertyMap) throws ModelEditException{
		ThermoUndoSystem.getInstance().beginUndoTransaction("moveItems");//$NON-NLS-1$
		try{
			IStatefulMXMLModel currentModel = WorkspaceManager.getInstance().getCurrentModel();
			currentModel.beginEditBatch();
			try{
				// Each entry maps an instance to property names and their numeric values. All of
				// them are set inside one edit batch.
				for(Map.Entry<IComponentInstance, Map<String, Double>> entry : propertyMap.entrySet()){
					FCGeometryPropertyManager.setProperties(entry.getKey(), entry.getValue());
				}
			}finally{
				currentModel.endEditBatch();
			}
			// Fixup runs after the edit batch has ended but still inside the undo transaction. The
			// raw cast passes the key set where a differently typed collection is expected.
			GeometryManager.fixupMovedItems((Collection)propertyMap.keySet());
		}finally{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	public static GeometryCommands getInstance(){
		return _instance;
	}
	
	private GeometryCommands(){}
	
	/**
	 * Created eagerly. The private constructor keeps this the only instance.
	 */
	private static GeometryCommands _instance = new GeometryCommands();
}
