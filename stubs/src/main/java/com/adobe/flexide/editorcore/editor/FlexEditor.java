// Stand-in for the common base of the host IDE's ActionScript and MXML editors: Eclipse's text editor
// with a folding (projection) viewer, the configuration the subclass creates, content assist, and the
// regions the folding delegate names folded on open.
package com.adobe.flexide.editorcore.editor;

import com.adobe.flexide.editorcore.color.GraphicsManager;
import com.adobe.flexide.editorcore.ui.folding.FoldingPosition;
import com.adobe.flexide.editorcore.ui.folding.IInitialFoldingDelegate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension2;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

public abstract class FlexEditor extends TextEditor implements IFlexEditor
{
	private GraphicsManager graphicsManager;

	protected abstract FlexSourceViewerConfiguration createSourceViewerConfig();

	protected GraphicsManager getGraphicsManager()
	{
		if (graphicsManager == null)
			graphicsManager = new GraphicsManager();
		return graphicsManager;
	}

	/** The key binding scope of the editor. */
	protected String getEditorContext()
	{
		return "org.eclipse.ui.textEditorScope";
	}

	/** Picks the regions folded on open; none without a delegate. */
	protected IInitialFoldingDelegate getFoldingDelegate()
	{
		return null;
	}

	/** The foldable regions of the document; the ActionScript stand-in has none. */
	protected List<FoldingPosition> getFoldingPositions(IDocument document) throws BadLocationException
	{
		return Collections.emptyList();
	}

	@Override
	protected void initializeKeyBindingScopes()
	{
		setKeyBindingScopes(new String[] {getEditorContext()});
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
	{
		ISourceViewer viewer = new ProjectionViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		setSourceViewerConfiguration(createSourceViewerConfig());
		super.createPartControl(parent);
		ProjectionViewer viewer = (ProjectionViewer)getSourceViewer();
		new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors()).install();
		viewer.enableProjection();
		foldInitially();
	}

	private void foldInitially()
	{
		IInitialFoldingDelegate delegate = getFoldingDelegate();
		Map<Annotation, Position> folds = new HashMap<Annotation, Position>();
		try
		{
			for (FoldingPosition p : getFoldingPositions(getCurrentActiveDocument()))
				folds.put(new ProjectionAnnotation(delegate != null && delegate.shouldBeFoldedByDefault(p)), p);
		}
		catch (BadLocationException e)
		{
			throw new IllegalStateException(e);
		}
		((ProjectionViewer)getSourceViewer()).getProjectionAnnotationModel().modifyAnnotations(null, folds, null);
	}

	/** Configures the viewer anew, e.g. after the configuration's answers changed; folds as on open. */
	public void refreshSourceViewer()
	{
		ISourceViewer viewer = getSourceViewer();
		((ISourceViewerExtension2)viewer).unconfigure();
		viewer.configure(getSourceViewerConfiguration());
		foldInitially();
	}

	@Override
	protected void createActions()
	{
		super.createActions();
		IAction assist = new Action("Content Assist")
		{
			@Override
			public void run()
			{
				getSourceViewer().getTextOperationTarget().doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
			}
		};
		assist.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction("ContentAssistProposal", assist);
	}

	public IDocument getCurrentActiveDocument()
	{
		return getDocumentProvider().getDocument(getEditorInput());
	}

	public int getInsertionPointOffset()
	{
		return ((ITextSelection)getSelectionProvider().getSelection()).getOffset();
	}

	/** Selects the text range and shows it; with activate the editor also becomes the active part. */
	public void selectAndRevealInCodeView(int offset, int length, boolean activate)
	{
		if (activate)
			getSite().getPage().activate(this);
		selectAndReveal(offset, length);
	}
}
