package com.adobe.thermo.modelquery;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is an eagerly created singleton. Every query reads the current project from UIModel at call
 * time.
 */
public class CodeModelQueries implements IRemoteObjectImplementation {

	public static CodeModelQueries getInstance() { return _instance; }
	
	private CodeModelQueries() {}
	
	private static CodeModelQueries _instance = new CodeModelQueries();	
	
	/**
	 * Returns true if the given skin is defined and is a valid custom skin. 
	 * If hostQName is passed in, it also checks whether the skin is a valid skin for that host component.
	 * Returns false if the skin cannot be found, or if its not of type spark.components.supportClasses.Skin.
	 * 
	 * @param skinQName - The qualified name of the skin you are interested in
	 * @param hostQName - [optional] The qualified name of the skin's host component.
	 */
	@RemoteFunction @Synchronous 
	public boolean isCustomSkinRemote(String skinQName, String hostQName){
		// A null or empty hostQName accepts a valid skin for any host.
		return isCustomSkin(skinQName, hostQName);
	}
	
	@RemoteFunction @Synchronous
	public boolean isCustomComponentRemote(String qName){
		return isCustomComponent(qName);
	}
	
	@RemoteFunction @Synchronous
	public boolean isCustomSkinnableComponent(String qName){
		// This uses getCurrentProject, while getCustomSkinnableComponents uses
		// getCurrentActionScriptProject.
		return  SkinnableComponentManager.getInstance().isCustomSkinnableComponent(UIModel.getInstance().getCurrentProject(), qName);
	}

	@RemoteFunction @Synchronous
	public List<String> getCustomSkinnableComponents() {
		return SkinnableComponentManager.getInstance().getCustomSkinnableComponents(UIModel.getInstance().getCurrentActionScriptProject());
	}
	
	
	@RemoteFunction @Synchronous
	public List<Map<String, Object>> getSkinPartsForTypeRemote(String qualifiedName){
		// The result is never null. It is empty when no parts info is found for the type.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		ModelUtils.SkinPartsInfo partsInfo = SkinnableComponentManager.getInstance().getSkinPartsForType(UIModel.getInstance().getCurrentProject(), qualifiedName);
		if ( partsInfo!=null){
			for( ModelUtils.SkinPartInfo part : partsInfo.parts){
				// With assertions disabled, a part of another type fails at the cast with
				// ClassCastException.
				assert part instanceof FCSkinningInfo.CatalystSkinPartInfo;
				FCSkinningInfo.CatalystSkinPartInfo cspi = (FCSkinningInfo.CatalystSkinPartInfo) part;
				
				// The remote caller reads these map keys: name, type, required and suggested.
				Map<String, Object> partInfo = new HashMap<String, Object>();
				partInfo.put("name", part.name);
				partInfo.put("type", part.asClass);
				partInfo.put("required", part.required);
				partInfo.put("suggested", cspi.suggested);
				result.add(partInfo);
			}
		}
		return result;
	}
	
	@RemoteFunction @Synchronous
	public List<String> getSkinStatesForTypeRemote(String qualifiedName){
		List<String> result = FCSkinningInfo.getSkinStatesForType(UIModel.getInstance().getCurrentProject(), qualifiedName);
		// A null result from FCSkinningInfo becomes an empty list.
		return result==null ? new ArrayList<String>() : result;
	}
	
	@RemoteFunction("item") @Synchronous
	public boolean isCompatibleRemote(IStatefulMXMLItem item)
	{
		// Items that are not component instances are reported as not compatible.
		if ( !(item instanceof IComponentInstance) ){ return false;}
		PartialCompatibilityManager.IsCompatibleResult result = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible((IComponentInstance) item);
		// Any result other than INCOMPATIBLE counts as compatible.
		if ( result != PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE){ return true; }
		
		return false;
	}
	
	@RemoteFunction @Synchronous
	public boolean isCurrentSelectionCompatible() {
		IStatefulMXMLModel currModel = UIModel.getInstance().getCurrentMXMLModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currModel);
		// An empty selection returns true. Non-component items are skipped here, while
		// isCompatibleRemote returns false for them.
		List<? extends IInstance> items = sm.getSelectionForArtboard();
		
		for ( IInstance item : items ) {
			if ( !(item instanceof IComponentInstance) ) continue;
			IComponentInstance compInstance = (IComponentInstance) item;
			PartialCompatibilityManager.IsCompatibleResult result = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible(compInstance);
			if ( result == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE ) return false;
		}
		
		return true;
	}
	
	public IClass getCodeModelClassByName(String qualifiedName) {
		return ModelUtils.getCodeModelClass(UIModel.getInstance().getCurrentProject(), qualifiedName);
	}
	
	/**
	 * Check if the class is a custom component
	 * 
	 * @param qName is qualified class name
	 * @return true is the class is a custom component, otherwise return false
	 */
	public boolean isCustomComponent(String qName) {
		// Names starting with "spark." are rejected before the code-model lock is taken. A null
		// qName throws NullPointerException.
		if (qName.startsWith("spark.")) {
			return false;
		}
		// The lock is held across the lookup and every query on the returned IClass.
		synchronized(CMFactory.getLockObject()) {
			IClass cmClass = getCodeModelClassByName(qName);
			if (cmClass == null) return false;
			String baseClass = cmClass.getBaseClassName();
			// The base class name must be exactly spark.components.Group. A class whose base is
			// some other class fails this check.
			if (baseClass == null || !baseClass.equals("spark.components.Group")){
				return false;
			}
			String file = cmClass.getContainingFilePath();
			// The class must be defined in an .mxml file. For example, an ActionScript class
			// extending Group returns false.
			if (false == file.endsWith(".mxml")) {
				return false;
			}
			
			return true;
		}  
	}
	
	/**
	 * Check if the class qualified name is an optimized graphic class
	 * 
	 * @param qName is qualified class name of the class
	 * @return true if the class represents optimized graphic, otherwise false
	 */
	public boolean isOptimizedGraphic(String qName){
		// This checks only the name prefix and does no code-model lookup. A null qName throws
		// NullPointerException.
		return qName.startsWith("assets.graphics.");
	}
	
	public boolean isCustomSkin(String skinQName, String hostQName){
		synchronized(CMFactory.getLockObject()) {
			IClass skinClass = getCodeModelClassByName(skinQName);
			if (skinClass == null) { return false; }
			
			// The host is looked up before the Skin check. It is used only when hostQName is
			// given.
			String skinHostName = CodeModelUtils.getHostComponentClass(skinClass);
			
			
			// check if skin extends spark skin
			if(!skinClass.isInstanceOf("spark.components.supportClasses.Skin")){
				return false;
			}		
			
			// check if skin host matches our target host
			if ( hostQName==null || hostQName.length()==0 ){
				// Without a requested host, any Skin subclass passes, including one that declares
				// no host.
				return true;
			} else if ( skinHostName==null || !skinHostName.equals(hostQName)){
					// The host name must match exactly. A skin whose host is a superclass or
					// subclass of hostQName is rejected.
					return false;
			}
			
			return true;
		}  	
	}	
}
