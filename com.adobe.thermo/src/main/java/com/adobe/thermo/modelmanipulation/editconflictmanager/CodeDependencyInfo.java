/*
 * Collects the reference records from one analysis, in the order they are added.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import java.util.ArrayList;

public class CodeDependencyInfo
{
	public ArrayList<CodeReferenceRecord> refs;
	
	public CodeDependencyInfo()
	{
		refs = new ArrayList<CodeReferenceRecord>();
	}
	
	public void add(CodeReferenceRecord crr)
	{
		refs.add(crr);
	}
}
