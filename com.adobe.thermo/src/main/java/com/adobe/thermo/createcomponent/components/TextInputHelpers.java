package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.DefaultComponentSpecificHelper;
import com.adobe.thermo.createcomponent.DefaultPartSpecificHelper;
import com.adobe.thermo.createcomponent.IPartSpecificHelper;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.Transform;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a TextInput skin with a RichEditableText assigned as textDisplay stacked above a RichText
 * assigned as promptDisplay.
 */
public class TextInputHelpers extends DefaultComponentSpecificHelper {
	
	/**
	 * States in which the prompt control is included; shared by the create and assign paths and
	 * never modified.
	 */
	private static final Set<String> PROMPT_STATES = new HashSet<String>();
	static {
		PROMPT_STATES.add("normalWithPrompt");
		PROMPT_STATES.add("disabledWithPrompt");
	}
	
	private static final int DEFAULT_TEXT_VIEW_MIN_WIDTH = 50;
	private static final int DEFAULT_TEXT_VIEW_MAX_PADDING = 5;

	private String extractedText = null;

	@Override
	public void afterCreateSkin(final IStatefulMXMLModel skin) throws ModelEditException, CreateComponentCommands.CreateComponentException {
		// The topmost existing RichText or RichEditableText becomes the prompt; null when the skin
		// has none.
		IComponentInstance prompt = findPrimaryTextControl(skin, null);
		IComponentInstance text = null;
		boolean autoSize = false;
		
		GeometryHelperCache ghc = new GeometryHelperCache();
		try{
		skin.beginEditBatch();
		try {
			IGeometryHelper gh = ghc.getGeometryHelper(skin);
			
			// If we have a developer's choice, use it. Otherwise, RichText works well
			if (prompt == null) {
				autoSize = true; // We auto size with no existing text, don't bother to grab the string that is set as text (nothing)
				IDesignModel.IModelPosition position = skin.getInsertionPositionProvider().getTopmostVisibleInsertionPosition();
				prompt = (IComponentInstance)position.newInstance("spark.components.RichText");
			}
			
			// Insert the editable text above the primary text control
			DesignModelSelection selection = new DesignModelSelection(prompt);
			IDesignModel.IModelPosition position = skin.getInsertionPositionProvider().getInsertionPositionAbove(selection);
			// The editable text is inserted directly above the prompt so it draws over it.
			text = (IComponentInstance)position.newInstance("spark.components.RichEditableText");
			
			// Mimic styles on the two controls so they'll look the same after the prompt control is hidden in some states
			final String[] preservedProperties = {
					"rotation",
					"fontFamily",
					"fontSize",
			};
			// Only properties actually set on the prompt are copied, leaving the rest at their
			// defaults.
			for( String propertyName : preservedProperties) {
				if(prompt.hasProperty(propertyName)) {
					String value = prompt.getPropertyStringValue(propertyName);
					text.setProperty(propertyName, value);
				}
			}
			
			// Auto size the controls now that they've been copied over, involving width
			if (autoSize) {
				// Center the minimum-width text in the skin, with the padding on each side capped
				final FloatRectangle skinBounds = gh.getVisualBounds(skin.getRoot());
				// Padding is half the spare width, capped at DEFAULT_TEXT_VIEW_MAX_PADDING and
				// zero when the skin is no wider than the minimum: a 70 wide skin gives min(10, 5)
				// = 5, a 56 wide skin gives 3, a 40 wide skin gives 0.
				final double paddingXY =
					skinBounds.width > DEFAULT_TEXT_VIEW_MIN_WIDTH?
							Math.min((skinBounds.width - DEFAULT_TEXT_VIEW_MIN_WIDTH)/2.0, DEFAULT_TEXT_VIEW_MAX_PADDING) :
							0;

				// Assign the minimum width to the text control
				GeometryManager.setXY(text, paddingXY, paddingXY);
				GeometryManager.setWidthHeight(text, (double) DEFAULT_TEXT_VIEW_MIN_WIDTH, null /*height*/, false);

				// The prompt gets the same offset so both controls overlap exactly.
				GeometryManager.setXY(prompt, paddingXY, paddingXY);
			} else {
				// Try to preserve as much of the appearance as possible. Primary interest is sizing. 

				// Get the single-line prompt text of the existing control
				this.extractedText = ComponentSpecificHelpersUtils.getSingleLineText(prompt, "text", gh);
				// An empty extracted string becomes null, so afterCreateInstance sets no empty
				// prompt.
				if (this.extractedText!= null && this.extractedText.length() == 0) {
					this.extractedText = null;
				}

				// The copied fontFamily and fontSize must be applied before the prompt's bounds
				// are measured, or the text control would get the old size.
				gh.refresh(); // Because of the property mimicking, force the controls to be updated with their new property values
				
				// Mimic the prompt controls location and size with a text control
				final FloatRectangle promptMeasuredBounds = gh.getVisualBounds(prompt);
				gh.setActualPosition(text, Double.valueOf(promptMeasuredBounds.x), Double.valueOf(promptMeasuredBounds.y));
				gh.setActualSize(text, (double) promptMeasuredBounds.width, (double) promptMeasuredBounds.height, false);	
			}	

		} 
		finally {
			skin.endEditBatch();
		}
		assert(prompt != null);
		assert(text != null);
		// Runs after the edit batch ends but before the geometry cache is disposed.
		autoSizeInAllStates(skin, (IStatefulComponentInstance) text, extractedText);
		}
		finally{
			ghc.dispose();
		}
		// Parts are assigned outside any edit batch, so each assignment is its own undo step,
		// distinct from the batch below.
		this.assignPart(text, "spark.components.RichEditableText", "textDisplay");
		this.assignPart(prompt, "spark.components.RichText", "promptDisplay");
		
		// Perform the following operations atomically so undo is quiet and distinct from the assign undo
		skin.beginEditBatch();
		try {
			IBaseMXMLItem baseText = StatefulMXMLModelFactory.getBaseItem(text);
			
			// Clear the text in all states and auto size it to a single line
			((IComponentInstance)baseText).setPropertyInAllStates("text", (String)null);
			((IComponentInstance)baseText).setPropertyInAllStates("content", (String)null);

			((IComponentInstance)baseText).setPropertyInAllStates("height", (String)null);
			((IComponentInstance)baseText).setPropertyInAllStates("heightInLines", Integer.valueOf(1));
			// Share the viewed state's values to the other states
			String viewedState = ((IStatefulComponentInstance)skin.getRoot()).getViewedState();
			// Sharing happens only when a viewed state is known; otherwise the per-state values
			// stay as set above.
			if(viewedState != null && viewedState.length() > 0) {
				baseText.shareToStates(viewedState, baseText.getParent().getExtantStates(), null);
			}

			//No text in normalWithPrompt or disabledWithPrompt
			IBaseMXMLItem basePrompt = StatefulMXMLModelFactory.getBaseItem(prompt);
			((IComponentInstance)basePrompt).setPropertyInAllStates("text", (String)null);
			((IComponentInstance)basePrompt).setPropertyInAllStates("content", (String)null);
			// The prompt stays only in normalWithPrompt and disabledWithPrompt.
			basePrompt.setIncludedStates(PROMPT_STATES, null, true /* forAddOnly */);
		}
		finally {
			skin.endEditBatch();
		}
	}
	
	/**
	 * After the instance is created, set its prompt property to the text extracted from the prompt control.
	 */
	@Override
	public void afterCreateInstance(IStatefulMXMLModel skin, IComponentInstance instance) throws ModelEditException,
			CreateComponentCommands.CreateComponentException {
		// Depends on afterCreateSkin having run on this same helper; extractedText is null when
		// the prompt was created here or held no text.
		instance.setPropertyInAllStates("prompt",  this.extractedText);
	}

	private void assignPart(IComponentInstance createdControl, String componentClass, String preferredId) throws CreateComponentCommands.CreateComponentException {
		CreateComponentCommands ccc = CreateComponentCommands.getInstance();
		if (ccc.canAssignPart(createdControl, componentClass)) {
			try {
				ccc.assignPart(createdControl, "spark.components.TextInput", componentClass, preferredId);
			} catch (CreateComponentCommands.CreateComponentException ex) {
				// Only a user cancellation is swallowed and logged; any other failure propagates
				// to the caller.
				if (ex.getFailureType() != CreateComponentCommands.CreateComponentException.FailureType.CANCELLED_BY_USER) {
					throw ex;
				}
				// Cancelled by the user
				GlobalLog.logFatal("Developer code found at end of create skin", ex);
			}
		}
	}

	/** Returns the topmost RichText or RichEditableText control within the scope */
	private IComponentInstance findPrimaryTextControl(IMXMLModel skin, List<? extends IInstance> scope) {
		Collection<? extends IComponentInstance> textGraphics = skin.findComponentInstanceByClassname("spark.components.RichText");
		Collection<? extends IComponentInstance> textDisplays = skin.findComponentInstanceByClassname("spark.components.RichEditableText");
		// RichText controls are listed before RichEditableText ones; which one is topmost is
		// decided by findTopmostInScope.
		List<IComponentInstance> allTextControls = new ArrayList<IComponentInstance>(textGraphics);
		allTextControls.addAll(textDisplays);
		
		return ComponentSpecificHelpersUtils.findTopmostInScope(scope, allTextControls);
	}
	
	private static void autoSizeInAllStates(final IStatefulMXMLModel skin, final IStatefulComponentInstance part, final String replacementText)
	throws ModelEditException {
		// States are visited on a clone of the skin; the part is reached through its shared base
		// item, and redundant per-state values are coalesced afterwards.
		final IStatefulMXMLModel offscreenModel = ModelUtils.cloneStatefulModel(skin);
		final GeometryHelperCache ghc = new GeometryHelperCache();
		
		try {
			final IBaseMXMLItem basePart = skin.getBaseItem(part);
			Set<String> extantStates = basePart.getExtantStates();
			// An empty set of extant states means all states are visited
			final Set<String> statesToVisit = extantStates.isEmpty() ? null : extantStates;
			ModelUtils.visitStates(offscreenModel, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
				public void visit(String state) throws ModelEditException {
					IGeometryHelper gh = ghc.getGeometryHelper(offscreenModel);
					gh.waitForUpdateComplete();
					// Record the width, auto size the height, then fix the size where there are no resizing constraints
					IStatefulComponentInstance offscreenPart = (IStatefulComponentInstance)offscreenModel.getStatefulItem(basePart);
					GeometryManager.beginGeometryOperation(offscreenModel);
					// The width is read before the text and size overrides are cleared below, so
					// it reflects the part's current layout in this state.
					Double width = computeWidthToSet(offscreenPart, ghc);
					// Replace this state's text and clear its size overrides
					offscreenPart.setProperty("content", (String)null);
					offscreenPart.setProperty("text", replacementText);
					offscreenPart.setProperty("width", (String)null);
					offscreenPart.setProperty("height", (String)null);
					// Validating first lets the measured size reflect the replaced text rather
					// than the old content.
					gh.getGeometryCommander().validateNow(offscreenPart);
					// Height for single line text is the measured height
					final double height = gh.getGeometryCommander().getItemMeasuredSize(offscreenPart).y;
					// Height is settled before width, and each axis is reified only when its
					// constraints do not stretch the part.
					gh.setWidthHeight(offscreenPart, null /*width*/, height);
					// Fix the height unless vertical constraints size it
					reifySize(offscreenPart, ghc, FCConstraintChecker.ConstraintDirection.vertical);
					if(width != null) {
						gh.setWidthHeight(offscreenPart, width, null /*height*/);
					}
					// Fix the width unless horizontal constraints size it
					reifySize(offscreenPart, ghc, FCConstraintChecker.ConstraintDirection.horizontal);
					
					// The two true arguments are passed to fixupComponents for this single part
					// before the geometry operation ends.
					gh.fixupComponents((Collection) Collections.singleton(offscreenPart), true, true);
					GeometryManager.endGeometryOperation(offscreenModel);
				}
				
			});
			// Coalesce any redundant per-state properties back into the base
			basePart.coalesceRedundantProperties(true /*recursive*/);
		} finally {
			ghc.dispose();
		}
	}
	
	private static void reifySize(IStatefulComponentInstance item, GeometryHelperCache ghc, FCConstraintChecker.ConstraintDirection axis) throws ModelEditException {
		// Reified size if not resizable constraints 
		IGeometryHelper gh = ghc.getGeometryHelper(item.getModel());
		Set<FCConstraintChecker.BoundsProperty> boundsProps = FCConstraintChecker.getBoundsProperties(item, axis);
		// The size is fixed unless both the leading and trailing constraints are present on this
		// axis, since those alone size the part.
		if((!boundsProps.contains(FCConstraintChecker.BoundsProperty.leftTop) || !boundsProps.contains(FCConstraintChecker.BoundsProperty.rightBottom))) {
			FloatPoint partLocalSize = gh.getDesignCommander().getItemLocalSize(item);
			if (axis == FCConstraintChecker.ConstraintDirection.horizontal) {
				GeometryManager.setWidthHeight(item, (double) partLocalSize.x, null /*height*/, false);
			}
			else { //ConstraintDirection.vertical:
				GeometryManager.setWidthHeight(item, null /*width*/, (double) partLocalSize.y, false);
			}
		}	
	}

	/**
	 * Returns null for a rotated, scaled or otherwise non-translated part, and the caller then
	 * leaves the width as it is.
	 */
	private static Double computeWidthToSet(IComponentInstance part, GeometryHelperCache ghc) {
		// Get the width of the contents of the part
		IGeometryHelper gh = ghc.getGeometryHelper(part.getModel());
		gh.waitForUpdateComplete();
		Transform transform = Transform.getTransformRelativeToRoot(part, ghc);
		if (!transform.isTranslationOnly()) {
			return null; // Only translated parts are handled
		}
		FloatPoint partLocalSize = gh.getDesignCommander().getItemLocalSize(part);
		double partWidth = partLocalSize.x;
		
		// Get the width of this state of the skin
		final FloatRectangle skinBounds = gh.getVisualBounds(part.getModel().getRoot());
		final double skinWidth = skinBounds.width;
		final double partX = transform.getTranslateX(); 

		// Use whichever is greater: the part's width, or an amount from the edge of the skin symmetrical with the part's distance from the other edge
		return Math.max(partWidth, skinWidth - 2.0 * partX); 
	}

	public static class TextViewHelpers extends DefaultPartSpecificHelper {
		private String extractedText;

		@Override
		public void beforeAssignPart(IStatefulMXMLModel skin, List<? extends IInstance> selectionToBeAssigned)
				throws ModelEditException {
			// Only a single selected component instance is handled; any other selection leaves the
			// part and the recorded text untouched.
			if (selectionToBeAssigned.size() != 1) {
				return;
			}

			// Assume single selection -- multiselection is out of scope here
			final IInstance item = selectionToBeAssigned.get(0);
			if (!(item instanceof IComponentInstance)) {
				return;
			}

			IStatefulComponentInstance part = (IStatefulComponentInstance) item;
			
			GeometryHelperCache ghc = new GeometryHelperCache();
			try {
				// Capture the text before the part is changed
				IGeometryHelper gh = ghc.getGeometryHelper(skin);
				this.extractedText = ComponentSpecificHelpersUtils.getSingleLineText(part, "text", gh);
				
				// Only a RichText is resized across states before assignment, using the text
				// captured just above.
				if (part.isInstanceOf("spark.components.RichText")) {
					TextInputHelpers.autoSizeInAllStates(skin, part, extractedText);
				}
			}
			finally {
				ghc.dispose();
			}
		}
		
		@Override
		public void afterAssignPart(IStatefulMXMLModel skin, IStatefulComponentInstance part) throws ModelEditException {
			skin.beginEditBatch();
			try {
				ComponentSpecificHelpersUtils.extractTextToInstances(skin.getBaseModel(), this.extractedText, "spark.components.TextInput", "text");

				// Clear the text in all states and auto size the part to a single line
				IBaseMXMLItem basePart = skin.getBaseItem(part);
				((IComponentInstance)basePart).setPropertyInAllStates("text", (String)null);
				((IComponentInstance)basePart).setPropertyInAllStates("content", (String)null);
				((IComponentInstance)basePart).setPropertyInAllStates("height", (String)null);
				((IComponentInstance)basePart).setPropertyInAllStates("heightInLines", Integer.valueOf(1));
				// Share the viewed state's values to the states the part is not yet in
				String viewedState = ((IStatefulComponentInstance)skin.getRoot()).getViewedState();
				// The viewed state's values are shared only to states of the parent that the part
				// is not yet in.
				Set<String> addOnlyStates = basePart.getParent().getExtantStates();
				addOnlyStates.removeAll(basePart.getExtantStates());					
				if(viewedState != null && viewedState.length() > 0) {
					basePart.shareToStates(viewedState, addOnlyStates, null);
				}
			} finally {
				skin.endEditBatch();
			}
		}

		/**
		 * Before we unassign a part, record its text so it can be kept on the converted instance
		 */
		@Override
		public Object unassignPartLater(IComponentInstance possiblePart, GeometryHelperCache ghc) {
			// The token is the text read through the design commander before unassignment;
			// unassignPartNow casts it back to String.
			IGeometryHelper gh = ghc.getGeometryHelper(possiblePart.getModel());
			String textProxiedFromInstance = gh.getDesignCommander().getItemProperty(possiblePart, "text");
			return textProxiedFromInstance;
		}
		
	    /**
	     * Switch the part back to a RichText holding its text, or remove it if it had no text
	     */
	    @Override
		public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token, GeometryHelperCache ghc, EnumSet<IPartSpecificHelper.UnassignFlag> flags)
	    throws ModelEditException {
			String textProxiedFromInstance = (String)token;
			
			IStatefulMXMLModel model = (IStatefulMXMLModel)possiblePart.getModel();
			model.beginEditBatch();
			try{
				IBaseComponentInstance bPart = (IBaseComponentInstance)model.getBaseItem(possiblePart);
				// The part is kept as a RichText when auto delete is skipped or it has non-empty
				// text; otherwise it is removed from every state and an empty list is returned.
				if (flags.contains(IPartSpecificHelper.UnassignFlag.SKIP_AUTO_DELETE) || (textProxiedFromInstance != null && textProxiedFromInstance.length() != 0) ) {
					bPart = (IBaseComponentInstance)MXMLModelManipulations.getInstance().switchClassAndFixup(bPart, "spark.components.RichText");
					
					// Have text in the RichText now
					bPart.setPropertyInAllStates("text", textProxiedFromInstance);
					// Auto size, no height in lines value
					bPart.setPropertyInAllStates("heightInLines", (String)null);
					// fall through, return converted part
				} else {
					// An empty included-states set removes the component from all states.
					bPart.setIncludedStates(new HashSet<String>() /*removeComponent*/, null /*targetStateIDs*/, true /*forAddOnly*/);
					return new ArrayList<IMXMLItem>();
				}
				
				return Collections.singletonList(model.getStatefulItem(bPart));
			}
			finally {
				model.endEditBatch();
			}
	    }
	}
	
	static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";
	
	public static class PromptTextHelpers extends TextHelpers.ProxiedRichTextHelper {
		
		public PromptTextHelpers() {
			super("text", "prompt");
		}

		@Override
		public void afterAssignPart(IStatefulMXMLModel skin, IStatefulComponentInstance part) throws ModelEditException {
			super.afterAssignPart(skin, part);
			
			// The "text" in this part implements the "prompt" property on the skinnable component; show it only in the prompt states
			IBaseMXMLItem basePart = StatefulMXMLModelFactory.getBaseItem(part);
			String viewedState = ((IStatefulComponentInstance)skin.getRoot()).getViewedState();
			// A copy, so that removeAll does not change the shared PROMPT_STATES set.
			Set<String> addOnlyStates = new HashSet<String>(PROMPT_STATES);
			addOnlyStates.removeAll(basePart.getExtantStates());					
			if(viewedState != null && viewedState.length() > 0) {
				basePart.shareToStates(viewedState, addOnlyStates, null);
			}
			// Restricts the part to the prompt states.
			basePart.setIncludedStates(PROMPT_STATES, null, true /* forAddOnly */);
		}
	}
}
