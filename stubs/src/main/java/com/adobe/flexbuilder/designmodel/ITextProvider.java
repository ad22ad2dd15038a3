// Stand-in for the host IDE's design model: the document text behind a model.
package com.adobe.flexbuilder.designmodel;

public interface ITextProvider
{
	/** A line (from 1) and column (from 1) of the text. */
	interface IDocumentLocation
	{
		int getLineNumber();
		int getColumnNumber();
	}
	org.eclipse.jface.text.IDocument getDocument();
	void syncToSource();
	IDocumentLocation getDocumentLocation(int offset);
	String getText();
	String getText(int offset, int length);
	int getLength();
	org.eclipse.core.resources.IFile getFile();
	/** The document's file name, or a placeholder for models from text. */
	String getFileName();
}
