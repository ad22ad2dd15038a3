/*
 * Ties one component event to a generated ActionScript handler function and keeps the MXML
 * attribute in step with it. writeToCode collects edits into a CompositeCodeEdit: functions for
 * global targets first, then the handler itself. It then points the event attribute at a call of
 * that handler, while removeFromCode deletes the function and the attribute. A behavior built from
 * an existing property carries its function name, while one built from only a source and an event
 * invents a unique name when written. potentialInteractions reports what InteractionLocator finds
 * for the event, and getProperties names the source by its shared-model id.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.flexide.mxml.core.EventHandlerUtility;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;

/**
 * A Behavior for an interaction which executes a function.
 */
public class FunctionBehavior extends Behavior {
	
	/**
	 * Event name, also used as the attribute name set on the source, such as "click" or
	 * "doubleClick".
	 */
	private String _event;
	private IComponentInstance _source;
	/**
	 * Name of an already written handler, or null when none exists yet; removeFromCode asserts it
	 * is non-null.
	 */
	private String _funcName;
	
	public FunctionBehavior(IMXMLProperty prop) {
		// Reads an existing event attribute: the property name becomes the event and the function
		// name is taken from the property.
		this(prop.getComponent(), prop.getPropertyName(), InteractionUtils.getFuncNameForProperty(prop));
	}
	
	public FunctionBehavior(IComponentInstance source, String event) {
		// With no function name, genFunctionName builds and uniquifies one at write time.
		this(source, event, null);
	}
	
	protected FunctionBehavior(IComponentInstance source, String event, String funcName) {
		_source = source;
		_event = event;
		_funcName = funcName;
		wantsTrailingSemicolon = true;
	}
	
	@Override
	public String getName() {
		return "function-behavior";
	}

	public Interaction buildInteraction(Object baseInteraction) {
		return (Interaction) baseInteraction;
	}

	@Override
	public String getEvent() {
		return _event;
	}

	@Override
	public IComponentInstance getSource() {
		return _source;
	}

	@Override
	public boolean isCustom() {
		return false;
	}

	public List<? extends Object> potentialInteractions(InteractionUtils.InteractionsReferenceCache cache) {
		IInteractionDefinitionHelper helper = InteractionsManager.getInstance().getDefinitionHelper();
		// Flattens the located interaction: none gives an empty list, a container gives its
		// children, anything else gives a one-element list.
		Interaction i = InteractionLocator.interactionForEvent(_source, _event, helper, cache);
		if(i == null) {
			return Collections.emptyList();
		}
		else if(i instanceof InteractionContainer) {
			return ((InteractionContainer)i).getContents();
		}
		else {
			return Collections.singletonList(i);
		}
	}
	
	@Override
	public InteractionsCodeEdit removeFromCode() throws ModelEditException {
		assert _funcName != null; // this should only be created from the code model side of things
		InteractionsCodeEdit toReturn = InteractionsCodeEdit.deleteFunction(_funcName, _source.getModel());
		// The function deletion is returned as an edit for the caller to apply, while the
		// attribute is removed from the model right away.
		_source.getProperty(_event).remove();
		//TODO: only remove the doubleClickEnabled property if we added it.
		if("doubleClick".equals(_event)) {
			IMXMLProperty dcEnabled = _source.getProperty("doubleClickEnabled");
			if(dcEnabled != null) {
				dcEnabled.remove();
			}
		}
		return toReturn;
	}

	@Override
	public InteractionsCodeEdit writeToCode() throws ModelEditException {
		CompositeCodeEdit toReturn = new CompositeCodeEdit();
		
		// global targets must set their properties and write their functions before we can
		// write the function for the source
		List<InteractionTarget> globalTargets = getGlobalTargets();
		for (InteractionTarget target : globalTargets) {
			InteractionsCodeEdit edit = target.generateFunction();
			if(edit != null) {
				toReturn.addEdit(edit);
			}
		}
		
		// Computed once and reused for the attribute value, so the attribute call and the written
		// function always share a name.
		String funcName = genFunctionName();
		toReturn.addEdit(InteractionsCodeEdit.writeFunction(funcName, this));
		IMXMLProperty prop = _source.getChildProperty(_event);
		// The attribute is only rewritten when it differs from funcName + "()", so an unchanged
		// handler leaves the model untouched.
		if(prop == null || !((funcName + "()").equals(prop.getStringValue()))) {
			_source.setProperty(_event, funcName + "()");
		}
		if("doubleClick".equals(_event)) {
			_source.setProperty("doubleClickEnabled", "true");
		}
		return toReturn;
	}

	public Map<String, Object> getProperties(IDesignModel model) {
		// The source is identified by its shared-model id rather than by the MXML object; the
		// model lookup is asserted to succeed.
		String baseModelID = SharedModelManager.getInstance().findModelId(_source.getModel());
		assert baseModelID != null;
		MXMLModelSharingAdapter adapter = (MXMLModelSharingAdapter) SharedModelManager.getInstance().getAdapter(baseModelID);
		String baseSourceID = adapter.getId(_source);
		Map<String, Object> toReturn = new HashMap<String, Object>();
		toReturn.put("sourceID", baseSourceID);
		toReturn.put("event", _event);
		return toReturn;
	}
	
	@Override
	public void configureFromProperties(Map<String, Object> props, IInteractionEditingContext context) {
		// no op! Specifying these properties won't do anything!
	}
	
	public String toString() {
		return _event + ": " + _source.toString();
	}

	/**
	 * Builds a lower-camel identifier from the component's designer label, falling back to its tag
	 * name when there is no label or the label cannot be made into an identifier; a label "Submit"
	 * gives "submit".
	 */
	private static String genNameForComponent(IComponentInstance comp) {
		String name = comp.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel");
		if (name == null) {
			name = comp.getName().getName();
		}
		name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
		name = CodeModelUtils.mungeToASIdentifier(name);

		if (name == null) {
			name = comp.getName().getName();
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
			name = CodeModelUtils.mungeToASIdentifier(name);
		}
		
		// check for chars that are above 127. if we have them, turn them
		// into underscores
		StringBuilder nameBuf = new StringBuilder(name);
		// Any character above 127 becomes '_', so the returned name is plain ASCII.
		for (int i = 0; i < nameBuf.length(); i++) {
			if (nameBuf.charAt(i) > 127 ) {
				nameBuf.setCharAt(i, '_');
			}
		}
		
		return nameBuf.toString();
	}
	
	private String genFunctionName() {
		String fName;
		// A known name is reused as is, so rewriting updates the same function instead of adding
		// another.
		if(_funcName != null) {
			fName = _funcName;
		}
		else {
			fName = genNameForComponent(_source);
			if (fName != null) {
				fName = EventHandlerUtility.getHandlerName(fName, _event);
			}
			else {
				fName = EventHandlerUtility.getHandlerName(_source.getName().getName(), _event);
			}
			// Made unique within the MXML model, so a second handler for the same component and
			// event gets a different name.
			fName = InteractionUtils.convertToUniqueName(fName, (IBaseMXMLModel)_source.getModel());
		}
		assert CMFactory.getASIdentifierAnalyzer().isValidIdentifierName(fName);
		return fName;
	}
	
	/**
	 * Applies its edits in the order added, which keeps global target functions ahead of the
	 * source handler.
	 */
	private static class CompositeCodeEdit extends InteractionsCodeEdit {
		
		private List<InteractionsCodeEdit> _edits = new ArrayList<InteractionsCodeEdit>();
		
		@Override
		void doEdit() throws BadLocationException {
			for (InteractionsCodeEdit edit: _edits) {
				edit.doEdit();
			}
		}
		
		void addEdit(InteractionsCodeEdit edit) {
			_edits.add(edit);
		}
		
	}
}
