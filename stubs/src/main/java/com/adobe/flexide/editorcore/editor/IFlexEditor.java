// Stand-in for the host IDE's editor interface: the document shown and the caret offset in it.
package com.adobe.flexide.editorcore.editor;

import org.eclipse.jface.text.IDocument;

public interface IFlexEditor
{
	IDocument getCurrentActiveDocument();

	int getInsertionPointOffset();
}
