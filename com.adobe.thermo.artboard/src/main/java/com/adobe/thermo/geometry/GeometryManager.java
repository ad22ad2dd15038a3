package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.surface.GeometryCommander;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.remoteobject.IncomingCommandHandler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

public class GeometryManager
{
    //--------------------------------------------------------------------------
    //
    // Class Initializers
    //
    //--------------------------------------------------------------------------

    static
    {
        // Only the presence of the system property at class load matters, not its value. The
        // checker is installed then or never.
        if (System.getProperty("CHECK_GEOMETRY_AFTER_EACH_COMMAND") != null)
        {
            IncomingCommandHandler.geometryChecker =
                new IncomingCommandHandler.IGeometryChecker()
                {
                    public boolean run()
                    {
                        IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
                        if (model != null)
                        {
                            IGeometryHelper gh = newOnscreenGeometryHelper(model);
                            String result = gh.hasCompliantGeometry();
                            gh.dispose();
                            // A non-null description of non-compliant geometry is reported only
                            // when assertions are enabled. run always returns true.
                            assert result == null: result;
                        }
                        return true;
                    }
                };
        }
    }
    public static boolean alwaysAddWidthHeightWhenStrippingConstraints = false;

    /**
     * This is unboxed in placeAtCenter, so it must not be set to null.
     */
    public static Boolean fixedArtboardSize = false;

    //--------------------------------------------------------------------------
    //
    // Class Methods
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // New geometry helpers
    //----------------------------------

    /**
     * Convenience method to make creation look deliberate (vs. optional ctor
     * args)
     */
    public static IGeometryHelper newOnscreenGeometryHelper(IMXMLModel model)
    {
        return new GeometryHelper(model, true, null);
    }

    /**
     * Create an onscreen geometry helper restricted by the given item filter.
     */
    public static IGeometryHelper newOnscreenGeometryHelper(
        IMXMLModel model,
        IItemFilter measurementSubset)
    {
        return new GeometryHelper(model, true, measurementSubset);
    }

    public static IGeometryHelper newOffscreenGeometryHelper(IMXMLModel model)
    {
        return new GeometryHelper(model, false, null);
    }

    public static IGeometryHelper newOffscreenGeometryHelper(
        IMXMLModel model,
        IItemFilter measurementSubset)
    {
        return new GeometryHelper(model, false, measurementSubset);
    }

    //--------------------------------------------------------------------------
    //
    // Public
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // Queries
    //----------------------------------

    public static IComponentInstance getContainingGroup(IComponentInstance component)
    {
        IMXMLItem itemParent = component.getParent();
        // Only the chain component, then array, then property, then component is recognized. A
        // direct property parent, or any other nesting, yields null.
        if(itemParent instanceof IArray)
        {
            itemParent = (IMXMLItem) itemParent.getParent();
            if(itemParent instanceof IProperty)
            {
                itemParent = (IMXMLItem) itemParent.getParent();
                if(itemParent instanceof IComponentInstance)
                {
                    IComponentInstance parent = (IComponentInstance) itemParent;
                    // The class name is compared as an exact string.
                    if(parent.getAsClass().equals("spark.components.Group"))
                    {
                        // The model root is never reported as a containing group. This ends the
                        // ancestor walks in isDescendentOfManagedGroup.
                        if(parent != parent.getModel().getRoot())
                        {
                            return parent;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the property value that the property will have for the given item and state.
     *
     * @param propertyName name of the property to get the value for
     * @param item item (corresponding to the 'to' state) that describes the property
     * @param stateName state for which to retrieve the value  (e.g. 'default')
     * @param correspondingStatefulModel model containing a correspondent state.
     * @return value of the property for this item and state.
     */
    public static String getEffectivePropertyValueInState(String propertyName, IPropertyHolder item, String stateName, IStatefulMXMLModel correspondingStatefulModel)
    {
        String effectiveValue = null;

        // A state-specific override property takes precedence over the base value, even when the
        // base value is set.
        String statePropName = InlineStatesEncoder.getStateSpecificPropertyName(propertyName, stateName);
        IProperty overrideProp = item.getProperty(statePropName);
        if (overrideProp == null)
        {
            effectiveValue = item.getPropertyStringValue(propertyName);
        }
        else
        {
            effectiveValue = overrideProp.getStringValue();
        }
        if (effectiveValue == null)
        {
            IPropertyHolder statefulItem = (IPropertyHolder) correspondingStatefulModel.getStatefulItem(item);

            // A surface default is consulted only when neither value exists, the item has a
            // stateful counterpart and a design surface is active. Otherwise the result stays
            // null.
            if (statefulItem != null && ArtBoardPart.getCurrentInstance().getActiveSurface() != null)
            {
                effectiveValue = ArtBoardPart.getCurrentInstance().getActiveSurface().getCommander().getItemAttributeDefault(statefulItem, propertyName);
                // A "NaN" default is reported as no value.
                if (effectiveValue.equals("NaN")) effectiveValue = null;
            }
        }
        return effectiveValue;
    }

    public static String getHeight(IComponentInstance component)
    {
        return component.getPropertyStringValue("height");
    }

    public static String getRootHeight(IMXMLModel model)
    {
        IComponentInstance root = (IComponentInstance) model.getRoot();

        String result = root.getPropertyStringValue("height");
        // An empty string is reported as null, unlike getWidth and getHeight, which return the raw
        // value.
        if (result == null || result.length() == 0)
            result = null;

        return result;
    }

    public static String getRootWidth(IMXMLModel model)
    {
        IComponentInstance root = (IComponentInstance) model.getRoot();

        String result = root.getPropertyStringValue("width");
        if (result == null || result.length() == 0)
            result = null;

        return result;
    }

    public static String getWidth(IComponentInstance component)
    {
        return component.getPropertyStringValue("width");
    }


    public static double getStrokeWeight(IComponentInstance component)
    {
        IProperty strokeProperty = component.getProperty("stroke");
        // The weight is 0 when there is no stroke or the stroke value is not a component instance.
        if (strokeProperty != null && (strokeProperty.getValue() instanceof IComponentInstance))
        {
            IComponentInstance stroke = (IComponentInstance) strokeProperty.getValue();

            double weight = FCGeometryPropertyManager.getProperty(stroke, "weight");
            return weight;
        }
        return 0.0;
    }

    /**
     * Return true if visualization of this component has been scaled or rotated
     */
    public static boolean hasRotationOrScaling(IComponentInstance component)
    {
        boolean result = true;

        // Presence counts even at neutral values. A rotation of "0" or a scaleX of "1" still
        // returns true.
        if (component.getProperty("rotation") == null &&
            component.getProperty("scaleX") == null &&
            component.getProperty("scaleY") == null)
        {
            result = false;
        }

        return result;
    }

    /**
     * Determine if the only difference between two states is the rotation.
     * @param comp Identifier of the stateful component instance to query
     * @param toState Name of toState
     * @param fromState Name of fromState
     * @param geoFactory A lazy factory to get the geometry helper
     */
    public static boolean hasOnlyRotation(IComponentInstance comp, String toState, String fromState, ILazyGeometryFactory geoFactory)
    {
        IGeometryHelper gh = geoFactory.getGeometryHelper();
        IStatefulMXMLModel model = geoFactory.getOffscreenModel();

        ((IStatefulComponentInstance)model.getRoot()).setViewedState(toState);
        // Each setViewedState is followed by a wait so the helper measures the newly viewed state.
        // This mutates the offscreen model and leaves its root viewing fromState.
        gh.waitForUpdateComplete();

        // An instance missing from either state counts as only rotated.
        IComponentInstance toStateInstance = (IComponentInstance)model.getStatefulItem(comp);

        // it's possible that this instance does not exist in a partial state, so
        // we can safely ignore it
        if(toStateInstance==null)
            return true;

        FloatRectangle toStateBounds = gh.getVisualBounds(toStateInstance);
        Point2D.Float toStateCenter = toStateBounds.getCenter();

        ((IStatefulComponentInstance)model.getRoot()).setViewedState(fromState);
        gh.waitForUpdateComplete();

        IComponentInstance fromStateInstance = (IComponentInstance)model.getStatefulItem(comp);

        if(fromStateInstance==null)
            return true;

        FloatRectangle fromStateBounds = gh.getVisualBounds(fromStateInstance);
        Point2D.Float fromStateCenter = fromStateBounds.getCenter();

        // Centers closer than one unit on both axes count as unmoved. 0.9 passes, while 1.0 does
        // not.
        boolean xCloseEnough = Math.abs(toStateCenter.x-fromStateCenter.x) < 1; //TRY TO REDUCE ROUNDING ERRORS
        boolean yCloseEnough = Math.abs(toStateCenter.y-fromStateCenter.y) < 1;

        if(xCloseEnough && yCloseEnough)
            return true;
        return false;
    }

    public static boolean isInMask(IDesignItem item)
    {
        return ItemUtils.isInMask(item);
    }

    /**
     * If the passed-in item is inside a mask property or a managed layout,
     * return true. Otherwise return false.
     * @param item
     * @return boolean
     */
    public static boolean isInMaskOrManagedLayout(IDesignItem item)
    {
        // The walk starts at the parent, so the item itself is never tested as a mask property or
        // managed group.
        while (true) {
            item = item.getParentItem();
            if (item == null) {
                return false;
            }
            if (item instanceof IProperty &&
                item.getName().getName().equals("mask")) {
                return true;
            }
            // Every non-property ancestor is cast to IMXMLItem.
            if (ItemUtils.isManagedGroup((IMXMLItem)item)) {
                return true;
            }
        }
    }

    /**
     * Return true if the component is a
     * spark.primitives.supportClasses.StrokedElement.
     */
    public static boolean isStrokeManaged(IComponentInstance component)
    {
        if (component != null && component.isInstanceOf("spark.primitives.supportClasses.StrokedElement"))
            return true;
        else
        {
            assert false;  // unimplemented
            return false;
        }
    }

    /**
     * @tc_spec [public] Tests whether or not the shape of the line is the
     *  same as it transitions between toState and fromState. The shape of a
     *  Line instance is determined entirely by the
     *  [xTo | yTo | xFrom | yFrom] properties, so if all properties are the
     *  same in different states, then the Line instance shape will be the
     *  same, otherwise they will be different.
     *
     * @return True if the Line points aren't similar between toState
     *          and fromState explicitly
     *
     * Note, if the property can't be precisely determined from the model, then
     *  we can't claim that they are different, so return false, and assume no
     *  difference.
     */
    public static boolean lineShapeDifferentInStates(IBasePropertyHolder item, String toState, String fromState, IStatefulMXMLModel model)
    {
        assert item.isInstanceOf("spark.primitives.Line");

        boolean result = false;

        if (item.isInstanceOf("spark.primitives.Line"))
        {
            // Check the xFrom/yFrom, xTo/yTo properties, to see if they are different
            Double xFrom_FromState, xFrom_ToState;
            Double yFrom_FromState, yFrom_ToState;
            Double xTo_FromState, xTo_ToState;
            Double yTo_FromState, yTo_ToState;

            xFrom_FromState = getDoubleValueInState("xFrom", fromState, item, model);
            xFrom_ToState = getDoubleValueInState("xFrom", toState, item, model);
            yFrom_FromState = getDoubleValueInState("yFrom", fromState, item, model);
            yFrom_ToState = getDoubleValueInState("yFrom", toState, item, model);

            xTo_FromState = getDoubleValueInState("xTo", fromState, item, model);
            xTo_ToState = getDoubleValueInState("xTo", toState, item, model);
            yTo_FromState = getDoubleValueInState("yTo", fromState, item, model);
            yTo_ToState = getDoubleValueInState("yTo", toState, item, model);

            // If any of the eight coordinates cannot be determined, the shapes are reported as the
            // same.
            if (null != xTo_FromState && null != xTo_ToState &&
                null != yTo_FromState && null != yTo_ToState &&
                null != xFrom_FromState && null != xFrom_ToState &&
                null != yFrom_FromState && null != yFrom_ToState)
            {
                // Doubles are compared exactly with no tolerance, so 10.0 and 10.0001 count as
                // different.
                boolean xToDiff = !xTo_ToState.equals(xTo_FromState);
                boolean yToDiff = !yTo_ToState.equals(yTo_FromState);
                boolean xFromDiff = !xFrom_ToState.equals(xFrom_FromState);
                boolean yFromDiff = !yFrom_ToState.equals(yFrom_FromState);

                if (xToDiff || yToDiff ||xFromDiff ||yFromDiff)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * @tc_spec [public] Tests whether the position of an item in toState
     * is different to its position in fromState.
     *
     * If the rotation differs between the two states, the item counts as
     * moved unless only its rotation changed (its center stays in place).
     * Otherwise the x and y values are compared with a tolerance of 0.5.
     *
     * @return True if the item is positioned differently in the two states.
     */
    public static Boolean positionDifferentInStates(IBaseComponentInstance component,
                                                   String toState,
                                                   String fromState,
                                                   IStatefulMXMLModel correspondingStatefulModel,
                                                   ILazyGeometryFactory geoFactory)
    {
        // Rotation is compared exactly, with a threshold of 0. Any rotation change defers to the
        // visual center comparison. Only when rotation is equal are x and y compared with a
        // tolerance of 0.5.
        if (!propertyEqualInStates("rotation", component, fromState, toState, correspondingStatefulModel)) {
            // The item is rotated differently between the two states; it only
            // counts as moved if its center moved as well.
            return !hasOnlyRotation(component, toState, fromState, geoFactory);
        }
        else
        {
            // the item has the same rotation in both states
            boolean xPosDiff = !propertyEqualInStates("x", component, toState, fromState, 0.5, correspondingStatefulModel);
            if (xPosDiff)
                return true;

            boolean yPosDiff = !propertyEqualInStates("y", component, toState, fromState, 0.5, correspondingStatefulModel);
            if (yPosDiff)
                return true;
        }

        // they were not different, so they are the same instead
        return false;
    }


    public static String[] propertiesThatAffectPosition()
    {
        return new String[] {"x", "y", "rotation"};
    }

    public static String[] propertiesThatAffectWidth()
    {
        return new String[] {"x", "y", "width", "height"};
    }

    public static Boolean propertyEqualInStates(String propertyName, IPropertyHolder item, String fromState, String toState, double threshold, IStatefulMXMLModel correspondingStatefulModel)
    {
        String fromStatePropValue = getEffectivePropertyValueInState(propertyName, item, fromState, correspondingStatefulModel);
        String toStatePropValue = getEffectivePropertyValueInState(propertyName, item, toState, correspondingStatefulModel);

        // Two missing values are equal, and exactly one missing value is unequal.
        if (toStatePropValue == null && fromStatePropValue == null)
            return true;
        if (toStatePropValue == null || fromStatePropValue == null)
            return false;

        try
        {
            double toStatePropNum = Double.parseDouble(toStatePropValue);
            double fromStatePropNum = Double.parseDouble(fromStatePropValue);

            // A threshold of 0 demands exact equality. Otherwise the difference must not exceed
            // the threshold, so 10 and 10.5 are equal at 0.5, while 10 and 10.6 are not.
            if (threshold == 0.0)
            {
                return (toStatePropNum == fromStatePropNum);
            }

            double diff = Math.abs(toStatePropNum - fromStatePropNum);

            return (diff <= threshold);
        }
        catch (NumberFormatException e)
        {
            // If either value is not numeric, the raw strings are compared. "100%" equals "100%",
            // but "100%" and "100" differ.
            return toStatePropValue.equals(fromStatePropValue);
        }
    }

    public static Boolean propertyEqualInStates(String propertyName, IPropertyHolder item, String fromState, String toState, IStatefulMXMLModel correspondingStatefulModel)
    {
        return propertyEqualInStates(propertyName, item, fromState, toState, 0.0, correspondingStatefulModel);
    }

    /**
     * Test if the size (as measured by either width or height) of an item
     * has changed across two different states, with a tolerance of 0.5.
     */
    public static Boolean sizeDifferentInStates(IBaseComponentInstance item, String toState, String fromState, IStatefulMXMLModel correspondingStatefulModel)
    {
        boolean widthDiff = !propertyEqualInStates("width", item, toState, fromState, 0.5, correspondingStatefulModel);
        boolean heightDiff = !propertyEqualInStates("height", item, toState, fromState, 0.5, correspondingStatefulModel);
        if (widthDiff || heightDiff)
            return widthDiff || heightDiff;

        return false;
    }

    /**
      * Get the explicit width/height for a component.
      */
    public static String getExplicitSize(
        IComponentInstance component,
        FCConstraintChecker.ConstraintDirection direction,
        IGeometryHelperGetter ghGetter)
            throws Exception
    {
        return ConstraintManager.getExplicitSize(component, direction, ghGetter);
    }

    /**
      * Offset a visual location property on a target based on a container's value. Not suitable
      * for sizes which should never inherit.
      */
    public static void mergeLocationProperty(
        IComponentInstance container,
        IComponentInstance item,
        String name) throws ModelEditException
    {
        assert isValidForGeometryOperations(container);
        double containerValue = FCGeometryPropertyManager.getProperty(container, name);
        double itemValue = FCGeometryPropertyManager.getProperty(item, name);

        FCGeometryPropertyManager.setProperty(item, name, itemValue + containerValue);
    }

    //----------------------------------
    // Translation
    //----------------------------------

    /**
     * Translate the component by offsetting its current position by the
     * specified offset.
     */
    public static void offsetPosition(
        IComponentInstance item,
        Commander.DoublePoint offset) throws ModelEditException
    {
        assert isValidForGeometryOperations(item);
        applyOffset(item, offset.x, "x", false);
        applyOffset(item, offset.y, "y", false);
    }

    /**
     * Apply offset to width and height properties. If skipIfNonPositive is
     * true, then don't apply the offset if the resulting width or height
     * would be non-positive.
     */
    public static void offsetWidthHeight(IComponentInstance component,
                                        Commander.DoublePoint offset,
                                        boolean skipIfNonPositive) throws ModelEditException
    {
        assert isValidForGeometryOperations(component);
        // Only an existing width or height is offset, so this never adds a size property.
        if ( component.getProperty( "width" ) != null )
            applyOffset(component, offset.x, "width", skipIfNonPositive);
        if ( component.getProperty( "height" ) != null )
            applyOffset(component, offset.y, "height", skipIfNonPositive);
    }


    /**
      * @tc_spec [public] Place an item so that it is centered on the screen at the
      * current scale.
      */
    public static void placeAtCenter(IComponentInstance compInstance) throws ModelEditException
    {
        IMXMLModel mxmlModel = compInstance.getModel();
        IGeometryHelper geometryHelper = newOnscreenGeometryHelper(mxmlModel);
        FloatRectangle bounds = geometryHelper.getVisualBounds(compInstance);
        geometryHelper.dispose();

        // find the visible bounds the of canvas
        DesignSurface df = ArtBoardPart.getCurrentInstance().getActiveSurface();

        FloatRectangle artboardBoundariesRect = null;

        if (!fixedArtboardSize)
            artboardBoundariesRect = df.getCommander().getViewPortBounds(df.getID());
        else
            artboardBoundariesRect = new FloatRectangle(0.0f, 0.0f, 500.0f, 600.0f);


        // the artboard x/y are sometimes negative so we need to account for that
        // as well as the width and height of the object to be placed
        double newX = ((artboardBoundariesRect.width/2.0) + (artboardBoundariesRect.x - (bounds.width/2.0)));
        // The item's center is placed on the viewport's center. For a viewport at x -100 with
        // width 800 and an item 200 wide, newX is 400 + (-100 - 100) = 200.
        double newY = ((artboardBoundariesRect.height/2.0) + (artboardBoundariesRect.y - (bounds.height/2.0)));

        //TODO: pixel snapping...although this is a really weird spot to put this logic
        newX = Math.round(newX);
        // Math.round rounds halves up, so 12.5 becomes 13 and -12.5 becomes -12.
        newY = Math.round(newY);

        FCGeometryPropertyManager.setProperty(compInstance, "x", newX);
        FCGeometryPropertyManager.setProperty(compInstance, "y", newY);
    }

    /**
     * @tc_spec [public] Remove the x and y values on the specific component instance.  This will push the
     * component instance to the upper left corner of its parent component container.
     */
    public static void placeAtOrigin(IComponentInstance compInstance) throws ModelEditException
    {
        FCGeometryPropertyManager.removeProperty(compInstance, "x");
        FCGeometryPropertyManager.removeProperty(compInstance, "y");
    }


    //----------------------------------
    // Size manipulation
    //----------------------------------

    /**
      * Remove width and height
      */
    public static void removeWidthHeight(IComponentInstance component) throws ModelEditException
    {
        assert isValidForGeometryOperations(component);
        if (component.getProperty("width") != null)
            component.getProperty("width").remove();
        if (component.getProperty("height") != null)
            component.getProperty("height").remove();
    }

    /**
     * Set the width and height properties, allowing the caller to specify whether
     * this should be done just on the current state or on all states.
     */
    public static void setWidthHeight(IComponentInstance component,
                                        Double width,
                                        Double height,
                                        boolean allStates) throws ModelEditException
    {
        assert !isDescendentOfManagedGroup(component);
        if ( width != null )
            FCGeometryPropertyManager.setProperty( component, "width", width, allStates );
        if ( height != null )
            FCGeometryPropertyManager.setProperty( component, "height", height, allStates );
    }
    /**
     * Set the textfield widthInChars and heightInLines properties.
     */
    public static void setWidthInCharsHeightInLines(IComponentInstance component, Integer widthInChars, Integer heightInLines) throws ModelEditException
    {
        assert isValidForGeometryOperations(component);
        if ( widthInChars != null )
            FCGeometryPropertyManager.setProperty( component, "widthInChars", Double.valueOf(widthInChars.intValue()) );
        if ( heightInLines != null )
            FCGeometryPropertyManager.setProperty( component, "heightInLines", Double.valueOf(heightInLines.intValue()) );
    }

    //----------------------------------
    // Transform
    //----------------------------------

    /**
      * Set x and y, discarding any left and top constraints.
      */
    public static void setXY(IComponentInstance item, double newH, double newV) throws ModelEditException
    {
        doSetPosition(item, newH, newV, "x", "y", "left", "top");
    }

    public static Commander.DoublePoint transformVectorFromScreenToObject(
        IComponentInstance item, double x, double y)
    {
        // With no surface open for the model, the vector is returned unchanged.
        DesignSurface surface = ArtBoardPart.getCurrentInstance().getSurfaceForModel(item.getModel());
        if (surface != null)
            return surface.getGeometryCommander().transformVectorFromScreenToObject(item, x, y);

        return new Commander.DoublePoint(x, y);
    }

   public static void deltaScreenPosition(IComponentInstance item, double dx, double dy) throws ModelEditException
   {
       deltaScreenPosition(item, dx, dy, 0, 0);
   }

    /**
     * Offset an item's onscreen position by a screen delta. The screen
     * delta is converted into the item's container's coordinate space.
     */
    public static void deltaScreenPosition(
        final IComponentInstance item,
        final double dx,
        final double dy,
        final double widthDelta,
        final double heightDelta)
            throws ModelEditException
    {
        assert isValidForGeometryOperations(item);
        // The screen vector is converted into the containing component's space, because the item's
        // position is expressed in its container's coordinates.
        IComponentInstance parent = ModelUtils.findContainingComponent(item);

        // compute the delta in the parent's coordinate space
        Commander.DoublePoint vectorInParentCcoordinates = transformVectorFromScreenToObject(parent, dx, dy);

        TransformManager.deltaPosition(item, vectorInParentCcoordinates.x,vectorInParentCcoordinates.y,
                widthDelta, heightDelta);
    }

    /**
     * Auto Fix-ups for items in base state that differ from their metadata
     * (transform, dimensions).
     */
    public static void fixupChangedItems(Collection<IComponentInstance> items) throws ModelEditException
    {
        NormalizationManager.fixupChangedItems(items);
    }

    /**
     * Auto Fix-ups for items that have been freshly dropped into a model or
     * added via API
     */
    public static void fixupNewItem(final IComponentInstance item) throws ModelEditException
    {
        NormalizationManager.fixupNewItem(item);
    }

    /**
     * Auto Fix-ups for items that have been moved to another component
     * in the model.
     */
    public static void fixupMovedItems(Collection<IComponentInstance> items) throws ModelEditException
    {
        NormalizationManager.fixupMovedItems(items);
    }

    /**
     * Auto Fix-ups for the bounds of each component in their current state.
     */
    public static void fixupComponentBounds(Collection<? extends IInstance> components) throws ModelEditException
    {
        NormalizationManager.fixupComponentBounds(components);
    }

    /**
     * Fix up the bounds of a single component, logging any failure.
     */
    public static void fixupComponentBounds(IComponentInstance component)
    {
        Collection<IInstance> components = new ArrayList<IInstance>();
        components.add(component);

        try {
            NormalizationManager.fixupComponentBounds(components);
        } catch (ModelEditException e) {
            GlobalLog.log("Failed to fixup component bound", e);
        }
    }
    /**
     * Auto Fix-ups for the bounds of each component in their current state.
     * @param initBounds Causes the x, y, width and height properties to
     *        be removed when the current state contains stale information
     */
    public static void fixupComponentBounds(boolean initBounds) throws ModelEditException
    {
        NormalizationManager.fixupComponentBounds(initBounds);
    }

    /**
     * Auto Fix-ups for the bounds of each component in all states.
     * NOTE: THIS IS AN EXPENSIVE API
     */
    public static void fixupComponentBounds(IStatefulMXMLModel model) throws ModelEditException
    {
        NormalizationManager.fixupComponentBounds(model);
    }

    //----------------------------------
    // Design gestures
    //----------------------------------

    public static void beginGeometryOperation(GeometryCommander commander, IMXMLModel model)
    {
        commander.beginGeometryOperation(model);
    }

    /**
     * Any client calling this that is going to delete an instance explicitly
     * (instead of as a part of a larger command) will trigger an update of the
     * Flex surface. This is not necessary for undoing.
     */
    public static void endGeometryOperation(GeometryCommander commander, IMXMLModel model)
    {
        commander.endGeometryOperation(model);
   }

    public static void beginGeometryOperation(IMXMLModel model)
    {
        // The model must be open on a design surface. getSurfaceForModel must return non-null for
        // this and the other model-only overloads.
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        beginGeometryOperation(commander, model);
    }

    /**
     * Any client calling this that is going to delete an instance explicitly
     * (instead of as a part of a larger command) will trigger an update of the
     * Flex surface. This is not necessary for undoing.
     */
    public static void endGeometryOperation(IMXMLModel model)
    {
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        endGeometryOperation(commander, model);
   }


    /**
     * A lower level API to begin a geometry operation on the model's
     * geometry commander.
     */
    public static void beginGeometryOperation(IMXMLModel model, boolean grouping)
    {
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        commander.beginGeometryOperation(model, grouping);
    }

    /**
     *
     * End the geometry operation
     *
     * @param model
     * @param grouping
     *             passed through to GeometryCommander.endGeometryOperation;
     *             nested calls should be paired, e.g.:
     *
     *             beginGeometryOperation(model, true)
     *                 beginGeometryOperation(model, false)
     *                 endGeometryOperation(model, false)
     *             endGeometryOperation(model, true)
     */
    public static void endGeometryOperation(IMXMLModel model, boolean grouping)
    {
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        commander.endGeometryOperation(model, grouping);
   }

    /**
     * Lower-level API that finishes the geometry operation on the model's
     * geometry commander.
     * @param model
     */
    public static void finishGeometryOperation(IMXMLModel model)
    {
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        commander.finishGeometryOperation(model);
    }

    /**
     * A utility for clients who need to test whether a geometry operation is in progress
     */
    public static boolean isGeometryOperationInProgress(IMXMLModel model)
    {
        GeometryCommander commander =
            ArtBoardPart.getCurrentInstance().getSurfaceForModel(model).getGeometryCommander();
        return commander.isGeometryOperationInProgress();
    }

    //----------------------------------
    // changing the transform point
    //----------------------------------

    /**
     * Offset the transform point of an item.
     *
     * @param obj The item to modify
     * @param deltaX The value by which to offset transformX
     * @param deltaY The value by which to offset transformY
     * @throws ModelEditException
     */
    public static void offsetTransformPoint(final IComponentInstance obj,
                                            final Double deltaX, final Double deltaY)
        throws ModelEditException
    {
        // The current values are unboxed when the deltas are added, so deltaX and deltaY must not
        // be null. A delta of 3 on transformX 10 writes "13".
        Double curTX = FCGeometryPropertyManager.getProperty(obj, "transformX");
        Double curTY = FCGeometryPropertyManager.getProperty(obj, "transformY");

        setTransformPt(
            obj,
            ModelUtils.doubleToString(curTX + deltaX),
            ModelUtils.doubleToString(curTY + deltaY));
    }

    public static Commander.DoublePoint setTransformPt(IComponentInstance item, String x, String y) throws ModelEditException
    {
        String[] newTransformPt = new String[2];

        String existingTX = item.getPropertyStringValue("transformX");
        String existingTY = item.getPropertyStringValue("transformY");

        // A missing transformX or transformY counts as "0" for the returned delta. The new point
        // keeps any existing value when the matching argument is null.
        if ( existingTX != null)
            newTransformPt[0] = existingTX;
        else
            existingTX = "0";
        if ( existingTY != null)
            newTransformPt[1] = existingTY;
        else
            existingTY = "0";

        if(x!=null)
            newTransformPt[0] = x;
        if(y!=null)
            newTransformPt[1] = y;

        // If neither an existing value nor an argument is present, the coordinate is written as
        // "0". Both coordinates are therefore always set.
        if(newTransformPt[0] == null)
            newTransformPt[0] = "0";
        if(newTransformPt[1] == null)
            newTransformPt[1] = "0";

        // getting the x/y if they exist
        Double curX = FCGeometryPropertyManager.getPropertyOrNull(item, "x");
        Double curY = FCGeometryPropertyManager.getPropertyOrNull(item, "y");

        Point2D.Double originOffset = new Point2D.Double(0, 0);
        String rotation = item.getPropertyStringValue("rotation");

        // if there is a rotation we need to do an offset
        if(rotation!=null)
        {
            // The origin offset is computed only when a rotation property is present, even if its
            // value is "0". Without rotation, x and y are never adjusted.
            originOffset =
                Transform.getOriginOffsetForNewTransformPt(item,
                                    new Commander.DoublePoint(
                                                    Double.parseDouble(newTransformPt[0]),
                                                    Double.parseDouble(newTransformPt[1])) );
        }

        try
        {
            // x and y are adjusted only if they already exist, so an item positioned without x or
            // y does not gain them.
            if(curX!=null && originOffset.x != 0.0) //TODO: better rounding
                FCGeometryPropertyManager.setProperty(item, "x", curX + originOffset.x);
            if(curY!=null && originOffset.y != 0.0)
                FCGeometryPropertyManager.setProperty(item, "y", curY + originOffset.y);

            // A ModelEditException during the writes is rethrown unchecked as RuntimeException.
            // Non-numeric x or y strings throw NumberFormatException when parsed.
            FCGeometryPropertyManager.setTransformPoint( item, newTransformPt[0], newTransformPt[1]);
        }
        catch ( ModelEditException mex )
        {
            throw new RuntimeException( mex );
        }

        Commander.DoublePoint existingTP = new Commander.DoublePoint(Double.parseDouble(existingTX), Double.parseDouble(existingTY));
        Commander.DoublePoint newTP = new Commander.DoublePoint(Double.parseDouble(newTransformPt[0]), Double.parseDouble(newTransformPt[1]));

        // The return value is the new point minus the previous one. Going from transformX 10 to
        // "25" returns an x of 15, and from absent to "4" returns 4.
        Commander.DoublePoint tpDelta = new Commander.DoublePoint( newTP.x - existingTP.x, newTP.y - existingTP.y);

        return tpDelta;
    }

    /**
     * Applies the transform point deltas of the changed items to every state
     * other than the currently viewed one.
     *
     * NOTE: Not for public use.
     * @param changedTransformPts
     * @throws ModelEditException
     */
    public static void fixupTransformPt(IMXMLModel model, Map<IComponentInstance, Commander.DoublePoint> changedTransformPts ) throws ModelEditException
    {
        // Only states other than the one viewed now receive the deltas. The viewed state's
        // transform point has to be set separately, for example through setTransformPt, or it
        // stays unchanged.
        final String currentState = ((IStatefulComponentInstance)(model.getRoot())).getViewedState();
        final IBaseMXMLModel baseModel = ((IStatefulMXMLModel)model).getBaseModel();

        List<IState> states = ((IBaseComponentInstance)baseModel.getRoot()).getStates();
        // With a single state there is nothing else to propagate to, but redundant properties are
        // still coalesced.
        if (states.size() <= 1)
        {
            baseModel.getRoot().coalesceRedundantProperties(true);  //ensure model is in correct state
            return;
        }

        IStatefulMXMLModel tempOffscreenModel = StatefulMXMLModelFactory.getStatefulModel(baseModel);
        final IStatefulMXMLModel offscreenModel = tempOffscreenModel;

        ModelUtils.visitStates(offscreenModel, null, true, false, new ModelUtils.IStateVisitor(){
            public void preVisitState(IState state)
            {
                if(!state.getStateName().equals(currentState))
                {
                    for (Map.Entry<IComponentInstance, Commander.DoublePoint> changedItem :
                         changedTransformPts.entrySet() )
                    {
                        final IComponentInstance item = changedItem.getKey();
                        Commander.DoublePoint tpDelta = changedItem.getValue();

                        // The base item is resolved through the item's own stateful model and then
                        // mapped into the fresh offscreen model. Items that are absent from a
                        // state yield null and are skipped.
                        final IBaseMXMLItem baseItem = ((IStatefulMXMLModel)item.getModel()).getBaseItem(item);
                        final IComponentInstance stComponent =
                            (IComponentInstance)offscreenModel.getStatefulItem(baseItem);

                        if(stComponent!=null)
                        {
                            String rotation = stComponent.getPropertyStringValue("rotation");

                            // getting the tansform X/Y if they exist in this state
                            Double curTX = FCGeometryPropertyManager.getProperty(stComponent, "transformX");
                            Double curTY = FCGeometryPropertyManager.getProperty(stComponent, "transformY");

                            // getting the x/y if they exist in this state
                            Double x = FCGeometryPropertyManager.getPropertyOrNull(stComponent, "x");
                            Double y = FCGeometryPropertyManager.getPropertyOrNull(stComponent, "y");

                            // As in setTransformPt, x and y are shifted only when they already
                            // exist and the offset is non-zero. The transform point itself is
                            // always written.
                            Point2D.Double originOffset = new Point2D.Double(0, 0);

                            // if there is a rotation we need to do an offset
                            if(rotation!=null)
                            {
                                // stComponent doesn't have the stateDelta applied, so it shouldn't matter
                                // where the model root it pointing
                                originOffset =
                                    Transform.getOriginOffsetForNewTransformPt(stComponent,
                                                        new Commander.DoublePoint(
                                                                        curTX + tpDelta.x,
                                                                        curTY + tpDelta.y ) );
                            }

                            try
                            {
                                if ( x != null && originOffset.x != 0.0)
                                    FCGeometryPropertyManager.setProperty(stComponent, "x", x + originOffset.x);
                                if ( y != null && originOffset.y != 0.0 )
                                    FCGeometryPropertyManager.setProperty(stComponent, "y", y + originOffset.y);

                                // The new point is the state's own current point plus the delta. A
                                // transformX of 8 in this state with a delta of 15 becomes 23,
                                // whatever the viewed state holds.
                                FCGeometryPropertyManager.setTransformPoint( stComponent,
                                                                    ModelUtils.doubleToString(curTX + tpDelta.x),
                                                                    ModelUtils.doubleToString(curTY + tpDelta.y ) );
                            }
                            catch ( ModelEditException mex )
                            {
                                throw new RuntimeException(mex);
                            }
                        }
                    }
                }
            }
            public void postVisitState(IState state) {        }
        });
        // Redundant duplicate property values are coalesced in the base model after all states are
        // written.
        baseModel.getRoot().coalesceRedundantProperties(true);  //ensure model is in correct state
    }

    /**
     * Adjust the coordinate space of the model's top-level content (taking
     * into account the content bounds across all states) so that the
     * content's left, top corner is positioned at (0,0).
     *
     * @return delta The offset that was applied to the content.
     */
    public static FloatPoint alignContentToOrigin(
        final IBaseMXMLModel baseModel,
        Commander.DoublePoint originDelta) throws ModelEditException
    {
        return alignContentToOrigin(baseModel, originDelta, false);
    }

    public static FloatPoint alignContentToOrigin(
        final IBaseMXMLModel baseModel,
        Commander.DoublePoint originDelta,
        final Boolean forceNormalization) throws ModelEditException
    {
        final IStatefulMXMLModel offscreenModel = StatefulMXMLModelFactory.getStatefulModel(baseModel);
        final IGeometryHelper gh = newOffscreenGeometryHelper(offscreenModel);

        try
        {
            // The union of the per-state content bounds of the root's instances. It stays null
            // when no state reports any bounds.
            class BoundsFinder implements ModelUtils.IStateVisitor
            {
                public FloatRectangle contentBoundsAcrossStates = null;
                public void postVisitState(IState state) {}
                public void preVisitState(IState state)
                {
                    gh.waitForUpdateComplete();

                    if (offscreenModel.getRoot() instanceof IInstanceHolder)
                    {
                        IInstanceHolder root = (IInstanceHolder) offscreenModel.getRoot();
                        FloatRectangle boundsInState = gh.getDesignCommander().getContentBounds(root.getInstances());
                        if (boundsInState != null)
                        {
                            if (contentBoundsAcrossStates == null)
                                contentBoundsAcrossStates = boundsInState;
                            else
                                contentBoundsAcrossStates = contentBoundsAcrossStates.union(boundsInState);
                        }
                    }
                }
            }

            BoundsFinder bf = new BoundsFinder();

            // With no explicit delta, content bounds are measured across all states only when
            // normalization is forced or the model has managed bounds. forceNormalization is
            // unboxed here, so it must not be null.
            if (originDelta == null && (forceNormalization || ItemUtils.hasManagedBounds(baseModel)))
            {
                ModelUtils.visitStates(offscreenModel, null, true, false, bf);
                if (bf.contentBoundsAcrossStates == null)
                    return new FloatPoint(0, 0); // empty content is empty.
            }

            // This also covers a null originDelta when measuring was skipped above, so such calls
            // make no edits and return (0, 0).
            if (originDelta == null && bf.contentBoundsAcrossStates == null)
                return new FloatPoint(0, 0); // empty content is empty.

            // Offset everything and apply to all state variations
            final double dx = (originDelta == null) ? -bf.contentBoundsAcrossStates.x : -originDelta.x;
            // The returned delta is the negated top-left corner. Content spanning from (30, -10)
            // yields dx -30 and dy 10. A supplied originDelta of (5, 5) yields (-5, -5) with no
            // measuring.
            final double dy = (originDelta == null) ? -bf.contentBoundsAcrossStates.y : -originDelta.y;

            if (dx == 0 && dy == 0)
                return new FloatPoint(0, 0);

            ModelUtils.visitStates(offscreenModel, null, true, false, new ModelUtils.IStateVisitor()
            {
                public void postVisitState(IState state) {}
                public void preVisitState(IState state)
                {
                    IInstanceHolder root = (IInstanceHolder)offscreenModel.getRoot();
                    for (IComponentInstance instance : ModelUtils.getChildInstances(root))
                    {
                        try
                        {
                            gh.offsetVisualBounds(instance, new Commander.DoublePoint(-dx, -dy), null);
                        }
                        catch (ModelEditException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });

            // Drop redundant duplicates
            baseModel.getRoot().coalesceRedundantProperties(true);

            return new FloatPoint((float)dx, (float)dy);
        }
        catch (RuntimeException e)
        {
            // Visitor methods cannot throw checked exceptions, so ModelEditException travels
            // wrapped in RuntimeException and is unwrapped here. Callers see the original checked
            // exception.
            if (e.getCause() instanceof ModelEditException)
                throw (ModelEditException)e.getCause();
            throw e;
        }
        finally
        {
            // The offscreen helper is disposed on every path, including the early (0, 0) returns.
            gh.dispose();
        }
    }

    /**
     * A higher level API that handles all of the gorp necessary to offset a
     * specific collection of instances of a specific class in a specific model.
     */
    public static void offsetInstances(
        IMXMLModel model,
        String instanceQName,
        float dx,
        float dy,
        GeometryHelperCache ghc) throws ModelEditException
    {
        offsetInstances(model, instanceQName, dx, dy, 0, 0, ghc);
    }

    /**
     * A higher level API that handles all of the gorp necessary to offset a
     * specific collection of instances of a specific class in a specific model.
     * @return boolean indicating that we moved instances whose bounds were not
     *                 explicitly specified and that should be changed manually.
     */
    public static boolean offsetInstances(
        IMXMLModel model,
        String instanceQName,
        float dx,
        float dy,
        float dWidth,
        float dHeight,
        GeometryHelperCache ghc) throws ModelEditException
    {
        Map<IBaseMXMLModel, List<IBaseComponentInstance>> baseModelMap = null;
        boolean showWarning = false;

        try
        {
            baseModelMap = MXMLModelQueries.getAllComponentOrSkinInstances(model, instanceQName);

            for (IBaseMXMLModel baseModel : baseModelMap.keySet())
            {
                PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
                // Only models the partial compatibility manager reports as COMPATIBLE are edited.
                // Every other model in the map is left untouched.
                if (pcm.isCompatible(baseModel) == PartialCompatibilityManager.IsCompatibleResult.COMPATIBLE)
                {
                    List<IBaseComponentInstance> instanceSet = baseModelMap.get(baseModel);
                    IStatefulMXMLModel offscreenModel = StatefulMXMLModelFactory.getStatefulModel(baseModel);

                    // The float deltas are cast to int, which truncates toward zero. Both 2.7 and
                    // 2.2 become 2, and -2.7 becomes -2.
                    boolean showWarningForInstance = offsetInstancesInAllStates(
                        instanceSet,
                        offscreenModel,
                        (int)dx,
                        (int)dy,
                        (int)dWidth,
                        (int)dHeight,
                        ghc);
                    if (showWarningForInstance)
                    {
                        // The warning is sticky. Once any model reports instances with explicit
                        // bounds that were asked to move, the method returns true.
                        showWarning = showWarningForInstance;
                    }

                    WorkspaceManager.getInstance().saveAndFixModel(baseModel);

                    // If this sub model isn't open on a surface, then manually clean up after moving
                    if (ArtBoardPart.getCurrentInstance().getSurfaceForBaseModel(baseModel) == null)
                    {
                        NormalizationManager.fixupComponentBounds(offscreenModel);
                    }
                }
            }

            return showWarning;

        }
        catch (CoreException e)
        {
            GlobalLog.logFatal("Failed to offset instances of a skin.", e);
            return showWarning;
        }
        finally
        {
            // The map is cleared on every exit path, including the CoreException path. On that
            // path the method returns whatever warning had been gathered before the failure.
            if (baseModelMap != null)
                baseModelMap.clear();
        }
    }

    //----------------------------------
    // Internal / Implementation UI
    //----------------------------------

    /**
     * Valid == has no managed group ancestors and has compatible bounds properties.
     */
    protected static boolean isValidForGeometryOperations(IComponentInstance component)
    {
        // The checks run only when assertions are enabled. The method always returns true so that
        // it can sit inside an assert.
        assert !isDescendentOfManagedGroup(component);
        assert FCConstraintChecker.hasCompatibleBoundsProperties(component);
        return true;
    }

    protected static boolean isDescendentOfManagedGroup(IComponentInstance component)
    {
        // The walk climbs only through Group ancestors. It stops at the first ancestor that is not
        // a Group in that array-property chain, or at the root.
        while ((component = getContainingGroup(component)) != null) {
            if (ItemUtils.isManagedGroup(component)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isChildOfManagedGroup(IComponentInstance component)
    {
        IComponentInstance parent = getContainingGroup(component);
        if (parent == null) {
            return false;
        }
        return ItemUtils.isManagedGroup(parent);
    }

    protected static boolean containsDescendentOfManagedGroup(Collection<? extends IComponentInstance> components)
    {
        for (IComponentInstance component : components)
        {
            if (isDescendentOfManagedGroup(component))
                return true;
        }

        return false;
    }

    //----------------------------------
    // Private
    //----------------------------------

    private static boolean offsetInstancesInAllStates(
        final List<IBaseComponentInstance> components,
        final IStatefulMXMLModel offscreenModel,
        final int dx,
        final int dy,
        final int dWidth,
        final int dHeight,
        GeometryHelperCache ghc) throws ModelEditException
    {
        final IGeometryHelper gh = ghc.getGeometryHelper(offscreenModel, true);

        boolean showWarning = false;

        try
        {
            class InstanceFixer implements ModelUtils.IStateVisitor
            {
                public boolean m_showWarning = false;

                public void postVisitState(IState state) {}
                public void preVisitState(IState state)
                {
                    List<IComponentInstance> groupsToNormalize = new ArrayList<IComponentInstance>();

                    for (IBaseComponentInstance component : components)
                    {
                        IComponentInstance stComponent = (IComponentInstance)offscreenModel.getStatefulItem(component);
                        // Components whose containing Group is managed are skipped entirely in
                        // this state. They get no offset and raise no warning.
                        if (stComponent != null && !isChildOfManagedGroup(stComponent))
                        {
                            // A dimension is explicit if it is set directly or pinned by
                            // constraints on both sides.
                            boolean hasExplicitWidth = (stComponent.getProperty("width") != null ||
                                                       (stComponent.getProperty("right") != null &&
                                                        stComponent.getProperty("left") != null));
                            boolean hasExplicitHeight = (stComponent.getProperty("height") != null ||
                                                        (stComponent.getProperty("top") != null &&
                                                         stComponent.getProperty("bottom") != null));

                            try {
                                // Only move x,y... which is an offset in the coordinate space of this state.
                                int deltaX = 0;
                                // A dimension counts as explicit if it is set directly or pinned
                                // by constraints on both sides. When it is explicit, no offset is
                                // applied on that axis. The warning flag is set instead, but only
                                // if a move or resize was actually requested.
                                if (!hasExplicitWidth)
                                {
                                    deltaX = dx;
                                    // Edges anchored only on the right have the width change
                                    // subtracted. Horizontally centered items get half of it,
                                    // using integer division. With dx 10 and dWidth 4, right-only
                                    // gives deltaX 6 and horizontalCenter gives 8. With dWidth 5,
                                    // the half is 2.
                                    if (stComponent.getProperty("right") != null && stComponent.getProperty("left") == null)
                                        deltaX -= dWidth;
                                    else if (stComponent.getProperty("horizontalCenter") != null)
                                        deltaX -= dWidth / 2;
                                }
                                else if (dWidth != 0 || dx != 0)
                                {
                                    m_showWarning = true;
                                }

                                int deltaY = 0;
                                if (!hasExplicitHeight)
                                {
                                    deltaY = dy;
                                    if (stComponent.getProperty("bottom") != null && stComponent.getProperty("top") == null)
                                        deltaY -= dHeight;
                                    else if (stComponent.getProperty("verticalCenter") != null)
                                        deltaY -= dHeight / 2;
                                }
                                else if (dHeight != 0 || dy != 0)
                                {
                                    m_showWarning = true;
                                }

                                Transform t = Transform.getTransformRelativeToRoot(stComponent, ghc);
                                // The delta is concatenated with its sign flipped onto the
                                // root-relative transform. A deltaX of 6 therefore adds a
                                // translation of -6 in the root's space.
                                t = t.concat(new Transform(-deltaX, -deltaY));
                                Transform.setTransformRelativeToRoot(stComponent, t, ghc);

                                // Only a component whose ID is exactly "contentGroup" also has its
                                // size offset. skipIfNonPositive is true, so a resize that would
                                // leave width or height at zero or below is dropped for that axis.
                                if(shouldAnchorBottomRight(stComponent))
                                    offsetWidthHeight(stComponent, new Commander.DoublePoint(-deltaX, -deltaY), true);

                                // Cache for later fixup.
                                IComponentInstance parent = getContainingGroup(stComponent);
                                // indexOf keeps each containing group in the list once, however
                                // many of its children moved in this state.
                                if (parent != null && groupsToNormalize.indexOf(parent) == -1)
                                    groupsToNormalize.add(parent);
                            }
                            catch (ModelEditException e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    // Make sure the state is cleaned up so that (x,y) are generated for the moved elements
                    // to represent their current measured location
                    try
                    {
                        // Groups are normalized only after the helper has caught up with this
                        // state's edits. A state in which nothing inside a Group moved skips
                        // normalization.
                        if (groupsToNormalize.size() != 0) // BAH: don't fix up groups for nothing!
                        {
                            gh.waitForUpdateComplete();
                            gh.normalizeGroups(groupsToNormalize, false);
                        }
                    }
                    catch (ModelEditException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
                private boolean shouldAnchorBottomRight(IComponentInstance component)
                {
                    // the component with id "contentGroup" also has its size adjusted
                    return "contentGroup".equals(component.getID());
                }
            }

            InstanceFixer fixer = new InstanceFixer();
            ModelUtils.visitStates(offscreenModel, null, true, false, fixer);
            showWarning = fixer.m_showWarning;
        }
        catch (RuntimeException e)
        {
            if (e.getCause() instanceof ModelEditException)
                throw (ModelEditException)e.getCause();
            throw e;
        }
        finally
        {
            // The helper obtained from the cache is disposed here after all states are visited,
            // even when a visit throws.
            gh.dispose();
        }

        // Drop redundant duplicates
        for (IBaseComponentInstance component : components)
            component.coalesceRedundantProperties(true);

        return showWarning;
    }


    private static void doSetPosition(IComponentInstance item,
                                      double newH, double newV,
                                      String hProp, String vProp,
                                      String discardHProp, String discardVProp) throws ModelEditException
    {
        assert isValidForGeometryOperations(item);
        // Left and top are removed before x and y are written, so the new position is not combined
        // with the old constraints.
        FCGeometryPropertyManager.removeProperty(item, discardHProp);
        FCGeometryPropertyManager.removeProperty(item, discardVProp);

        FCGeometryPropertyManager.setProperty(item, hProp, newH);
        FCGeometryPropertyManager.setProperty(item, vProp, newV);
    }

    /**
     *  Gets the value of the specified property in the given state as a double.
     *
     *  @param property Name of the property to get.
     *  @param state Name of the state from which to get the value
     *  @param item Instance that holds the related property
     *  @param statefulModel Stateful model used to look up default values
     *
     *  @return The value of the property, or null if a value couldn't
     *  be determined or parsed.
     */
    private static Double getDoubleValueInState(String property, String state,
                                               IBasePropertyHolder item,
                                               IStatefulMXMLModel statefulModel)
    {
        Double result = null;

        String valueStr = getEffectivePropertyValueInState(property, item, state, statefulModel);

        // An empty or non-numeric value yields null rather than 0.
        if (null != valueStr && 0 != valueStr.length())
        {
            try
            {
                result = Double.parseDouble(valueStr);
            }
            catch (NumberFormatException e)
            {
                result = null;
            }
        }

        return result;
    }

    static void applyOffset(
            IComponentInstance item,
            double offset,
            String propertyName,
            boolean skipIfNonPositive) throws ModelEditException
    {
        assert isValidForGeometryOperations(item);
        // A zero offset returns without reading or writing the property.
        if (offset==0)
            return;

        double value = FCGeometryPropertyManager.getProperty(item, propertyName);

        // The offset is subtracted. A width of 100 with offset 30 becomes 70, and x at 50 with
        // offset -10 becomes 60.
        value -= offset;

        // With skipIfNonPositive, a result of zero or less leaves the property unchanged. Width
        // 100 with offset 120 stays 100.
        if(!skipIfNonPositive || value>0) {
            FCGeometryPropertyManager.setProperty(item, propertyName, value);
        }
    }

    public interface IGeometryHelperGetter
    {
        IGeometryHelper geometryHelper(IMXMLItem root);
    }
}
