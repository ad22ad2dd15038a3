/*
 * Decides which folding regions start collapsed when an MXML document opens: a region folds by
 * default only if it comes from the MXML scanner and its tag name is in a fixed set.
 */
package com.adobe.thermo.mxml.editor;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexide.editorcore.ui.folding.FoldingPosition;
import com.adobe.flexide.editorcore.ui.folding.IFoldingType;
import com.adobe.flexide.editorcore.ui.folding.IInitialFoldingDelegate;
import com.adobe.flexide.mxml.core.editor.MXMLFoldingScanner;

import java.util.HashSet;

public class MXMLFoldingDelegate implements IInitialFoldingDelegate {

	private static HashSet<String> foldedTags = new HashSet<String>();
	static
	{
		foldedTags.add("Metadata");
		foldedTags.add("Style");
		foldedTags.add("Script");
		foldedTags.add("Library");
		foldedTags.add("Private");
		foldedTags.add("transitions");
	}
	
	public boolean shouldBeFoldedByDefault(FoldingPosition position) {
		IFoldingType type = position.getFoldingType();
		if (type instanceof MXMLFoldingScanner.MXMLFoldingType)
		{
			XMLName name = ((MXMLFoldingScanner.MXMLFoldingType)type).getTagName();
			// The lookup is an exact, case-sensitive string match on getName(), so "script" would
			// not match "Script".
			return foldedTags.contains(name.getName());
		}

		return false;
	}
}
