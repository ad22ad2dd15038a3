/*
 * Turns a text element's Characters children into a list of paragraphs, each holding spans of
 * characters that share character options. The constructor walks the runs in document order with a
 * two-state scanner and, based on whether paragraph or character options changed since the
 * previous run, calls newParagraph, newSpan or appendCharacters; the last two always write into
 * the most recent paragraph. Every run also registers its embedded font with the optional font
 * handler. Only after the scan does calcMaxAscent derive the tallest scaled ascent on the first
 * line. CharacterRun writes the shared m_hasTab flag while parsing.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.IFontResolveHandler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlaxTextImport
{
	/**
	 * Ordered as the runs appear; the last entry is the paragraph that newSpan and
	 * appendCharacters modify.
	 */
	private List<Paragraph> m_paragraphs;
	private FlaxTextOptions m_textOptions;
	/**
	 * Left at 0 when no Characters children produced a paragraph.
	 */
	private float m_maxAscent;
	private IFontResolveHandler m_fontHandler;
	private boolean m_hasTab;
	
    /**
     * inContent means the current paragraph has no span that later runs may extend; inSpan means
     * the last paragraph ends with a span that matching runs can be appended to.
     */
    private enum TextScanState
    {
        inContent,
        inSpan
    }
    
	public static class Paragraph
	{
		/**
		 * Taken from the run that opened the paragraph; calcMaxAscent uses them as the starting
		 * ascent even when the paragraph has no spans.
		 */
		public FlaxParagraphOptions paragraphOptions;
		public FlaxCharacterOptions characterOptions;
		public List<Span> spans;
		
		public Paragraph()
		{
            spans = new ArrayList<Span>();
		}
	};

	public static class Span
	{
		public String characters;
		public FlaxCharacterOptions characterOptions;
	};
	
	public FlaxTextImport(Element textTag, IFontResolveHandler fontHandler)
	{
		m_hasTab = false;
		m_textOptions = new FlaxTextOptions(textTag);
		m_fontHandler = fontHandler;
		
		m_paragraphs = new ArrayList<Paragraph>();

        TextScanState state = TextScanState.inContent;
	
		CharacterRun prevRun = null;
		for (Node characters : ImportXMLHelper.getChildElementsArray(textTag, "Characters"))
		{
			CharacterRun charRun = new CharacterRun(characters);
			String chars = charRun.characters; 
			
			addFontReference(charRun.characterOptions);
			
			// On the first run prevRun is null, so both flags are true.
			boolean characterOptionsChanged = (prevRun == null) || !prevRun.characterOptions.equals(charRun.characterOptions);
			boolean paragraphOptionsChanged = (prevRun == null) || !prevRun.paragraphOptions.equals(charRun.paragraphOptions);
			// A run ending in U+2029, the Unicode paragraph separator, closes a paragraph; its own
			// characters are never stored in a span.
			boolean paragraphBreak = ((chars.length() > 0) && (chars.charAt(chars.length()-1) == 0x2029));

			switch (state)
			{
				// Trace of runs "A", "B" with equal options, then U+2029, then "C": A opens
				// paragraph 1 with span "A"; B is appended giving "AB"; the separator switches
				// back to inContent; C opens paragraph 2 with span "C".
				case inContent:
					if (paragraphBreak)
					{
						// Consecutive separator runs each add a paragraph with no spans.
						newParagraph(charRun.paragraphOptions, charRun.characterOptions);
					}
					else
					{
						newParagraph(charRun.paragraphOptions, charRun.characterOptions);
						newSpan(charRun);
							
						state = TextScanState.inSpan;
					}
					break;
				
				case inSpan:
					if (paragraphBreak)
					{
						// A separator whose paragraph options differ gets its own span-less
						// paragraph; the next run will still open a further paragraph because the
						// state becomes inContent.
						if (paragraphOptionsChanged) {
							newParagraph(charRun.paragraphOptions, charRun.characterOptions);
						}
						
						state = TextScanState.inContent;
					}
					else if (paragraphOptionsChanged)
					{
						newParagraph(charRun.paragraphOptions, charRun.characterOptions);
						newSpan(charRun);
					}
					else if (characterOptionsChanged) 
					{
						// Same paragraph options but different character options start a new span
						// in the last paragraph.
						newSpan(charRun);
					}
					else
					{
						// Safe to extend here because inSpan is only entered right after newSpan,
						// so the last paragraph always has a span.
						appendCharacters(charRun.characters);
					}
					break;
			}
			
			prevRun = charRun;
		}
		
		// Must run after the scan because it reads the finished paragraph and span lists.
		calcMaxAscent();
	}
	
	public List<Paragraph> getParagraphs()
	{
		return m_paragraphs;
	}
	
	public FlaxTextOptions getTextOptions()
	{
		return m_textOptions;
	}
	
	public float getMaxAscent() {
		return m_maxAscent;
	}
	
	public boolean getHasTab() {
		return m_hasTab;
	}
	
	private void newParagraph(FlaxParagraphOptions paragraphOptions, FlaxCharacterOptions characterOptions)
	{
		Paragraph p = new Paragraph();
		p.paragraphOptions = paragraphOptions;
		p.characterOptions = characterOptions;

		m_paragraphs.add(p);
	}
	
	private void newSpan(CharacterRun charRun)
	{
		Span s = new Span();
		s.characterOptions = charRun.characterOptions;
		s.characters = charRun.characters;

		// Requires at least one paragraph; every caller invokes newParagraph first or is in the
		// inSpan state.
		Paragraph p = m_paragraphs.get(m_paragraphs.size() - 1);
		p.spans.add(s);
	}
	
	private void appendCharacters(String chars)
	{
		Paragraph p = m_paragraphs.get(m_paragraphs.size() - 1);
		Span s = p.spans.get(p.spans.size() - 1);

		s.characters = s.characters.concat(chars);
	}

	private void calcMaxAscent()
	{
		if (m_paragraphs.size() > 0)
		{
			Paragraph paragraph = m_paragraphs.get(0);
			// Example: character options with ascent -0.8 and font height 20 give a starting value
			// of 16.
			m_maxAscent = -paragraph.characterOptions.getTextMetric().getAscent() * paragraph.characterOptions.getFontHeight();
			
			// only the first line of the first paragraph counts
			for (Span span : paragraph.spans)
			{
				int fontHeight = span.characterOptions.getFontHeight();
				float ascent = -span.characterOptions.getTextMetric().getAscent();
				ascent *= fontHeight;
				
				if (ascent > m_maxAscent) {
					m_maxAscent = ascent;
				}
				
				// A span containing U+2028, the line separator, still counts, but spans after it
				// lie beyond the first line and are ignored.
				if (span.characters.contains(Character.toString('\u2028')))
				{
					break;
				}
			}
		}
	}
	
	private class CharacterRun
	{
		private String characters;
		private FlaxParagraphOptions paragraphOptions;
		private FlaxCharacterOptions characterOptions;
		
		public CharacterRun(Node charactersTag)
		{
			characters = ImportXMLHelper.getAttribute(charactersTag, "text");
			// Exactly two code units forming a surrogate pair are one code point and are kept
			// whole; any other text longer than one unit is trimmed.
			if (characters.length() > 1 && !isSurrogatePair(characters))
			{
				assert(false);
				// keep only the first character of an unexpected multi-character run
				GlobalLog.log("Error in FlaxTextImport... characterRun length > 1");
				characters = characters.substring(0, 1);
			}
			
			assert(!characters.contains(Character.toString('\n')));
			assert(!characters.contains(Character.toString('\r')));
			
	        if (characters.contains("\t")) {
	            // CharacterRun is a non-static inner class, so this sets the enclosing importer's
	            // flag for the whole text field.
	            m_hasTab = true;
	        }
			
            // An empty text attribute skips the XML options and uses defaults with the default
            // font, so later equality checks compare against those defaults.
            if (characters.length() > 0)
            {
            	Node paraOptionsTag = ImportXMLHelper.getFirstChildOfType(charactersTag, "ParagraphOptions");
            	paragraphOptions = new FlaxParagraphOptions(paraOptionsTag);
            	Node charOptionsTag = ImportXMLHelper.getFirstChildOfType(charactersTag, "CharacterOptions");
            	characterOptions = new FlaxCharacterOptions(charOptionsTag);
            }
            else
            {
            	//Empty text field
            	paragraphOptions = new FlaxParagraphOptions();
            	characterOptions = new FlaxCharacterOptions();
            	characterOptions.setDefaultFont();
            }
		}
	};

    private void addFontReference(FlaxCharacterOptions charOptions)
    {
        String fontName = charOptions.getEmbeddedFontName();
        // Fonts without an embedded name, or importers built with a null handler, register
        // nothing; weight and style are passed as null unless bold or italic.
        if ((fontName.length() > 0) && (m_fontHandler != null))
        {
                String fontWeight = charOptions.isBold() ? "bold" : null; 
                String fontStyle =  charOptions.isItalic() ? "italic" : null; 

                m_fontHandler.addFontReference(
                        fontName,
                        fontWeight,
                        fontStyle,
                        charOptions.getFontName());
        }
    }
    
    //--------------------------------------------------------------------------
    // Private Static Methods
    //--------------------------------------------------------------------------
    
    private static boolean isSurrogatePair(String str)
    {
    	if (str.length() != 2) {
    		return false;
    	}
    	char ch = str.charAt(0); 
    	if ( (ch < 0xD800) || (ch > 0xDBFF) ) {	// high surrogate code units D800–DBFF
    		return false;
    	}
    	ch = str.charAt(1);
    	if ( (ch < 0xDC00) || (ch > 0xDFFF) ) {	// low surrogate code units DC00–DFFF
    		return false;
    	}
    	return true;
    }
}
