/*
 * Holds a minimum and maximum, boxed as Double from the constructor's primitives.
 */
package com.adobe.thermo.importfxg;

class DoubleRange
{
	public DoubleRange(double imin, double imax) {
		min = imin;
		max = imax;
	}
	public Double min;
	public Double max;
}
