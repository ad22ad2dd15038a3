/*
 * Base record for a found reference, holding whether its file was compatible.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

public class CodeReferenceRecord
{
	public final boolean fileIsCompatible;
	
	public CodeReferenceRecord(boolean isCompatible)
	{
		fileIsCompatible = isCompatible;
	}

}
