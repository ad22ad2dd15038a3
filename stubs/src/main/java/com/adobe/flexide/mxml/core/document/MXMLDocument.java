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

	/**
	 * Adds "import element;", which the item placed in the document needs, to the first script
	 * block (made after the root tag when there is none), unless the document imports it.
	 */
	public void insertImport(String element, com.adobe.flexbuilder.mxmlmodel.IMXMLItem item)
	{
		String line = "import " + element + ";";
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+:)?Script\\b[^>]*>\\s*<!\\[CDATA\\[").matcher(get());
		java.util.regex.Matcher root = java.util.regex.Pattern.compile("<[\\w:]+(?:[^>\"']|\"[^\"]*\"|'[^']*')*>").matcher(get());
		java.util.regex.Matcher ns = java.util.regex.Pattern.compile("xmlns:(\\w+)\\s*=\\s*[\"']http://ns.adobe.com/mxml/2009[\"']").matcher(get());
		String tag = (ns.find() ? ns.group(1) + ":" : "") + "Script";
		try
		{
			if (get().contains(line))
				return;
			if (m.find())
				replace(m.end(), 0, "\n\t\t\t" + line);
			else if (root.find())
				replace(root.end(), 0, "\n\t<" + tag + ">\n\t\t<![CDATA[\n\t\t\t" + line + "\n\t\t]]>\n\t</" + tag + ">");
		}
		catch (org.eclipse.jface.text.BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
