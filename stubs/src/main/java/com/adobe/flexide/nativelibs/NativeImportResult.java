/*
 * Stand-in for the host IDE's native importer result: the code the importer returns (0 is success)
 * and its warnings, each "key/NN=default text".
 */
package com.adobe.flexide.nativelibs;

public class NativeImportResult
{
	public int result;
	public String[] warnings = new String[0];
}
