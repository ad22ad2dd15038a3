// Stand-in for the host IDE's MXML document provider: Eclipse's file buffer provider, whose documents
// of .mxml files are MXMLDocuments.
package com.adobe.flexide.mxml.core.editor;

import org.eclipse.ui.editors.text.TextFileDocumentProvider;

public class MXMLCoreDocumentProvider extends TextFileDocumentProvider
{
}
