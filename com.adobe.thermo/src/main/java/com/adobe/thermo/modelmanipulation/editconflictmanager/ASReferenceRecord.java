/*
 * Records a script reference: a link to its enclosing function, null when none was found, and the
 * interaction flag the analyzer sets.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;

public class ASReferenceRecord extends CodeReferenceRecord
{
	public IDefinitionLink def;
	public boolean isCatalystInteraction;	// only valid if fileIsCompatible

	public ASReferenceRecord(IDefinitionLink funcLink, boolean fromCompatibleFile) 
	{
		super(fromCompatibleFile);
		def = funcLink;
	}

}
