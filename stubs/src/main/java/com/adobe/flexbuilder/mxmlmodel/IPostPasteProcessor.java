// Stand-in for the host IDE's MXML model: told of the items a paste made and the extras copied with them.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;

public interface IPostPasteProcessor
{
	void pasteComplete(DesignModelSelection selection, String[] extras);
}
