package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;

import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * Visit design model to normalize the hierarchy. 
 * 
 * This pass replaces transform matrices by scaling, rotation and position, discarding skew.
 * 
 */
public class NormalizeModelPass0 extends NormalizeModelPass
{
  // Geometry helper is required to decompose and check the transforms.
  private IGeometryHelper gh;

  /**
   * Constructor requires a geometry helper to examine skew.
   * 
   * @param gh geometry helper for the model.
   */
  public NormalizeModelPass0(IGeometryHelper gh)
  {
    // The same helper is used for every item visited.
    this.gh = gh;
  }

  /**
   * IDesignModelVisitor postVisit
   * 
   * This function is not used.
   */
  @Override
  public void postVisit(IDesignItem item)
  {
  }

  /**
   * IDesignModelVisitor preVisit, visit a node in the design model.
   * 
   * This function replaces the transform by scaling and rotation while setting x and y 
   * values of the design item.
   * 
   */
  @Override
  public void preVisit(IDesignItem item)
  {
    try
    {
      normalizeItemGeometry((IMXMLItem) item);
    }
    catch (Exception e)
    {
      // A failure on one item is printed and swallowed, so the visit goes on with the remaining
      // items.
      e.printStackTrace();
    }
  }

  /**
   * Check if the node is one of the item that is allowed to have fill matrix or stroke.
   * 
   * @param item node in the design model
   * @return true if this node in one of the gradient, bitmap node types.
   */
  private boolean isTransformableFillOrStroke(IMXMLItem item)
  {
    // Only component instances can count as gradient or bitmap fills.
    if (!(item instanceof IComponentInstance))
      return false;

    IComponentInstance ci = (IComponentInstance) item;

    // Check that this component could have the matrix property.
    if (ci.isInstanceOf("mx.graphics.GradientBase") || ci.isInstanceOf("mx.graphics.BitmapFill"))
      return true;
    return false;
  }

  /**
   * Get value of a property of a matrix node. 
   * 
   * @param matrix matrix node in the design model
   * @param propertyName name of the matrix property
   * @return the property value, or the identity value if it is missing or unparsable
   */
  private double getMatrixProperty(IMXMLItem matrix, String propertyName)
  {
    double result = 0;
    // Missing properties fall back to the identity matrix: a and d are 1, and b, c, tx and ty are
    // 0. A matrix that gives only tx = 5 therefore decomposes to a plain shift of 5.
    if (propertyName.equals("a") || propertyName.equals("d")) result = 1; // Identity
    IProperty property = matrix.getChildProperty(propertyName);
    if (property != null)
    {
      String value = property.getStringValue();
      if (value != null)
      {
        try
        {
          result = Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
        }
      }
    }
    return result;
  }

  /**
   * Normalize the geometry of an node in the design model.
   * 
   * This fixes the transform so that skew components are removed from the matrix.
   * 
   * @param item node in the design model to normalize the skew in the transform
   * @throws Exception
   */
  private void normalizeItemGeometry(IMXMLItem item) throws Exception
  {
    // Find out if this item is either fill or stroke and has a transform matrix
    boolean isTransformableFillOrStroke = isTransformableFillOrStroke(item);
    
    // If this item cannot have geometry and is not a transformable fill or stroke,
    // then there is nothing to do.
    if (!gh.canHaveGeometry(item) && !isTransformableFillOrStroke) return;

    // Items inside a mask or a managed layout keep their transform untouched.
    if (GeometryManager.isInMaskOrManagedLayout(item))
      return;

    IComponentInstance component = (IComponentInstance)item;

    // Retrieve the decomposed transform:
    // x, y, scaleX, scaleY, rotation and skew
    Map<String, Double> decomposedMatrix = null;
    // Ordinary items are read from "transform", fills and strokes from "matrix". If that property
    // is absent, nothing changes.
    if (!isTransformableFillOrStroke && component.getProperty("transform") != null)
      // The item is a standard graphic with transform.
      decomposedMatrix = gh.getGeometryCommander().getDecomposedMatrix(item);
    else if (isTransformableFillOrStroke && component.getProperty("matrix") != null)
    {
      // The item is a fill or stroke with a matrix property.
      // Retrieve current value of the matrix  property.
      IMXMLItem matrix = (IMXMLItem)component.getProperty("matrix").getValue();
    
      // Decompose this matrix into decomposedMatrix object.
      decomposedMatrix = gh.getGeometryCommander().getDecomposedTransform(
          new AffineTransform(
              getMatrixProperty(matrix, "a"), getMatrixProperty(matrix, "b"), 
              getMatrixProperty(matrix, "c"), getMatrixProperty(matrix, "d"), 
              getMatrixProperty(matrix, "tx"), getMatrixProperty(matrix, "ty")));
    }
    
    // The skew warning only reports the loss. The transform is replaced by the decomposed values
    // either way, so any skew is dropped.
    if (decomposedMatrix != null)
    {
      // Only allow a skew component up to 1x10^-5, this accounts for
      // floating point errors found in the skew component.
      // Fill and stroke matrices do not map to a node geometry in the component tree,
      // so only other items need their matrix checked.
      boolean okToDecompose = Math.abs(decomposedMatrix.get("skew")) <= 1e-5
          && (isTransformableFillOrStroke ||
              gh.getGeometryCommander().checkMatrix(item, 
                  decomposedMatrix.get("x"), decomposedMatrix.get("y"), 
                  decomposedMatrix.get("scaleX"), decomposedMatrix.get("scaleY"), 
                  decomposedMatrix.get("rotation")));
      
      // If the transform can't be fully decomposed, post warning since some geometry will be lost.
      if (!okToDecompose) warningKeys.add(IMPORT_WARNING_SKEW_DISCARDED);

      // Remove existing transform: delete transform on the node and set them with new values. 
      if (isTransformableFillOrStroke)
        component.getProperty("matrix").remove();
      else
        component.getProperty("transform").remove();

      // Set new transform values on the node.
      FCGeometryPropertyManager.setProperty(component, "scaleX", decomposedMatrix.get("scaleX"));
      // LinearGradient and LinearGradientStroke get no scaleY.
      if (!component.isInstanceOf("mx.graphics.LinearGradient") && !component
          .isInstanceOf("mx.graphics.LinearGradientStroke"))
      {
        FCGeometryPropertyManager.setProperty(component, "scaleY", decomposedMatrix.get("scaleY"));
      }
      FCGeometryPropertyManager.setProperty(component, "rotation", decomposedMatrix
          .get("rotation"));
      // The translation is added to the existing x and y, so x 10 with a decomposed x of 5 becomes
      // 15.
      FCGeometryPropertyManager.setProperty(component, "x", decomposedMatrix.get("x")
          + FCGeometryPropertyManager.getProperty(component, "x"));
      FCGeometryPropertyManager.setProperty(component, "y", decomposedMatrix.get("y")
          + FCGeometryPropertyManager.getProperty(component, "y"));
    }
  }
}
