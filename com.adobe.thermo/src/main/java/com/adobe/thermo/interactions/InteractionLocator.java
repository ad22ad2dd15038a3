package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * The {@link InteractionLocator} finds interactions in the
 * MXML model of a given file.
 * 
 *
 */
public class InteractionLocator {
	
    /**
     * Returns every interaction found with its event property, in the order the model's visit
     * reaches them.
     */
    public List<Pair<Interaction,IMXMLProperty>> getInteractions(IFile mxmlFile, IInteractionDefinitionHelper helper) {
        IBaseMXMLModel model = getModelForFile (mxmlFile);  
        InteractionFindingVisitor visit = new InteractionFindingVisitor(helper);
        model.visit(visit);
        return visit.interactions;
    }
    
    private IBaseMXMLModel getModelForFile (IFile mxmlFile)
    {
        // If the file is for the same project as the one we're tracking in the WSM,
        // use the one we have cached there (it'll include document edits)
        if (WorkspaceManager.getInstance().getCurrentFile().getProject().equals(mxmlFile.getProject()))
        {
            // This model includes unsaved document edits; the read-only model below does not.
            return WorkspaceManager.getInstance().getBaseModelForProjectFile(mxmlFile);
        }
          
        // Otherwise use a read-only model of the file
        return DesignModelManager.getReadOnlyMXMLModel(mxmlFile);
    }
    
    private static class InteractionFindingVisitor implements IDesignModel.IDesignModelVisitor {
        private IInteractionDefinitionHelper helper;
        private List<Pair<Interaction, IMXMLProperty>> interactions = new ArrayList<Pair<Interaction, IMXMLProperty>>();
        private InteractionUtils.InteractionsReferenceCache cache;
        
        public InteractionFindingVisitor(IInteractionDefinitionHelper helper) {
            this.helper = helper;
            // One reference cache is shared across every item in a single visit.
            cache = InteractionUtils.newCache();
        }
        
        public void postVisit(IDesignItem item) {
            // A set, so an event name listed more than once on a component is generated only once.
            Set<String> eventPropNames = new HashSet<String>();
            IComponentInstance source = null;
            if(item instanceof IComponentInstance) {
                source = (IComponentInstance) item;
                List<? extends IMXMLProperty> props = source.getProperties();
                for (IMXMLProperty prop : props) {
                    if(InteractionsModel.getRelevantProperties().contains(prop.getPropertyName()))
                        eventPropNames.add(prop.getPropertyName());
                }
            }
            for (String event : eventPropNames) {
                Interaction i = interactionForEvent(source, event, helper, cache);
                if(i != null && source != null) {
                    
                    interactions.add(new Pair<Interaction, IMXMLProperty>(i, source.getChildProperty(event)));
                }
            }
        }

        public void preVisit(IDesignItem item) {
        }
        
    }
    
    /**
     * Gets the interaction corresponding to an event's event handler on a given
     * source.  Designed as a static call in the locator because this is primarily
     * useful for determining whether or not there already is an interaction associated
     * with a property. 
     */
    public static Interaction interactionForEvent(IComponentInstance source, String event, IInteractionDefinitionHelper helper, InteractionUtils.InteractionsReferenceCache cache) {
        // A fresh generator per call, since InteractionGenerator keeps per-generation state in
        // fields.
        InteractionGenerator gen = new InteractionGenerator();
        List<? extends IMXMLProperty> props = source.getProperties();
        for (IMXMLProperty prop : props) {
            IBaseMXMLProperty bProp = (IBaseMXMLProperty) prop;
            // Any state-specific value of this event makes the whole event custom code, with no
            // parse attempted.
            if(bProp.getPropertyName().equals(event) && bProp.getState() != null) // state-dependent event
                return new CustomCodeInteraction();
        }
        return gen.generate(source.getChildProperty(event), helper, cache);
    }
}
