// Stand-in for the host IDE's source viewer configuration: Eclipse's text configuration, whose content
// assist completes the word at the caret from the words of the document.
package com.adobe.flexide.editorcore.editor;

import com.adobe.flexide.editorcore.color.GraphicsManager;
import com.adobe.flexide.editorcore.contentassist.FlexContentAssistant;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class FlexSourceViewerConfiguration extends TextSourceViewerConfiguration
{
	private static final Pattern WORD = Pattern.compile("[\\w$]+");

	public FlexSourceViewerConfiguration(GraphicsManager graphicsManager)
	{
		super(EditorsUI.getPreferenceStore());
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
	{
		FlexContentAssistant assistant = new FlexContentAssistant();
		assistant.setContentAssistProcessor(new WordProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		return assistant;
	}

	private static class WordProcessor implements IContentAssistProcessor
	{
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
		{
			String text = viewer.getDocument().get();
			int start = offset;
			while (start > 0 && (Character.isJavaIdentifierPart(text.charAt(start - 1))))
				start--;
			String prefix = text.substring(start, offset);
			TreeSet<String> words = new TreeSet<String>();
			Matcher m = WORD.matcher(text);
			while (m.find())
			{
				if (m.start() != start && m.group().startsWith(prefix) && m.group().length() > prefix.length())
					words.add(m.group());
			}
			List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
			for (String word : words)
				proposals.add(new CompletionProposal(word, start, prefix.length(), word.length()));
			return proposals.toArray(new ICompletionProposal[0]);
		}

		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
		{
			return null;
		}

		public char[] getCompletionProposalAutoActivationCharacters()
		{
			return null;
		}

		public char[] getContextInformationAutoActivationCharacters()
		{
			return null;
		}

		public String getErrorMessage()
		{
			return null;
		}

		public IContextInformationValidator getContextInformationValidator()
		{
			return null;
		}
	}
}
