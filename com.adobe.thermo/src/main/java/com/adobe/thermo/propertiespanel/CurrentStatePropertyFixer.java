/*
 * Produces MXML fixes that keep currentState properties pointing at states that exist after
 * project changes. When an object is pasted, a component whose currentState names a state it
 * doesn't define gets that property removed. When a state changes, a currentState property that
 * still holds the old name, on a component of the changed model's class, is renamed to the new
 * name, or removed when the new name is null. fixesOtherFiles returns true as soon as any state
 * change is present.
 */
package com.adobe.thermo.propertiespanel;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.thermo.modelmanipulation.AbstractFixer;
import com.adobe.thermo.modelmanipulation.MXMLFix;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.ProjectFixer.ProjectChange;
import com.adobe.thermo.modelmanipulation.ProjectFixer.StateChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("restriction")
public class CurrentStatePropertyFixer extends AbstractFixer {

	 public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes, IBaseMXMLItem item)
	 {
		 List<MXMLFix> result = new ArrayList<MXMLFix>();
		 for (ProjectChange change : changes) {
			 // Both checks run for every change, and the item's type decides which one can apply:
			 // component instances for pastes, properties for state changes.
			 if (change instanceof ProjectFixer.ObjectPastedChange && item instanceof IComponentInstance) {
				 IComponentInstance comp = (IComponentInstance)item;
				 String curState = comp.getPropertyStringValue("currentState");
				 if (curState != null && !FCStates.getComponentStates(comp).contains(curState)) {
					 // the comp owns currentState but it refers to an invalid state: remove it
					 result.add(MXMLFix.removeItem(comp.getProperty("currentState")));
				 }
			 }
			 if (change instanceof StateChange && item instanceof IMXMLProperty) {

				 StateChange stateChange = (StateChange)change;
				 IMXMLProperty prop = (IMXMLProperty)item;
				 IComponentInstance ci = prop.getComponent();
				 if (ci != null && "currentState".equals(prop.getPropertyName())) {
					 // Only properties still holding the old state name are touched; for example,
					 // with oldValue "up", a property value of "up" matches and "down" does not.
					 if (stateChange.oldValue.equals(prop.getFilteredStringValue())) {
		    			 // The code model is read under its shared lock.
		    			 synchronized(CMFactory.getLockObject()) {
		    				 IClass changedClass = stateChange.model.getCodeModelClass(false);
		    				 if (changedClass != null) {
		    					 String changedClassName = changedClass.getQualifiedName();
		    					 // Comparing the changed model's qualified class name with the
		    					 // component's class limits the fix to instances of the class
		    					 // whose states changed.
		    					 if (changedClassName != null && changedClassName.equals(ci.getAsClass())) {
		    						 // A null new name means the state was removed, so the
		    						 // property goes too; otherwise it is rewritten under its own
		    						 // name with the new state.
		    						 if (stateChange.newValue == null) {
		    							 result.add(MXMLFix.removeItem(item));
		    						 } else {
		    							 result.add(MXMLFix.changeProperty(ci, item.getName().getName(), stateChange.newValue));
		    						 }
		    					 }
		    				 }
		    			 }
					 }			 
				 }
			 }
		 }
		 return result;
	 }
	 
	 
	 /**
	  * Scans all changes and stops at the first StateChange.
	  */
	 public boolean fixesOtherFiles(Collection<? extends ProjectChange> changes) {
		 for (ProjectChange change : changes) {
			 if (change instanceof ProjectFixer.StateChange) return true;
		 }
		 return false;
	 }
	 
}
