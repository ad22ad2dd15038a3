package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An Interaction connects an Event from an IComponentInstance to a single
 * CodeEdit that parameterizes how the application should react to the event.
 */
public abstract class Interaction implements Cloneable {
    
    /**
     * This interface is passed to an Interaction when it is being edited, so
     * that the Interaction and its editor can share reference to a Design Model
     */
    public static interface IInteractionEditingContext {
        IBaseMXMLModel getBaseModel();
    }
    
    private InteractionContainer _parent;
    protected InteractionTarget _target;

    protected Interaction(InteractionTarget target) {
    	_target = target;
    }

    protected Interaction() {
		this(null);
	}
    
    public abstract boolean isCustom();
    
    public abstract String toActionscriptCode();
    
    public void added(InteractionsModel model) throws ModelEditException {
    	// by default, do nothing
    }
    
    public void removed(InteractionsModel model) throws ModelEditException {
    	// by default do nothing
    }
    
    /**
     * Matches only on the same parent instance and identical generated code. This is not equals(),
     * so collections still compare by identity.
     */
    public boolean equal(Interaction i) {
    	if(this._parent == i._parent && this.toActionscriptCode().equals(i.toActionscriptCode())) {
    		return true;
    	}
    	return false;
    }
    
    public InteractionContainer getParent() {
        return _parent;
    }
    
    void setParent(InteractionContainer parent) {
        // The parent's contents must already hold this interaction, so add it there before calling
        // this.
        assert parent == null || parent.getContents().contains(this);
        _parent = parent;
    }
    
    public abstract String getName();

    /**
     * Get the properties that represent this object in persistence and undo.
     * Putting a key/value pair in these Properties is not sufficient to create a
     * clone of this Interaction. This is so that addtional steps in the Interactions
     * Model can be taken at a higher level. All Interaction subclasses must extend
     * configueFromProperties and implement toActionscriptCode.
     */
    public Map<String, Object> getProperties(IDesignModel model) {
        Map<String, Object> toReturn = new HashMap<String, Object>();
        // A non-null target is required. The no-argument constructor leaves it null until
        // configureFromProperties assigns one.
        switch(_target.type) {
	        case COMPONENT:
	        	toReturn.put("target", _target.targetID);
	        	break;
	        case APPLICATION:
	        	toReturn.put("targetsApp", new String());
	        	break;
	        case CONTEXT:
	        	toReturn.put("targetsContext", new String());
        		break;
        	case GLOBAL:
        		toReturn.put("targetsGlobal", _target.targetIDChain);
        		toReturn.put("targetQName", InteractionUtils.getQNameFromChain(_target.targetIDChain, model));
        		break;
        }
        
        return toReturn;
    }
    
    /**
     * Configure this interaction based on the properties. This is only
     * meant to set properties that are common among all Interactions, but
     * subclasses can override this to specify additional properties. Without
     * specializing this method, the Interaction will have no target which might
     * not result in valid toActionscriptCode() output.
     */
    public void configureFromProperties(Map<String, Object> props, IInteractionEditingContext context) throws ModelEditException {
    	
    	// A shared ID is resolved to an MXML id first, giving the target an id attribute if it had
    	// none.
    	String targetMXMLID = null;
    	if(props.containsKey("targetSharedID")) {
    		String targetSharedID = (String) props.get("targetSharedID");
    		if(targetSharedID != null && targetSharedID.length() > 0) {
    			targetMXMLID = getOrCreateID(targetSharedID, context.getBaseModel());
    		}
    	}
    	
    	// Application and context markers take precedence over a component target, and any of
    	// those over a global one.
    	if(props.containsKey("targetApp")) {
        	_target = new InteractionTarget(InteractionTarget.Type.APPLICATION);
    	}
    	else if(props.containsKey("targetContext")) {
        	_target = new InteractionTarget(InteractionTarget.Type.CONTEXT);
    	}
    	else if(targetMXMLID != null) {
        	_target = new InteractionTarget(InteractionTarget.Type.COMPONENT, targetMXMLID);
    	}
    	else if(props.containsKey("targetsGlobal")) {
    		List<String> ids = new ArrayList<String>();
    		// The "idChain" entry is expected whenever "targetsGlobal" is present. Its last
    		// element's class names the target type.
    		@SuppressWarnings("unchecked") List<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>> idChain = (List<Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel>>) props.get("idChain");
    		String targetTypeName = ((IBaseComponentInstance) idChain.get(idChain.size()-1).getLeft().get()).getAsClass();
    		List<IBaseMXMLModel> baseModels = new ArrayList<IBaseMXMLModel>();
    		for(Pair<WorkspaceManager.StableComponentReference, IBaseMXMLModel> idItem : idChain) {
    			IComponentInstance tComp = idItem.getLeft().get();
    			// Each reference is closed right after it is read.
    			idItem.getLeft().close();
    			IBaseComponentInstance comp;
    			// Stateful instances are mapped to their base item, so any new id lands in the
    			// base model.
    			if(tComp instanceof IStatefulComponentInstance) {
    				IStatefulComponentInstance tsComp = (IStatefulComponentInstance) tComp;
    				comp = (IBaseComponentInstance)tsComp.getModel().getBaseItem(tsComp);
    			}
    			else {
    				comp = (IBaseComponentInstance) tComp;
    			}
    			IBaseMXMLModel mod = idItem.getRight();
    			String id = getOrCreateID(comp, mod);
    			ids.add(id);
    			baseModels.add(mod);
    		}
        	_target = new InteractionTarget(ids, targetTypeName, InteractionGenerator.getSourceFromChain(ids));
        	_target.setAffectedModels(baseModels);
    	}
    }
    
    public InteractionTarget getInteractionTarget(){
    	return _target;
    }
    
    @Override
    public Interaction clone() {
        Interaction toReturn; 
        try {
            toReturn = (Interaction) super.clone();
        } catch (CloneNotSupportedException e) {
            GlobalLog.log("Error copying interaction", e);
            toReturn = null;
        }
        if (toReturn != null) {
            toReturn._parent = null;
        }
        return toReturn;
    }
    
    /**
     * Utility function for adding an id to a component if necessary. This can
     * throw an Exception.
     */
    protected static String getOrCreateID(String baseSharingID, IBaseMXMLModel model) throws ModelEditException {
		assert baseSharingID != null && baseSharingID.length() > 0;
		IBaseMXMLItem target = (IBaseMXMLItem) UIModel.getInstance().sharingIdToIMXMLItem(baseSharingID, model);
		return getOrCreateID(target, model);
	}
	
	/**
	 * A new id is generated and set only when needsID says so. Otherwise the existing id is read,
	 * which is null for the root component.
	 */
	private static String getOrCreateID(IBaseMXMLItem target, IBaseMXMLModel model) throws ModelEditException {
		String id = null;
		if(needsID(target)) {
			id = generateID(target);
			target.setID(id);
		}
		if(id == null) {
			return getID((IComponentInstance)target);
		}
		return id;
	}
	
	/**
	 * The root never needs an id; a missing or empty id attribute does.
	 */
	private static Boolean needsID(IMXMLItem item) {
		if(item.getModel().getRoot() == item) { // application components don't need ids
			return false;
		}
		IProperty idProp = item.getChildProperty("id");
		if(idProp == null) {
			return true;
		}
		String id = idProp.getStringValue();
		if (id == null || id.length() == 0) {
			return true;
		}
		return false;
	}
	
	private static String generateID(IMXMLItem item) {
		// The auto-numbered value is based on the lower-cased type name, e.g. "Button" gives a
		// "button" base.
		return item.getModel().generateAutoNumberedValue("id", item.getName().getName().toLowerCase());
	}
	
	private static String getID(IComponentInstance comp) {
		IMXMLProperty id = comp.getProperty("id");
		if(id == null) {
			return null;
		}
		return id.getStringValue();
	}
}
