// Stand-in for the host IDE's ActionScript code elements: a block of statements.
package com.adobe.flexide.as.core.code;

import com.adobe.flexide.as.core.document.IElement;

import java.util.List;

public interface IBlockElement extends IElement
{
	List<IElement> getChildren();
}
