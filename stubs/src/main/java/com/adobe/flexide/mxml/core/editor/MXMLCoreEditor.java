// Stand-in for the host IDE's MXML editor: a plain text editor (FlexEditor) that folds at every element
// spanning several lines and is connected to the file's MXMLDocument.
package com.adobe.flexide.mxml.core.editor;

import com.adobe.flexide.editorcore.editor.FlexEditor;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;
import com.adobe.flexide.editorcore.ui.folding.FoldingPosition;
import com.adobe.flexide.mxml.core.document.MXMLDocument;

import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class MXMLCoreEditor extends FlexEditor
{
	protected FlexSourceViewerConfiguration createSourceViewerConfig()
	{
		return new MXMLCoreSourceViewerConfig(getGraphicsManager());
	}

	@Override
	protected List<FoldingPosition> getFoldingPositions(IDocument document) throws BadLocationException
	{
		return MXMLFoldingScanner.scan(document);
	}

	/** The design model of the file shown: in the stand-in, the MXMLDocument the editor is connected to. */
	public MXMLDocument getStatefulMXMLModel()
	{
		return (MXMLDocument)getCurrentActiveDocument();
	}
}
