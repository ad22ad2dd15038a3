// Stand-in for the host IDE's design model: the document text behind a model.
package com.adobe.flexbuilder.designmodel;

public interface ITextProvider
{
	String getText();
	String getText(int offset, int length);
	int getLength();
	org.eclipse.core.resources.IFile getFile();
	/** The document's file name, or a placeholder for models from text. */
	String getFileName();
}
