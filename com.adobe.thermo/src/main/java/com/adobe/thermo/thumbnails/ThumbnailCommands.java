/*
 * Exposes remote-callable functions that turn document, model and node sharing ids into MXML
 * models and items, then forward watch, unwatch and snapshot requests to the ThumbnailModel
 * singleton. Models come from SharedModelManager by id, and nodes are resolved within a model by
 * UIModel. The class is a singleton with a private constructor, created eagerly at class load.
 */
package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.codemodel.internal.design.ComponentDescriptor;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.ProjectModelSharingAdapter;

public class ThumbnailCommands implements IRemoteObjectImplementation {
	
	public static ThumbnailCommands getInstance() {
		return _instance;
	}

	@RemoteFunction
	public void watchNode(String documentId, String nodeId)
	{
		// The watch calls do not check whether the node id resolved, so a null node is passed on
		// to ThumbnailModel.
		IStatefulMXMLModel model = getModel(documentId);
		IMXMLItem node = getNode(model, nodeId);
		ThumbnailModel.getInstance().watchNode(model, node, documentId);
	}
	
	@RemoteFunction
	public void unwatchNode(String documentId, String nodeId)
	{
		IStatefulMXMLModel model = getModel(documentId);
		IMXMLItem node = getNode(model, nodeId);
		// Unwatching is skipped when the id no longer resolves to an item in the model.
		if (node != null) {
			ThumbnailModel.getInstance().unwatchNode(model, node, documentId);
		}
	}

	@RemoteFunction
	public void watchNodeInState(
			String documentId, String baseModelId, String baseNodeId, String state)
	{
		IStatefulMXMLModel model = getModel(documentId);
		// The node is looked up in a model fetched by its own id, which may differ from the
		// document being watched.
		IBaseMXMLModel baseModel = getBaseModel(baseModelId);
		// The item found is cast to IBaseMXMLItem, so the id must name an item of that type.
		IBaseMXMLItem baseNode = (IBaseMXMLItem) getNode(baseModel, baseNodeId);
		ThumbnailModel.getInstance().watchNodeInState(model, baseNode, documentId, state);
	}
	
	@RemoteFunction
	public void unwatchNodeInState(
			String documentId, String baseModelId, String baseNodeId, String state)
	{
		IStatefulMXMLModel model = getModel(documentId);
		IBaseMXMLModel baseModel = getBaseModel(baseModelId);
		IBaseMXMLItem baseNode = (IBaseMXMLItem) getNode(baseModel, baseNodeId);
		if (baseNode != null) {
			ThumbnailModel.getInstance().unwatchNodeInState(model, baseNode, documentId, state);
		}
	}
	
	@RemoteFunction
	public void watchState(String documentId, String stateName)
	{
		IStatefulMXMLModel model = getModel(documentId);
		ThumbnailModel.getInstance().watchState(model, stateName, documentId);
	}
	
	@RemoteFunction
	public void unwatchState(String documentId, String stateName)
	{
		// Unwatching a state has no null check because no node lookup is involved.
		IStatefulMXMLModel model = getModel(documentId);
		ThumbnailModel.getInstance().unwatchState(model, stateName, documentId);
	}

	@RemoteFunction
	public void watchDummyState(String documentId) {
		IStatefulMXMLModel model = getModel(documentId);
		ThumbnailModel.getInstance().watchDummyState(model, documentId);
	}
	
	@RemoteFunction
	public void unwatchDummyState(String documentId) {
		IStatefulMXMLModel model = getModel(documentId);
		ThumbnailModel.getInstance().unwatchDummyState(model, documentId);
	}

	@RemoteFunction
	public void takeComponentSnapshot(String componentId) {
		// The component descriptor is looked up in the sharing adapter of the current ActionScript
		// project.
		ProjectModelSharingAdapter adapter = ProjectModelSharingAdapter.getAdapter(
				UIModel.getInstance().getCurrentActionScriptProject());
		ComponentDescriptor comp = adapter.getComponentDescriptor(componentId);
		if (comp == null) {	// Don't take a snapshot if the component descriptor doesn't exist.
			return;
		}
		ThumbnailModel.getInstance().takeComponentSnapshot(comp, componentId);
	}
	
	private ThumbnailCommands() {
	}
	
	/**
	 * Whatever SharedModelManager holds under this id is cast, so the id must name a stateful
	 * model.
	 */
	private IStatefulMXMLModel getModel(String documentId) {
		return (IStatefulMXMLModel) SharedModelManager.getInstance().getModel(documentId);
	}
	
	private IBaseMXMLModel getBaseModel(String documentId) {
		return (IBaseMXMLModel) SharedModelManager.getInstance().getModel(documentId);
	}
	
	/**
	 * Returns whatever UIModel resolves for the id, which the unwatch methods treat as possibly
	 * null.
	 */
	private IMXMLItem getNode(IMXMLModel model, String nodeId) {
		return UIModel.getInstance().sharingIdToIMXMLItem(nodeId, model);
	}
	
	private static ThumbnailCommands _instance = new ThumbnailCommands();
}
