/*
 * Supplies one lazily built list of horizontal and vertical constraint-type pairs, one pair for
 * each edge or center that has a counterpart on both axes. The first call to getConstraintPairs
 * fills the list, and every later call returns that same instance.
 */
package com.adobe.thermo.geometry;

import java.util.ArrayList;
import java.util.List;

class ConstraintPair
{
    /**
     * Horizontal half of the pair; it is null for the baseline entry, so code that walks the pairs
     * must check it before use.
     */
    public final IConstraintManager.ConstraintType horiz;
    public final IConstraintManager.ConstraintType vert;

    public ConstraintPair(IConstraintManager.ConstraintType horiz, IConstraintManager.ConstraintType vert)
    {
        this.horiz = horiz;
        this.vert = vert;
    }

    /**
     * Shared cache for all callers; it stays null until getConstraintPairs first runs and then
     * keeps the four entries added there.
     */
    private static List<ConstraintPair> _constraintPairs = null;

    public static List<ConstraintPair> getConstraintPairs()
    {
        if (_constraintPairs == null)
        {
            _constraintPairs = new ArrayList<ConstraintPair>();

            _constraintPairs.add(
                new ConstraintPair(IConstraintManager.ConstraintType.left,
                                   IConstraintManager.ConstraintType.top)
                );

            _constraintPairs.add(
                new ConstraintPair(IConstraintManager.ConstraintType.right,
                                   IConstraintManager.ConstraintType.bottom)
                );

            _constraintPairs.add(
                new ConstraintPair(IConstraintManager.ConstraintType.horizontalCenter,
                                   IConstraintManager.ConstraintType.verticalCenter)
                );

            // A baseline constraint has no horizontal counterpart.
            _constraintPairs.add(
                new ConstraintPair(null,
                                   IConstraintManager.ConstraintType.baseline)
                );
        }

        return _constraintPairs;
    }
}
