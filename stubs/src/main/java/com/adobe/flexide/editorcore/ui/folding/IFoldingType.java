// Stand-in for the host IDE's folding region kind (e.g. an MXML tag).
package com.adobe.flexide.editorcore.ui.folding;

public interface IFoldingType
{
}
