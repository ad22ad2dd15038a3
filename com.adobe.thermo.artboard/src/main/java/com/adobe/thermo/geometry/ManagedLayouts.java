package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCConstraintChecker.ConstraintDirection;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.artboard.ArtBoardPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Static helpers that keep a Spark Group's children in place when its layout changes between
 * absolute and VerticalLayout, HorizontalLayout or TileLayout. Throughout, a null axis stands for
 * TileLayout.
 */
public class ManagedLayouts
{
  // These are the default spacing values the layouts use.
  private final static int DEFAULT_GAP = 6;
  private final static int DEFAULT_PADDING = 0;

  /**
   * @param children
   * @return true iff the list contains a group with a managed layout.
   */
  public static boolean containsManagedGroup(List<? extends IComponentInstance> children)
  {
    for (IComponentInstance child : children)
    {
      // Only the exact class "spark.components.Group" counts. Other classes are skipped even when
      // they have a managed layout.
      if (child.getAsClass().equals("spark.components.Group") &&
          FCConstraintChecker.hasManagedLayout(child))
        return true;
    }
    return false;
  }

  /**
   * This function runs after the type of a layout in the target group is changed.
   */
  public static void fixupLayoutChange(IStatefulComponentInstance group, String newLayoutClass, XMLName xmlTag, Map<String, Object> newLayoutSettings) throws ModelEditException
  {
    // Must not be called inside a model notification batch.
    assert ! ((IDesignModelPrivate) group.getModel()).inNotificationBatch();

    // DataGroup is unsupported as the target.
    if (group.isInstanceOf("spark.components.DataGroup"))
      return;

    assert group.getAsClass().equals("spark.components.Group");
    List<IComponentInstance> children = CollectionsUtil.cast(((IInstanceHolder) group).getInstances(), IComponentInstance.class);

    // A null newLayoutClass means the group becomes absolute. Absolute to absolute matches no
    // branch below and changes nothing.
    boolean oldAbsolute = !FCConstraintChecker.hasManagedLayout(group);
    boolean newAbsolute = newLayoutClass == null;

    IStatefulMXMLModel model = group.getModel();
    IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(model);

    try
    {
      // Order matters in each branch: child positions and percent sizes are cleared before the
      // layout or group size changes, so that change does not move the children.
      if (oldAbsolute && !newAbsolute)
      {
        // Absolute to managed.

        ConstraintDirection axis = getLayoutAxis(newLayoutClass);

        // Sort the child items by position.
        sortItemsByPosition(group, children, axis, gh);

        // Re-read the instances now that they're sorted.
        children = CollectionsUtil.cast(((IInstanceHolder) group).getInstances(), IComponentInstance.class);

        // Clear all the current positions. This has to be done before the layout is set.
        stripChildPositions(children, model);

        // Set the layout and size the group.
        setLayoutAndSizeGroup(group, children, axis, xmlTag, newLayoutSettings, gh);

        // Fixup percents.
        fixupPercents(children, axis, model, false);

        // For TileLayout this adds alignment keys to newLayoutSettings, so the map must be
        // mutable. It runs after sizing, which reads only gap and padding keys.
        ensureSupportedSettings(newLayoutSettings, axis);
      }
      else if (!oldAbsolute && !newAbsolute)
      {
        // Managed to another managed.
        ConstraintDirection axis = getLayoutAxis(newLayoutClass);

        // Percent children within a pixel of the largest get the same size, so equal shares stay
        // equal. fixupPercents then hands out fresh percents.
        stripPercents(children, gh, true);

        // Set the layout and size the group.
        setLayoutAndSizeGroup(group, children, axis, xmlTag, newLayoutSettings, gh);

        // Fixup percents.
        fixupPercents(children, axis, model, false);

        ensureSupportedSettings(newLayoutSettings, axis);
      }
      else if (!oldAbsolute && newAbsolute)
      {
        // Managed to absolute.

        // Clear the size settings from the group and its children.
        Map<IComponentInstance, FloatRectangle> childrenAndBounds = stripPercents(children, gh, false);

        stripGroupSize(group, gh);

        // Move the children around and remove the layout settings.
        reifyChildPositionsAndRemoveLayout(group, childrenAndBounds, gh);
      }
    }
    finally
    {
      // The helper is created here, so it is disposed here on every path, including a thrown
      // ModelEditException.
      gh.dispose();
    }
  }


  /**
   * Fixes up the percent sizes of the children of every managed group among the given containers.
   */
  public static void fixupManagedGroupChildren(List<? extends IStatefulComponentInstance> containers) throws ModelEditException
  {
    for (IStatefulComponentInstance container : containers)
    {
      // Null entries and anything that is not exactly a Group are skipped.
      if (container == null || !container.getAsClass().equals("spark.components.Group"))
        continue;

      fixupChildrenIfManaged(container);
    }
  }


  private static void fixupChildrenIfManaged(IStatefulComponentInstance group) throws ModelEditException
  {
    assert group.getAsClass().equals("spark.components.Group");
  
    if (!FCConstraintChecker.hasManagedLayout(group))
      return;

    IComponentInstance layoutTag = (IComponentInstance) group.getPropertyValue("layout");
    // Throws IllegalArgumentException for any layout other than the three supported ones.
    // TileLayout gives a null axis, and its children are left alone.
    ConstraintDirection axis = getLayoutAxis(layoutTag.getAsClass());
    if (axis != null)
    {
      List<IComponentInstance> children = CollectionsUtil.cast(((IInstanceHolder) group).getInstances(), IComponentInstance.class);
      // Existing percents are kept if they already add up to at least 99.
      fixupPercents(children, axis, group.getModel(), true);
    }
  }


  /**
   * This function performs all the geometry cleanup that needs to happen before a group is ungrouped.
   * The sequence is: Measure/apply actual bounds for each child; measure/apply group bounds; remove the layout and
   * apply new bounds to each child.
   * @param group - A group with a managed layout. The layout will be removed.
   * @param ghc
   * @throws ModelEditException
   */
  public static void prepForUngroup(IStatefulComponentInstance group, GeometryHelperCache ghc) throws ModelEditException
  {
    assert FCConstraintChecker.hasManagedLayout(group);

    List<IComponentInstance> children = CollectionsUtil.cast(((IInstanceHolder) group).getInstances(), IComponentInstance.class);

    // This helper comes from the caller's cache and is not disposed here, unlike the one in
    // fixupLayoutChange.
    IGeometryHelper gh = ghc.getGeometryHelper(group.getModel());

    Map<IComponentInstance, FloatRectangle> childrenAndBounds = stripPercents(children, gh, false);

    stripGroupSize(group, gh);

    reifyChildPositionsAndRemoveLayout(group, childrenAndBounds, gh);

    // Returns only after the model update has completed, so callers read settled geometry.
    gh.waitForUpdateComplete();
  }


  /**
   * Removes x and y from every child in one edit batch so the managed layout positions them. The
   * batch is closed even if a removal throws.
   */
  private static void stripChildPositions(List<IComponentInstance> children, IStatefulMXMLModel model) throws ModelEditException
  {
    model.beginEditBatch();
    try
    {
      // Remove the x and y settings of the children.
      for (IComponentInstance child : children)
      {
        assert child.getModel().equals(model);
        removeProperty(child, "x");
        removeProperty(child, "y");
      }
    }
    finally
    {
      model.endEditBatch();
    }
  }


  // Removes the layout property and sets the children to the positions given in
  // the map. Make sure to do this after the group size settings and percent sizes have
  // been stripped, so these calls won't move the children around.
  private static void reifyChildPositionsAndRemoveLayout(IComponentInstance group, Map<IComponentInstance, FloatRectangle> childrenAndBounds, IGeometryHelper gh) throws ModelEditException
  {
    IMXMLProperty layoutProp = group.getProperty("layout");
    layoutProp.remove();

    // Positions are written only after the layout removal has taken effect.
    gh.waitForUpdateComplete();

    // Reset the positions of the children. This is necessary because usually
    // the layout will have moved the children around.
    for (Entry<IComponentInstance, FloatRectangle> entry : childrenAndBounds.entrySet())
    {
      FloatRectangle bounds = entry.getValue();
      // Only the position is restored here; sizes were already fixed by stripPercents.
      gh.setActualPosition(entry.getKey(), (double) bounds.x, (double) bounds.y, false);
    }
  }




  private static void stripGroupSize(IComponentInstance group, IGeometryHelper gh) throws ModelEditException
  {
    // Returns the group to its natural size on both axes.
    gh.restoreNaturalSize(group, ConstraintDirection.horizontal);
    gh.restoreNaturalSize(group, ConstraintDirection.vertical);
  }


  // Sets the layout on the group and measures the sizes necessary
  // for the layout to survive the transition.
  private static void setLayoutAndSizeGroup(IStatefulComponentInstance group, List<IComponentInstance> children, ConstraintDirection proportionateAxis, XMLName xmlTag, Map<String, Object> newLayoutSettings, IGeometryHelper gh) throws ModelEditException
  {
    // newPropertyValue creates a layout tag.
    group.newPropertyValue("layout", xmlTag, 1);

    // Let the new layout take effect before measuring the children.
    assert ArtBoardPart.getCurrentInstance().getActiveSurface().getMXMLModel() == group.getModel();
    // The new layout must be applied before the children's visual bounds are measured below. The
    // assert requires the group to belong to the active surface.
    ArtBoardPart.getCurrentInstance().syncDummyData();
    gh.waitForUpdateComplete();
    
    // A null axis means TileLayout.
    if (proportionateAxis != null)
      autoSizeAxisLayout(group, children, proportionateAxis, newLayoutSettings, gh);
    else
      autoSizeTileLayout(group, children, newLayoutSettings, gh);
  }


  // Calculates a size for the group that will ensure the layout survives the transition.
  private static void autoSizeAxisLayout(IStatefulComponentInstance group, List<IComponentInstance> children, ConstraintDirection proportionateAxis, Map<String, Object> newLayoutSettings, IGeometryHelper gh) throws ModelEditException
  {
    // We size the group to fit exactly the entire width of the children.
    double totalSize = 0;
    for (IComponentInstance child : children)
    {
      // Visual bounds are read after the new layout has been applied.
      FloatRectangle bounds = gh.getVisualBounds(child);
      if (proportionateAxis == ConstraintDirection.horizontal)
        totalSize += bounds.width;
      else
        totalSize += bounds.height;
    }

    // Offset by the gaps and padding the layout will impose.
    int gap = getIntWithDefault(newLayoutSettings, "gap", DEFAULT_GAP);
    // For example, children 50, 60 and 70 wide with the default gap of 6 and no padding need 180 +
    // 2 * 6 = 192.
    totalSize += (children.size() - 1) * gap;

    int padding;
    // Padding is taken along the layout axis only: top and bottom for vertical, left and right for
    // horizontal.
    if (proportionateAxis == ConstraintDirection.vertical)
      padding = getIntWithDefault(newLayoutSettings, "paddingTop", DEFAULT_PADDING) + getIntWithDefault(newLayoutSettings, "paddingBottom", DEFAULT_PADDING);
    else
      padding = getIntWithDefault(newLayoutSettings, "paddingLeft", DEFAULT_PADDING) + getIntWithDefault(newLayoutSettings, "paddingRight", DEFAULT_PADDING);
    totalSize += padding;

    // Round up for pixel perfection: if the group is 167.25 and its children are 50.25 and 117.0, they add up to 167, but need 168.
    totalSize = Math.ceil(totalSize);


    // We now have the exact dimension to apply to the group along the layout axis;
    // the other axis gets its natural size.
    if (proportionateAxis == ConstraintDirection.vertical)
    {
      // The null leaves the width unset, and the cross axis then returns to its natural size.
      gh.setWidthHeight(group, null, totalSize);
      gh.restoreNaturalSize(group, ConstraintDirection.horizontal);
    }
    else
    {
      gh.setWidthHeight(group, totalSize, null);
      gh.restoreNaturalSize(group, ConstraintDirection.vertical);
    }
  }


  // Calculates a size for the group that will ensure the layout survives the transition.
  private static void autoSizeTileLayout(IStatefulComponentInstance group, List<IComponentInstance> children, Map<String, Object> newLayoutSettings, IGeometryHelper gh) throws ModelEditException
  {
    // Aims for a near-square grid. For example, 5 children give 3 columns and ceil(5 / 3) = 2
    // rows. With cells up to 40 by 30 and gaps of 6, the group becomes 3 * 40 + 2 * 6 = 132 wide
    // and 2 * 30 + 6 = 66 high.
    int nColumns = (int) Math.ceil(Math.sqrt(children.size()));
    int nRows = (int) Math.ceil((float) children.size() / (float) nColumns);

    // We know the TileLayout will make every cell the height of the biggest
    // object (and same with width), so we use the max of each.
    double maxWidth = 0;
    double maxHeight = 0;
    for (IComponentInstance child : children)
    {
      FloatRectangle bounds = gh.getVisualBounds(child);
      maxWidth = Math.max(maxWidth, bounds.width);
      maxHeight = Math.max(maxHeight, bounds.height);


    }

    // Offset by the gaps the layout will impose.
    int hGap = getIntWithDefault(newLayoutSettings, "horizontalGap", DEFAULT_GAP);
    int vGap = getIntWithDefault(newLayoutSettings, "verticalGap", DEFAULT_GAP);
    double width = maxWidth * nColumns + hGap * (nColumns - 1);
    double height = maxHeight * nRows + vGap * (nRows - 1);

    width = Math.ceil(width);
    height = Math.ceil(height);
    
    // Size settings on both axes are cleared, and the update awaited, before the computed width
    // and height are applied one axis per call.
    gh.restoreNaturalSize(group, ConstraintDirection.horizontal);
    gh.restoreNaturalSize(group, ConstraintDirection.vertical);

    gh.waitForUpdateComplete();
    
    // We now have the exact dimension to apply to the group.
    gh.setWidthHeight(group, width, null);
    gh.setWidthHeight(group, null, height);
  }





  /**
   * Gives an equal share of 100% to every child with a percent size along the axis. Unless
   * preserveExisting is set, every child that wants a proportional size gets a share too.
   * TileLayout (null axis) is skipped.
   */
  private static void fixupPercents(List<IComponentInstance> children, ConstraintDirection proportionateAxis, IStatefulMXMLModel model, boolean preserveExisting) throws ModelEditException
  {
    if (proportionateAxis == null)
      return;

    String dimensionProp = proportionateAxis == ConstraintDirection.vertical ? "height" : "width";
    ArrayList<IComponentInstance> childrenToFixup = new ArrayList<IComponentInstance>();
    double existingPercentTotal = 0;
    for (IComponentInstance child : children)
    {
      if (isPercent(child, dimensionProp))
      {
        childrenToFixup.add(child);

        // Calculate the total size, since we may be preserving percents.
        String existingSize = (String) child.getPropertyStringValue(dimensionProp);
        // Parses the number before the first "%", so "33.3%" gives 33.3.
        double existingSizeNum = Double.parseDouble(existingSize.substring(0, existingSize.indexOf("%")));
        existingPercentTotal += existingSizeNum;
      }
      else if (!preserveExisting && wantProportionalSize(child))
        childrenToFixup.add(child);
    }

    // The 99 threshold allows for the truncated shares written below: 7 children get 14.2% each,
    // 99.4% in total.
    if (childrenToFixup.size() > 0)
    {
      // If the items we're preserving already sum to 100%, then they're the only percentage objects in the group,
      // in which case we're done: they'll fit in.
      if (preserveExisting && existingPercentTotal >= 99)
        return;

      // All children are updated in one edit batch, which is closed even on failure.
      model.beginEditBatch();
      try
      {
        // Integer division truncates to tenths of a percent: 3 children get 1000 / 3 = 333,
        // written as "33.3%".
        int percentTenths = 1000 / childrenToFixup.size();
        for (IComponentInstance child : childrenToFixup)
        {
          assert child.getModel().equals(model);
          child.setProperty(dimensionProp, percentTenths / 10.0 + "%");
        }
      }
      finally
      {
        model.endEditBatch();
      }
    }
  }


  /**
   * Rotated children and Lines keep their explicit size. For anything else the answer comes from
   * sizeSettable.
   */
  private static boolean wantProportionalSize(IComponentInstance child)
  {
    // Rotated items keep their size.
    double rotation = FCGeometryPropertyManager.getProperty(child, "rotation");
    if (rotation != 0)
      return false;

    // Lines are generally given an extent in the rotated-to-zero frame of reference so that their rotation is preserved. Don't change the size.
    if (child.isInstanceOf("spark.primitives.Line"))
      return false;

    return FCConstraintChecker.sizeSettable(child);
  }




  /**
   * Records the visual bounds of every child before any edit, then replaces percent widths and
   * heights with those measured sizes. The returned map holds all children, percent-sized or not.
   * An empty list gives an empty map.
   */
  private static Map<IComponentInstance, FloatRectangle> stripPercents(List<IComponentInstance> children, IGeometryHelper gh, boolean forceIdenticalSizes) throws ModelEditException
  {
    // stash possibly non-default positions and sizes
    HashMap<IComponentInstance, FloatRectangle> result = new HashMap<IComponentInstance, FloatRectangle>();
    if (children.size() == 0)
      return result;

    // The maxima are taken over percent-sized children only.
    double maxWidth = 0;
    double maxHeight = 0;
    for (IComponentInstance child : children)
    {
      FloatRectangle bounds = gh.getVisualBounds(child);

      // Find the maxVals of the percent-sized items so we can grow them below.
      if (isPercent(child, "width"))
        maxWidth = Math.max(maxWidth, bounds.width);

      if (isPercent(child, "height"))
        maxHeight = Math.max(maxHeight, bounds.height);

      result.put(child, bounds);
    }

    // Turn children into normal settings.
    IMXMLModel model = gh.getModel();
    model.beginEditBatch();
    try
    {
      for (IComponentInstance child : children)
      {
        FloatRectangle childBounds = result.get(child);
        // With forceIdenticalSizes, a percent child 99.6 wide next to a 100-wide one is set to
        // 100, because the difference is under one pixel.
        if (isPercent(child, "width"))
        {
          removeProperty(child, "width");

          // Snap a percent-sized item's width to the max if it is within a pixel of it
          if (forceIdenticalSizes && maxWidth - childBounds.width < 1.0)
            gh.setActualSize(child, maxWidth, null, false);
          else
            gh.setActualSize(child, (double) childBounds.width, null, false);
        }
        if (isPercent(child, "height"))
        {
          removeProperty(child, "height");

          // Snap a percent-sized item's height to the max if it is within a pixel of it
          if (forceIdenticalSizes && maxHeight - childBounds.height < 1.0)
            gh.setActualSize(child, null, maxHeight, false);
          else
            gh.setActualSize(child, null, (double) childBounds.height, false);
        }
      }
    }
    finally
    {
      model.endEditBatch();
    }

    return result;

  }


  /**
   * Reorders the children in the base model by x (horizontal) or y (vertical) visual position.
   * Nothing is done for TileLayout or an empty list; the list must be non-empty because the model
   * is taken from the first child.
   */
  private static void sortItemsByPosition(IComponentInstance group, List<IComponentInstance> children, final ConstraintDirection axis, final IGeometryHelper gh) throws ModelEditException
  {
    if (axis == null)
      return;
    if (children.size() == 0)
      return;

    ArrayList<IComponentInstance> sortedChildren = new ArrayList<IComponentInstance>(children);
    Collections.sort(sortedChildren, new Comparator<IComponentInstance>()
    {
      public int compare(IComponentInstance o1, IComponentInstance o2)
      {
        float pos1;
        float pos2;
        if (axis == ConstraintDirection.horizontal)
        {
          pos1 = getBounds(o1).x;
          pos2 = getBounds(o2).x;
        }
        else
        {
          pos1 = getBounds(o1).y;
          pos2 = getBounds(o2).y;
        }

        // Equal positions compare as 0. Collections.sort is stable, so such children keep their
        // current order.
        if (pos1 == pos2)
          return 0;
        else
          return pos1 < pos2 ? -1 : 1;
      }

      // Each child's bounds are read once and cached for the rest of the sort.
      private FloatRectangle getBounds(IComponentInstance item)
      {
        FloatRectangle bounds = boundsCache.get(item);
        if (bounds == null)
        {
          bounds = gh.getVisualBounds(item);
          boundsCache.put(item, bounds);
        }
        return bounds;
      }

      Map<IComponentInstance, FloatRectangle> boundsCache = new HashMap<IComponentInstance, FloatRectangle>();
    });

    // Add the items to the model in that order. findInsertionPosition will translate from the stateful row and column to a reasonable spot
    // in the base states.
    IStatefulMXMLModel stModel = (IStatefulMXMLModel) children.get(0).getModel();
    IBaseMXMLModel baseModel = stModel.getBaseModel();
    IBaseMXMLItem baseGroup = stModel.getBaseItem(group);
    // This has to be done in the base states.
    baseModel.beginEditBatch();
    try
    {
      for (int i = 0; i < sortedChildren.size(); i++)
      {
        IBaseMXMLItem baseItem = stModel.getBaseItem(sortedChildren.get(i));
        // Moving the i-th sorted item to index i, in turn, leaves the base group in sorted order.
        IDesignModel.IModelPosition insertionPos = baseModel.findInsertionPosition(baseGroup, i);
        baseModel.moveSelection(new DesignModelSelection(Collections.singletonList(baseItem)), null, insertionPos);
      }
    }
    finally
    {
      baseModel.endEditBatch();
    }

    assert stModel.contains(group);
  }


  /**
   * Only TileLayout settings change: missing alignments default to left and top, and given ones
   * are kept.
   */
  private static void ensureSupportedSettings(Map<String, Object> layoutSettings, ConstraintDirection axis)
  {
    if (axis == null)
    {
      // For a TileLayout, default the alignment to left/top unless it was given.
      if (!layoutSettings.containsKey("horizontalAlign"))
        layoutSettings.put("horizontalAlign", "left");

      if (!layoutSettings.containsKey("verticalAlign"))
        layoutSettings.put("verticalAlign", "top");
    }
  }

  /**
   * Any class other than these three throws IllegalArgumentException.
   */
  private static ConstraintDirection getLayoutAxis(String layoutClass)
  {
    if (layoutClass.equals("spark.layouts.VerticalLayout"))
      return ConstraintDirection.vertical;

    if (layoutClass.equals("spark.layouts.HorizontalLayout"))
      return ConstraintDirection.horizontal;

    if (layoutClass.equals("spark.layouts.TileLayout"))
      return null;

    throw new IllegalArgumentException("Unsupported managed layout: " + layoutClass);
  }


  /**
   * A missing property is ignored.
   */
  private static void removeProperty(IComponentInstance component, String propertyName) throws ModelEditException
  {
    IMXMLProperty property = component.getProperty(propertyName);
    if (property != null)
      property.remove();
  }
  

  /**
   * True only for a string value ending in "%". A null value counts as not percent.
   */
  private static boolean isPercent(IComponentInstance component, String propertyName) throws ModelEditException
  {
    String value = component.getPropertyStringValue(propertyName);
    if (value != null && value.endsWith("%"))
      return true;
    else
      return false;
  }

  private static int getIntWithDefault(Map<String, Object> settings, String property, int defaultValue)
  {
    // The stored value's string form must be an integer: "6" parses, but "6.5" throws
    // NumberFormatException.
    if (settings.containsKey(property))
      return Integer.parseInt(settings.get(property).toString());
    else
      return defaultValue;
  }

}
