// Stand-in for the host IDE's folding region: a document range and its kind.
package com.adobe.flexide.editorcore.ui.folding;

import org.eclipse.jface.text.Position;

public class FoldingPosition extends Position
{
	private final IFoldingType type;

	public FoldingPosition(int offset, int length, IFoldingType type)
	{
		super(offset, length);
		this.type = type;
	}

	public IFoldingType getFoldingType()
	{
		return type;
	}
}
