// Stand-in for the host IDE's MXML document: the text of an .mxml file, made by the file buffers for
// every .mxml file (the documentCreation factory in the stubs' plugin.xml).
package com.adobe.flexide.mxml.core.document;

import org.eclipse.core.filebuffers.IDocumentFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class MXMLDocument extends Document
{
	@SuppressWarnings("deprecation")
	public static class Factory implements IDocumentFactory
	{
		public IDocument createDocument()
		{
			return new MXMLDocument();
		}
	}
}
