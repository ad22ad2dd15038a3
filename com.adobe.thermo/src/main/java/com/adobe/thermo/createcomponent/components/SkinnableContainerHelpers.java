/*
 * Acts as the part-specific helper for a skin's scrolling content group. It picks how a selection
 * becomes the part. After assignment it turns on clipping and, on an offscreen clone of the skin,
 * sizes the group in each state to the area bounded by the skin's scrollbars. If the group's
 * original extent would not overflow that area along the scroll direction, it adds a placeholder
 * RichText to the group's visual definition file and saves it, so scrolling has something to show.
 * On unassignment it strips clipping and size again. findScrollbars is shared by the sizing and
 * overflow steps, and the offscreen geometry helper lives only for the duration of
 * afterAssignPart.
 */
package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.DefaultPartSpecificHelper;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Part-specific helpers that are useful for the various subclasses of
 * SkinnableContainer.
 */
public class SkinnableContainerHelpers {

    /**
     * Helper for cleaning up the group part in scroller and skinnable
     * containers: the part should have clipAndScroll and should not have
     * width/height.
     */
    public static class ContentGroupHelpers extends DefaultPartSpecificHelper {
        @Override
        public CreateComponentCommands.ConvertToPartMethod computeConvertToPartMethod(IStatefulMXMLModel skin, List<? extends IInstance> selection) {
            // An empty selection cannot become a part, so it yields NONE rather than a conversion.
            if (selection.size() == 0) {
                return CreateComponentCommands.ConvertToPartMethod.NONE;
            } else if (selection.size() == 1) {
                IInstance item = selection.get(0);
                // Only a component instance can reuse an existing definition; any other single
                // item gets a new custom component.
                boolean isComponent = (item instanceof IComponentInstance);
                if (!isComponent) {
                    return CreateComponentCommands.ConvertToPartMethod.CREATE_CUSTOM_COMPONENT;
                }
                IComponentInstance ci = (IComponentInstance) item;
                // Check for whether the selected item has an existing custom
                // component: if so, use that one.
                IFile defFile = WorkspaceManager.getInstance().getSkinHelper().getComponentDefinitionSourceInProject(ci);
                // A found definition file means the selected component already has its own source
                // in the project, so it is assigned as-is instead of generating a new one.
                if (defFile != null) {
                    return CreateComponentCommands.ConvertToPartMethod.ASSIGN_SINGLETON;
                }
                return CreateComponentCommands.ConvertToPartMethod.CREATE_CUSTOM_COMPONENT;
            } else {
                // A multi-item selection is always wrapped in a new custom component.
                return CreateComponentCommands.ConvertToPartMethod.CREATE_CUSTOM_COMPONENT;
            }
        }

        /**
         * Serves as the tolerance for deciding whether content overflows and as the spacing used
         * to place the placeholder text. Vertical placement backs off four times this value from
         * the window edge, horizontal placement twice.
         */
        private static final double HANDICAP_FOR_ADDING_DUMMY_CONTENT = 10;

        @Override
        public void afterAssignPart(IStatefulMXMLModel skin, IStatefulComponentInstance contentGroup) throws ModelEditException, CreateComponentCommands.CreateComponentException {
            // Set clipAndEnableScrolling.
            contentGroup.setPropertyInAllStates("clipAndEnableScrolling", "true");
            // Auto-size the content group in every state on an offscreen copy
            // of the skin. coalesceRedundantProperties then removes redundant
            // per-state values, which requires restoring the viewed state at
            // the end.

            final IStatefulMXMLModel offscreenModel = ModelUtils.cloneStatefulModel(skin);
            // The base item is the state-independent handle used to look up the content group's
            // counterpart in the offscreen model in each state.
            IBaseMXMLItem baseContentGroup = skin.getBaseItem(contentGroup);
            final IGeometryHelper gh = GeometryManager.newOffscreenGeometryHelper(offscreenModel);

            try {
                // Measured before any resizing, so this is the group's original extent, which
                // later stands for the content size.
                FloatRectangle contentBounds = gh.getVisualBounds(offscreenModel.getStatefulItem(baseContentGroup));

                // Saved because visiting every state changes the viewed state of the clone.
                String viewedState = ((IStatefulComponentInstance) offscreenModel.getRoot()).getViewedState();

                ModelUtils.visitStates(offscreenModel, null, new ModelUtils.ISimpleStateVisitor() {
                    public void visit(String state) throws ModelEditException {
                        // Geometry must finish updating after the state switch before bounds are
                        // read for that state.
                        gh.waitForUpdateComplete();
                        IStatefulComponentInstance offscreenContentGroup = (IStatefulComponentInstance) offscreenModel.getStatefulItem(baseContentGroup);
                        // The group may not exist in every state; those states are skipped.
                        if (offscreenContentGroup != null) {
                            // Resizing is bracketed as one geometry operation per state on the
                            // offscreen model.
                            GeometryManager.beginGeometryOperation(offscreenModel);
                            autoSizeContentGroup(offscreenModel, offscreenContentGroup, gh);
                            GeometryManager.endGeometryOperation(offscreenModel);
                        }
                    }
                });
                baseContentGroup.coalesceRedundantProperties(true);
                ((IStatefulComponentInstance) offscreenModel.getRoot()).setViewedState(viewedState);
                // Waits for the restored state's layout so the bounds below reflect the resized
                // group, which stands for the visible window.
                gh.waitForUpdateComplete();
                FloatRectangle windowBounds = gh.getVisualBounds(offscreenModel.getStatefulItem(baseContentGroup));

                // Determine if the window is scrollable in each direction.
                Pair<List<IComponentInstance>, List<IComponentInstance>> scrollbars = findScrollbars(offscreenModel);
                List<IComponentInstance> hsbs = scrollbars.getLeft();
                List<IComponentInstance> vsbs = scrollbars.getRight();
                // Vertical unless there are horizontal scrollbars and no vertical ones. With no
                // scrollbars at all the vertical case is chosen.
                boolean isVertical = (!vsbs.isEmpty() || hsbs.isEmpty());
                boolean doAddDummyContent = false;
                // Both branches that set doAddDummyContent also assign x and y, so these initial
                // values are only placeholders until then.
                double x = -559038737, y = -559038737; // These positions will be set for the added extra content, if that is added.
                if (isVertical) {
                    // Vertically scrolling.  Check to make sure the content overflows.
                    double windowHeight = windowBounds.height;
                    double contentHeight = contentBounds.height;
                    // Example: window height 200, content height 150 gives 140 < 200, so text is
                    // added at y = max(200 - 40, 150 + 10) = 160. Content height 215 gives 205 >=
                    // 200, so nothing is added.
                    if (contentHeight - HANDICAP_FOR_ADDING_DUMMY_CONTENT < windowHeight) {
                        doAddDummyContent= true;
                        x = 0;
                        y = Math.max(windowHeight - HANDICAP_FOR_ADDING_DUMMY_CONTENT * 4, contentHeight + HANDICAP_FOR_ADDING_DUMMY_CONTENT);
                    }
                } else {
                    // Horizontally scrolling.  Check to make sure the content overflows.
                    double windowWidth = windowBounds.width;
                    double contentWidth = contentBounds.width;
                    // Example: window width 300, content width 250 gives 240 < 300, so text is
                    // added at x = max(300 - 20, 250 + 10) = 280.
                    if (contentWidth - HANDICAP_FOR_ADDING_DUMMY_CONTENT < windowWidth) {
                        doAddDummyContent= true;
                        x = Math.max(windowWidth - HANDICAP_FOR_ADDING_DUMMY_CONTENT * 2, contentWidth + HANDICAP_FOR_ADDING_DUMMY_CONTENT);
                        y = 0;
                    }
                }
                if (doAddDummyContent) {
                    // The placeholder goes into the content group's own visual definition file,
                    // not into the skin.
                    IFile defFile = WorkspaceManager.getInstance().getSkinHelper().getVisualDefinitionSourceInProject(contentGroup);
                    assert defFile != null;
                    IBaseMXMLModel defModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(defFile);

                    IStatefulMXMLModel stDefModel = StatefulMXMLModelFactory.getStatefulModel(defModel);
                    // Insertion, positioning and state inclusion happen inside one edit batch,
                    // which is closed in the finally even if an edit fails.
                    stDefModel.beginEditBatch();
                    try {
                        // The new RichText is inserted at the topmost insertion position of the
                        // definition model.
                        IDesignModel.IModelPosition ip = stDefModel.getInsertionPositionProvider().getTopmostInsertionPosition();
                        IComponentInstance text = (IComponentInstance) ip.newInstance("spark.components.RichText");
                        text.setProperty("text", ThermoMessages.getString("Components.helpers.scrollPanelExtraContent"));
                        GeometryManager.setXY(text, x, y);
                        IBaseMXMLItem baseText = stDefModel.getBaseItem(text);
                        // Including the text in every state known to its parent keeps it visible
                        // whichever state is shown.
                        Set<String> allPossibleStates = baseText.getParent().getExtantStates();
                        baseText.setIncludedStates(allPossibleStates, allPossibleStates, false);
                    } finally {
                        stDefModel.endEditBatch();
                    }
                    // Component bounds are fixed up only after the batch has ended.
                    GeometryManager.fixupComponentBounds(stDefModel);
                    try {
                        // A save failure is logged rather than rethrown, so the part assignment
                        // itself still completes.
                        WorkspaceManager.getInstance().saveModelForProjectFile(defModel);
                    } catch (CoreException e) {
                        GlobalLog.logFatal("Failed to save model after adding extra content");
                    }
                }
            } finally {
                // The offscreen geometry helper is disposed on every exit path, including
                // exceptions from the sizing or placeholder steps.
                gh.dispose();
            }
        }

        @Override
        public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token, GeometryHelperCache ghc) throws ModelEditException, CreateComponentCommands.CreateComponentException {
            // Remove clipAndEnableScrolling and size.
            possiblePart.setPropertyInAllStates("clipAndEnableScrolling", (String) null);
            // Width and height are cleared in every state, undoing the sizing done on assignment.
            possiblePart.setPropertyInAllStates("width", (String) null);
            possiblePart.setPropertyInAllStates("height", (String) null);
            // Just leave the x/y as they are.  They may be important for the layout.
            return Collections.singletonList(possiblePart);
        }

        /**
         * Set the visual size of a content group.
         *
         * TODO: support S2A layouts.
         * TODO: support HorizontalAlign==right.
         *
         * @param part
         * @throws ModelEditException
         */
        final void autoSizeContentGroup(IStatefulMXMLModel skin, IStatefulComponentInstance part, IGeometryHelper gh) throws ModelEditException {
            // Find the horizontal/vertical scrollbars.  Set the content group
            // size to the square enclosed by the scrollbars.
            Pair<List<IComponentInstance>, List<IComponentInstance>> scrollbars = findScrollbars(skin);

            // Bounds stay null unless exactly one scrollbar of that orientation exists; zero or
            // several leave that direction unsized by scrollbars.
            FloatRectangle hsbBounds = null;
            FloatRectangle vsbBounds = null;

            // Horizontal scrollbar
            List<IComponentInstance> hsbs = scrollbars.getLeft();
            if (hsbs.size() == 1) {
                hsbBounds = gh.getVisualBounds(hsbs.get(0));
            }

            // Vertical scrollbar
            List<IComponentInstance> vsbs = scrollbars.getRight();
            if (vsbs.size() == 1) {
                vsbBounds = gh.getVisualBounds(vsbs.get(0));
            }


            FloatRectangle contentGroupBounds = gh.getVisualBounds(part);

            // Compute the size of the content group.
            Double newWidth = null;
            Double newHeight = null;

            // If there's exactly one scrollbar, size in the direction perpendicular to the scrollbar based on the
            // scrollbar.  Otherwise, use the existing size in that direction.
            if (hsbBounds != null) {
                // The height runs from the group's top to the horizontal scrollbar's top. Example:
                // group at y=0 and scrollbar at y=180 gives 180.
                newHeight = (double) hsbBounds.y - contentGroupBounds.y;
            } else if (vsbBounds != null) {
                // With only a vertical scrollbar, the height reaches its bottom edge. Example:
                // scrollbar at y=0 with height 200 and group at y=0 gives 200.
                newHeight = (double) vsbBounds.y + vsbBounds.height - contentGroupBounds.y;
            }
            if (vsbBounds != null) {
                // The width runs from the group's left edge to the vertical scrollbar's left edge.
                // Example: scrollbar at x=280 and group at x=0 gives 280.
                newWidth = (double) vsbBounds.x - contentGroupBounds.x;
            } else if (hsbBounds != null) {
                // With only a horizontal scrollbar, the width reaches its right edge.
                newWidth = (double) hsbBounds.x + hsbBounds.width - contentGroupBounds.x;
            }

            // Fall back to the existing width/height if we could not compute it.
            if (newWidth == null || newWidth <= 0) {
                newWidth = (double) contentGroupBounds.width;
            }
            if (newHeight == null || newHeight <= 0) {
                newHeight = (double) contentGroupBounds.height;
            }

            gh.setActualSize(part, newWidth, newHeight, true);
            // Bounds are fixed up across the skin after the resize.
            GeometryManager.fixupComponentBounds(skin);
        }

        private Pair<List<IComponentInstance>, List<IComponentInstance>> findScrollbars(IMXMLModel model) {
            // Find the horizontal/vertical scrollbars.
            List<? extends IComponentInstance> scrollbars = model.findComponentInstanceByClassname("spark.components.supportClasses.ScrollBarBase");

            List<IComponentInstance> hsbs = new ArrayList<IComponentInstance>();
            List<IComponentInstance> vsbs = new ArrayList<IComponentInstance>();
            for (IComponentInstance sb : scrollbars) {
                // The two checks are independent, so an instance matching both classes would be
                // placed in both lists.
                if (sb.isInstanceOf("spark.components.HScrollBar")) {
                    hsbs.add(sb);
                }
                if (sb.isInstanceOf("spark.components.VScrollBar")) {
                    vsbs.add(sb);
                }
            }
            // Left holds horizontal scrollbars and right holds vertical ones. Callers rely on this
            // order.
            return new Pair<List<IComponentInstance>, List<IComponentInstance>>(hsbs, vsbs);
        }
    }
}
