package com.adobe.thermo.sample;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.RemoteEventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 *  A Class that collects data on the current selection and dispatches 
 *  the data to the panel
 */
public class SampleDataModel implements IRemoteObjectImplementation
{
	/**
	 * Returns an instance of this class
	 */
	public static SampleDataModel getInstance()
	{
		return _instance;
	}
	private static SampleDataModel _instance = new SampleDataModel();
	
	private SampleDataModel() 
	{
		super();
	}
	
	@RemoteFunction
	@Synchronous
	/**
	 * Called by ActionScript in the Flash page to retrieve the current
	 * calculated data for the panel
	 */
	public Map<String, Object> getData()
	{
		// The selection is read fresh on every call rather than cached, so the result always
		// reflects the editor at call time.
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(WorkspaceManager.getInstance().getCurrentModel()).getSelectionForArtboard();
		
		// The casts below rely on this check. When it fails, the caller receives null rather than
		// an empty map.
		if (SampleManager.getInstance().isTwoVisualComponents(selection))
		{
			IComponentInstance item1 = (IComponentInstance)selection.get(0);
			IComponentInstance item2 = (IComponentInstance)selection.get(1);
			
			Map<String, Object> data = new HashMap<String, Object>();
			// These key names are what the caller receives, so renaming them changes the data the
			// panel sees.
			data.put("distance", SampleManager.getInstance().calcDistance(item1, item2));
			data.put("angle", SampleManager.getInstance().calcAngle(item1, item2));
			return data;
		}
		return null;
	}
	
	/**
	 * Starts listening to changes of the design stack
	 */
	public void initialize()
	{
		// Selection and model listeners are attached only on the first push or pop of the design
		// stack, not here.
		WorkspaceManager.getInstance().getDesignStack().addListener(designStackListener);
	}

	private IDesignStackListener designStackListener = new IDesignStackListener()
	{	
		public void framePopped(IDesignStackFrame frame)
		{
			frameChanged();
		}

		public void framePushed(IDesignStackFrame frame)
		{
			frameChanged();
		}
	};

	/*
	 * Handles the case when the editor changes so that a new model is present; or when 
	 * a new ArtBoard is selected
	 * The main goal here is to retrieve a reference to the most recent selection Manager and the most recent
	 * Design Model 
	 */
	private void frameChanged()
	{
		// Detach from the previous manager before replacing it. This stops a stale manager from
		// triggering updates, and the listener is never registered twice even when peek returns
		// the same manager.
		if (currentSelectionManager != null)
			currentSelectionManager.removeSelectionChangedListener(selectionChangedListener);
		currentSelectionManager = WorkspaceManager.getInstance().getDesignStack().peek().getSelectionManager();
		if (currentSelectionManager != null)
			currentSelectionManager.addSelectionChangedListener(selectionChangedListener);

		// The same detach-then-attach order applies to the design model listener.
		if (currentDesignModel != null)
			currentDesignModel.removeModelListener(modelChangedListener);
		currentDesignModel = WorkspaceManager.getInstance().getDesignStack().peek().getModel();
		if (currentDesignModel != null)
			currentDesignModel.addModelListener(modelChangedListener);
		// Notify even when neither reference changed, so the panel refreshes after every frame
		// change.
		dataChanged();
	}
	
	private ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() 
	{
		public void selectionChanged(SelectionChangedEvent event) 
		{
			dataChanged();
		}
	};
	
	// We listen to changes on the design model because we want to be notified when a move happens
	private IDesignModelListener modelChangedListener = new IDesignModelListener()
	{
		public void modelAboutToBeChanged(DesignModelEvent event)
		{
		}
		public void modelChanged(DesignModelEvent event) 
		{
			// When the model changes, the position of the components being moved may change,
			// so that their distance and angle will change
			List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(WorkspaceManager.getInstance().getCurrentModel()).getSelectionForArtboard();
			// Model edits trigger a refresh only while two visual components are selected; other
			// edits leave the shown data as it is.
			if (SampleManager.getInstance().isTwoVisualComponents(selection))
				dataChanged();
		}
	};
	
    /*
     *  Notify the panel that new data is available
     */
	private void dataChanged()
	{		
		// The event carries no payload; getData supplies the values.
		RemoteEventDispatcher.getInstance().dispatch("sampleDataChanged", null);
	}

	private ISelectionManager currentSelectionManager = null;	
	private IDesignModel currentDesignModel = null;
}
