/*
 * Remote-callable service reporting, for a skin, which skin parts of its host component are
 * assigned. Each entry point resolves a skin model, then getProgressForSkinModel looks up the host
 * component's part list and the status of every part. Results are reduced to assigned or not
 * assigned and keyed by part name. Wherever a skin file, model or part list cannot be found, an
 * empty map comes back.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.PartStatus;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.SkinPartInfo;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils.SkinPartsInfo;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager.IsCompatibleResult;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;

public class ComponentProgressAdvisor implements IRemoteObjectImplementation
{
	/**
	 * Created on first use by getInstance.
	 */
	private static ComponentProgressAdvisor _instance = null;	
	
	public static ComponentProgressAdvisor getInstance()
	{
		if (_instance == null)
			_instance = new ComponentProgressAdvisor();
		
		return _instance;
	}
	
	/**
	 * Reports on the skin being edited, that is, the current MXML model itself. The compatibility
	 * assert runs only when assertions are enabled.
	 */
	@RemoteFunction @Synchronous public Map<String, Boolean> getPartsProgress()
	{
		IStatefulMXMLModel skinModel = UIModel.getInstance().getCurrentMXMLModel();
		
		assert WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isCompatible(skinModel) != IsCompatibleResult.INCOMPATIBLE;
		
		return serializeProgress(getProgressForSkinModel(skinModel));
	}

	@RemoteFunction @Synchronous public Map<String, Boolean> getPartsProgressForInstance(String sharingID)
	{
		IMXMLItem item = UIModel.getInstance().sharingIdToIMXMLItem(sharingID);
		// If the id is not found in the default lookup, the search is retried against the current
		// base model.
		if (item == null)
			item = UIModel.getInstance().sharingIdToIMXMLItem(sharingID, UIModel.getInstance().getCurrentBaseModel());

		return serializeProgress(getProgressForInstance(item));
	}
	
	/**
	 * Returns false as soon as a required part is NOT_ASSIGNED. Example: required parts a
	 * (assigned) and b (NOT_ASSIGNED) give false. An empty progress map, such as one for an item
	 * that is not a component, gives true.
	 */
	@RemoteFunction @Synchronous public boolean hasRequiredSkinParts(String sharingID)
	{
		IMXMLItem item = UIModel.getInstance().sharingIdToIMXMLItem(sharingID);

		assert WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible((IComponentInstance)item) != IsCompatibleResult.INCOMPATIBLE;		
		
		Map<SkinPartInfo, PartStatus> progress = getProgressForInstance(item);
		
		for (Map.Entry<SkinPartInfo, PartStatus> progressEntry : progress.entrySet())
		{
			SkinPartInfo key = progressEntry.getKey();
			PartStatus value = progressEntry.getValue();
			
			if (key.required && !showAsAssigned(value))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Goes from a component instance to its skin source file in the project, then to that file's
	 * base model. Any missing step yields an empty map.
	 */
	private Map<SkinPartInfo, PartStatus> getProgressForInstance(IMXMLItem item)
	{
		if (item instanceof IComponentInstance == false)
			return new HashMap<SkinPartInfo, PartStatus>();

		assert WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible((IComponentInstance)item) != IsCompatibleResult.INCOMPATIBLE;		
		
		IFile skinFile = WorkspaceManager.getInstance().getSkinHelper().getSkinSourceInProject((IComponentInstance)item);
		if (skinFile == null)
			return new HashMap<SkinPartInfo, PartStatus>();
		
		IBaseMXMLModel skinModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(skinFile);
		if (skinModel == null)
			return new HashMap<SkinPartInfo, PartStatus>();
		
		return getProgressForSkinModel(skinModel);
	}
		
	private Map<SkinPartInfo, PartStatus> getProgressForSkinModel(IMXMLModel skinModel)
	{
		if (skinModel == null)
			return new HashMap<SkinPartInfo, PartStatus>();
		
		String hostComponent = ModelUtils.getHostComponentClass(skinModel);
		// The part list comes from the host component class named in the skin, resolved within the
		// skin model's project.
		SkinPartsInfo parts = SkinnableComponentManager.getInstance().getSkinPartsForType(skinModel.getContext().getProject(), hostComponent);

		if (parts == null)
			return new HashMap<SkinPartInfo, PartStatus>();

		Map<SkinPartInfo, PartStatus> progress = ModelUtils.getSkinPartProgressForDefinition(parts, skinModel.getRoot());

		return progress;
	}
	
	/**
	 * Every status other than NOT_ASSIGNED counts as assigned.
	 */
	private boolean showAsAssigned(PartStatus status)
	{
		// reduces the part status to assigned or not assigned
		if (status != PartStatus.NOT_ASSIGNED)
			return true;
		return false;
	}
	
	/**
	 * Flattens the progress to part name and assigned flag. Two parts with the same name share one
	 * key, so the later entry overwrites the earlier one.
	 */
	private Map<String, Boolean> serializeProgress(Map<SkinPartInfo, PartStatus> progress)
	{
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		
		for (Map.Entry<SkinPartInfo, PartStatus> progressEntry : progress.entrySet())
		{
			SkinPartInfo key = progressEntry.getKey();
			PartStatus value = progressEntry.getValue();
			
			result.put(key.name, showAsAssigned(value));
		}
		
		return result;
	}
}
