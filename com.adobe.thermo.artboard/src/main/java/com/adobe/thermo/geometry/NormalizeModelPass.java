package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for the design model visitors that normalize the model tree.
 */
public abstract class NormalizeModelPass implements IDesignModel.IDesignModelVisitor
{
  /**
   * Collect warning keys while visiting nodes in the tree.
   */
  protected Set<String> warningKeys = new HashSet<String>();
  
  // Declare warning key for skew graphic discarded during import/normalization.
  protected static String IMPORT_WARNING_SKEW_DISCARDED = "ImportArtwork.FXGImporter.SkewDiscarded";
  
  // Declare warning key for negative scale graphic discarded during import/normalization.
  protected static String IMPORT_WARNING_NEGATIVE_SCALE_DISCARDED = "ImportArtwork.FXGImporter.NegativeScaleDiscarded";


  /**
   * Return warning keys that were collected during visiting nodes of the design model.
   * 
   * @return warning keys found during the visit of the design model.
   */
  public Collection<String> getWarningKeys()
  {
    // Returns the set itself, not a copy, so keys added by later visits show up in it.
    return warningKeys;
  }
}
