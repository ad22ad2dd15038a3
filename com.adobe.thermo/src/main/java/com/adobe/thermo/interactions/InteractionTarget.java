package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IASKeywordConstants;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * This class represents a potential target for an interaction. The target
 * can be one of 4 things:
 * <ul>
 * <li> COMPONENT: Some component (w/ ID) in the application
 * <li> CONTEXT: The model of this view, i.e. if you had myVSM in MyView.mxml, then 
 *               myVSM would be from the context. (e.g. "myVSM.currentState = 'first'"
 * <li> APPLICATION: Some component in the document root that ThermoStat isn't tracking (not shared)
 * <li> GLOBAL: A component that should be accessed globally, such as a VSM created in the main app
 * </ul>
 */
public class InteractionTarget {
    
    ////////////////////////////////////
    // Constants 
    ////////////////////////////////////
    public static final String      APP_TARGET_CODE                ="mx.core.FlexGlobals.topLevelApplication";
    
    // For Component, the target is the targetId, for Global, the target is the idChain
    public static enum Type {COMPONENT, CONTEXT, APPLICATION, GLOBAL};
    
    ////////////////////////////////////
    // Data members            
    ////////////////////////////////////
    public final Type type;
    public final String targetID;
    public final List<String> targetIDChain;
    public String targetSource;
    
    private String getterName;  // This will be set when the getter is created
    private List<IBaseMXMLModel> affectedModels; // models that will need to be updated when the getter is created
    private String getterReturnType;
    
    ////////////////////////////////////
    // Constructors
    ////////////////////////////////////
    public InteractionTarget(Type type){
    	// CONTEXT and APPLICATION targets carry no ID, so targetID stays null; toActionscriptCode
    	// asserts that only COMPONENT has a non-null targetID.
    	this(type, null);
    }
    
    public InteractionTarget(Type type, String target){
    	this.type = type;
    	this.targetID = target;
    	this.targetIDChain = null;
    	this.getterName = null;
    }
    
	/**
	 * Only GLOBAL targets use this constructor. typeQName becomes the getter's return type, and
	 * generateFunction asserts that it is non-null before writing a getter.
	 */
	public InteractionTarget(List<String> idChain, String typeQName, String source){
    	this.type = Type.GLOBAL;
    	this.targetID = null;
    	this.targetIDChain = idChain;
    	this.getterName = null;
    	this.getterReturnType = typeQName;
    	this.targetSource = source;
    }
	
    ////////////////////////////////////
    // Setters
    ////////////////////////////////////
	public void setAffectedModels(List<IBaseMXMLModel> models) {
		this.affectedModels = models;
	}
	

    ////////////////////////////////////
    // Interactions methods
    ////////////////////////////////////
    
    /**
     * If this target is a global target that doesn't already have a getter
     * function, this function will generate a getter function that will be
     * added to the mainApplicaiton and that can be used globally. 
     * 
     * @return  The InteractionCodeEdit that will write the function in the MainApplication
     */
    public InteractionsCodeEdit generateFunction(){
    	InteractionsCodeEdit result = null;
    	
		if (type == Type.GLOBAL){
			
			// The lookup and the name generation run under the code-model lock. If getLockObject
			// returns the same object each time, the nested lock in genNameForIDChain re-enters
			// without blocking, since Java monitors are re-entrant.
			synchronized(CMFactory.getLockObject()) {
				// Look up an existing getter function for this target
				IInteractionDefinitionHelper defHelper = InteractionsManager.getInstance().getDefinitionHelper();
				IFunction getter = InteractionUtils.getGetterForIDChain(getProject(), targetIDChain, defHelper);
				
				// If the getter doesn't exist, we'll need to generate a new edit that will write the getter
				if (getter == null){
					// For a chain [vsm, main] this builds "return
					// FlexGlobals.topLevelApplication.vsm.main;", with dots only between the chain
					// elements.
					StringBuilder funcBody = new StringBuilder();
					funcBody.append(IASKeywordConstants.RETURN);
					funcBody.append(' ');
					funcBody.append("FlexGlobals.topLevelApplication");
					funcBody.append('.');
					for (Iterator<String> i = targetIDChain.iterator(); i.hasNext(); ){
						funcBody.append(i.next());
						if (i.hasNext()) funcBody.append('.');
					}
					
					funcBody.append(';');
					
					// Create the getter name based on the id chain
					getterName = genNameForIDChain(targetIDChain);
					assert(getterReturnType != null);
					result = InteractionsCodeEdit.writeGetter(getterName, getterReturnType, funcBody.toString(), affectedModels);
				} else {
					// Getter already exists
					getterName = getter.getName();
				}
			}
		}
		
		return result;
    }

    /**
     * This function used to convert a id chain to a getter function
     * name for the file of getter functions.
     */
    private static String genNameForIDChain(List<String> idChain){
    	StringBuilder result = new StringBuilder();
    	Iterator<String> it = idChain.iterator();
    	result.append(it.next());
    	while (it.hasNext()){
    		String next = it.next();
    		result.append(Character.toUpperCase(next.charAt(0)));
    		result.append(next.substring(1));
    	}
    	synchronized(CMFactory.getLockObject()) {
    		IActionScriptProject proj = getProject();
    		IFile fileForProject = InteractionUtils.getGetterFileForProject(proj);
    		IBaseMXMLModel baseModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(fileForProject);
    		return InteractionUtils.convertToUniqueName(result.toString(), baseModel);
    	}
    }
    
    /**
     * @return A string that represents this target in actionscript code
     */
    public String toActionscriptCode(){
    	// Invariant: only COMPONENT targets have a targetID.
    	assert type == Type.COMPONENT && targetID != null || 
    				type != Type.COMPONENT && targetID == null;
    	
    	switch (type) {
	    	case COMPONENT:
	    		return targetID;
	    	case CONTEXT:
	    		// A context target is referenced without any prefix, so an empty string is
	    		// returned.
	    		return new String();
	    	case APPLICATION:
	    		return APP_TARGET_CODE;
	    	case GLOBAL:
	    		String result = null;
	    		
	    		// getterName is still null when generateFunction has not run for this instance, so
	    		// an existing getter is looked up instead.
	    		if (getterName == null){
	    			// Search for existing getter
	    			IInteractionDefinitionHelper defHelper = InteractionsManager.getInstance().getDefinitionHelper();
	    			IFunction getter = InteractionUtils.getGetterForIDChain(getProject(), targetIDChain, defHelper);
	    			if (getter != null) result = getter.getName();
	    		} else {
	    			result = getterName;
	    		}
	    		
	    		assert(result != null);
	    		
	    		synchronized(CMFactory.getLockObject()) {
	    			IClass root = CodeModelUtils.getCodeModelClassForFile(getProject().getMainApplication());
	    			// Qualifies the getter with the main application class name, for example
	    			// "Main.vsmMain". A null class name yields "null" through String.valueOf.
	    			result = new StringBuilder(String.valueOf(root.getName())).append(".").append(result).toString();
	    		}
	    		
	    		return result;
	    	default:
	    		assert(false);
	    		return null;
    	}
    }

    /**
     * Required for adding targets to sets and comparing them
     */
    @Override
    public boolean equals(Object obj) {
        // Only type, targetID and targetIDChain take part; targetSource, the getter name and the
        // return type are ignored.
        if (obj instanceof InteractionTarget){
            
            boolean tidEqual = targetID == null ? ((InteractionTarget)obj).targetID == null : targetID.equals(((InteractionTarget)obj).targetID);
            boolean tidChainEqual = targetIDChain == null ? ((InteractionTarget)obj).targetIDChain == null : targetIDChain.equals(((InteractionTarget)obj).targetIDChain);
            if (type == ((InteractionTarget)obj).type && tidEqual && tidChainEqual)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
    
    /**
     * Required for adding targets to sets and comparing them
     */
    @Override 
    public int hashCode(){
        // This is consistent with equals, because equal targets share type, ID and chain. It
        // assumes COMPONENT targets have a non-null targetID and GLOBAL targets a non-null chain,
        // otherwise it throws NullPointerException. APPLICATION falls through to 1.
        switch(type){
            case COMPONENT:
                return targetID.hashCode();
            case CONTEXT:
                return 0;
            case GLOBAL:
                return targetIDChain.hashCode();
            default:
                return 1;
        }
    }
    
    /**
     * Convert this target into a string representation for logging.
     */
    @Override
    public String toString(){
    	switch (type) {
	    	case COMPONENT:
	    		return targetID;
	    	case CONTEXT:
	    		return "context";
	    	case APPLICATION:
	    		return "application";
	    	case GLOBAL:
	    		return new StringBuilder("global: ").append(targetIDChain).toString();
	    	default:
	    		return null;
    	}
    }

    private static IActionScriptProject getProject(){
    	IActionScriptProject proj;
    	proj = UIModel.getInstance().getCurrentActionScriptProject();
    	return proj;
    }
    
    public String getGlobalTargetQName() {
    	// Non-global targets have no getter return type.
    	if (type != Type.GLOBAL) return null;
    	return getterReturnType;
    }
}
