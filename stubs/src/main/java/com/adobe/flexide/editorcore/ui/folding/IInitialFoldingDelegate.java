// Stand-in for the host IDE's hook that picks the regions folded when an editor opens.
package com.adobe.flexide.editorcore.ui.folding;

public interface IInitialFoldingDelegate
{
	boolean shouldBeFoldedByDefault(FoldingPosition position);
}
