package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.fcproject.FCConstraintChecker;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sets and clears constraint properties on component instances. Every edit may throw
 * ModelEditException.
 */
public interface IConstraintManager {
	
	/**
	 * This enum lists all the possible provider props. That is, any property that may be 
	 * set on a component that will constrain from that component. 
	 */
	public enum ConstraintType {
		left,
		top,
		right,
		bottom,
		horizontalCenter,
		verticalCenter,
		baseline;			
		
		/**
		 * 
		 * @param bp
		 * @param dir
		 * @return corresponding flex property
		 */
		public static ConstraintType fromBoundsProperty(FCConstraintChecker.BoundsProperty bp, FCConstraintChecker.ConstraintDirection dir) {
			// Any direction other than horizontal is treated as vertical. Only vertical maps
			// baseline.
			if (dir == FCConstraintChecker.ConstraintDirection.horizontal) {
				if (bp == FCConstraintChecker.BoundsProperty.leftTop) return left;
				else if (bp == FCConstraintChecker.BoundsProperty.rightBottom) return right;		
				else if (bp == FCConstraintChecker.BoundsProperty.center) return horizontalCenter;		
			} else {
				if (bp == FCConstraintChecker.BoundsProperty.leftTop) return top;
				else if (bp == FCConstraintChecker.BoundsProperty.rightBottom) return bottom;		
				else if (bp == FCConstraintChecker.BoundsProperty.center) return verticalCenter;		
				else if (bp == FCConstraintChecker.BoundsProperty.baseline) return baseline;		
			}
			// Null for combinations with no constraint property, e.g. baseline with horizontal, or
			// xy and widthHeight.
			return null;
		}
		
		/**
		 * @param bps
		 * @param dir
		 * @return Collection of the flex props corresponding to the passed in bounds properties
		 */
		public static Collection<ConstraintType> fromBoundsProperties(Collection<FCConstraintChecker.BoundsProperty> bps, FCConstraintChecker.ConstraintDirection dir) {
			ArrayList<ConstraintType> result = new ArrayList<ConstraintType>();
			for (FCConstraintChecker.BoundsProperty bp : bps) {
				// xy and widthHeight are skipped. Other unmapped values, such as horizontal
				// baseline, still add a null entry. Example: {leftTop, xy, center} horizontal
				// gives [left, horizontalCenter].
				if (bp == FCConstraintChecker.BoundsProperty.xy || bp == FCConstraintChecker.BoundsProperty.widthHeight) continue;
				result.add(ConstraintType.fromBoundsProperty(bp, dir));
			}
			return result;
		}
	}
	
	public void constrain(IComponentInstance instance, ConstraintType flexConstraint) throws ModelEditException ;	
	
	public void constrain(IComponentInstance instance, Collection<ConstraintType> flexProviders) throws ModelEditException ;	
	
	public void unconstrain(IComponentInstance instance, ConstraintType flexProvider) throws ModelEditException ;	
	
	public void unconstrainEntirely(IComponentInstance instance) throws ModelEditException ;	
		
	public void restoreNaturalSize(IComponentInstance instance, FCConstraintChecker.ConstraintDirection dir) throws ModelEditException ;
	
}
