package com.adobe.thermo.importfxg;

/* This interface defines a gathering of N stats for import.  Import presently supports:
 * 
 *    1) totalObjectCount
 *    2) totalImagePixels
 *    
 * It would be possible to  track:
 *    1) total nodes
 *    2) total SparkGraphicElements (rects, lines, etc.)
 *    3) total nested levels (longest elt path)
 *    ...
 * 
 */

public interface IImportStats 
{
	public int getTotalObjectCount();
	public int getTotalImagePixels();
	
	/**
	 * msg labels the printed stats; where they are printed is up to the implementation.
	 */
	public void printStats(String msg);
	
}
