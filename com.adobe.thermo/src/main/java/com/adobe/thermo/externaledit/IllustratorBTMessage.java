/*
 * Parses an XML round-trip message from Illustrator with SAX, using this object as the content
 * handler, and keeps the outcome (Done or Cancel) and the path of the edited file. All parsing
 * happens in the constructor, and the getters then report what was found. startElement, characters
 * and endElement share tagContext and curChars to collect the text of the Name and ContentPath
 * elements.
 */
package com.adobe.thermo.externaledit;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses the roundtrip message sent by Illustrator. The text of the Name element
 * tells whether the edit is Done or Cancel, and the ContentPath element gives the
 * path of the edited file.
 * 
 * Everything else is irrelevant
 * 
 */
public class IllustratorBTMessage extends DefaultHandler 
{
	public enum Message
	{
		Done,
		Cancel
	}
	
	public IllustratorBTMessage( String messageStr )
	{
		parseMessage( messageStr );
	}
	
	public boolean isValid() 
	{
		return isValid;
	}
	
	public Message getMessage()
	{
		return message;
	}
	
	public String getPath()
	{
		return filePath;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////
	
	// Tags in the XML
	private static final String TAG_Name = "Name";
	private static final String TAG_ContentPath = "ContentPath";
	
	// Content under the Name tag
	private static final String CONTENT_Done = "Done";
	private static final String CONTENT_Cancel = "Cancel";
	
	private enum TagContext
	{
		NONE,
		IN_NAME,
		IN_CONTENT_PATH
	}
	
	private TagContext tagContext;
	
	private void parseMessage( String messageStr )
	{
		try
		{		
			// The message counts as valid until the parse throws or no Done or Cancel name is
			// found.
			isValid      = true;
			
			tagContext = TagContext.NONE;
			
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			xmlReader.setFeature( "http://xml.org/sax/features/namespaces", true );
			// With namespace-prefixes on, SAX reports qualified names, which the handlers compare
			// against the tag constants.
			xmlReader.setFeature( "http://xml.org/sax/features/namespace-prefixes", true );
			// Do not resolve external entities in messages from another process
			xmlReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			xmlReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			xmlReader.setContentHandler( this );
			xmlReader.parse( new InputSource( new StringReader( messageStr ) ) );		
		}
		catch( Exception e )
		{	
			GlobalLog.log( 
				"IllustratorBTMessage.parseMessage: can't parse roundtrip message from Illustrator: " +
					messageStr  );
			
			isValid = false;
		}
		
		// A message that parsed but has no Name of Done or Cancel is also invalid, for example one
		// whose Name is "Save".
		if( message == null )
		{
			isValid = false;
		}
	}
	
	/**
	 * To decode a message with an XML parser, we need nontrivial state
	 */
	@Override
	public void startElement( String uri, String localName, String qName, Attributes attrs ) throws SAXException
	{
		super.startElement( uri, localName, qName, attrs );
		
		if( qName.equals( TAG_Name ) )
			tagContext = TagContext.IN_NAME;
		else if( qName.equals( TAG_ContentPath ) )
			tagContext = TagContext.IN_CONTENT_PATH;
		
		// Every element start clears the text buffer, so only text after the most recently opened
		// element is collected.
		curChars = "";
	}
	
	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException 
	{
		super.endElement( uri, localName, qName );
		
		if( qName.equals( TAG_Name ) && tagContext == TagContext.IN_NAME )
		{
			// The text is compared exactly, with no trimming, so "Done" matches but " Done "
			// leaves message unset.
			if( curChars.equals( CONTENT_Done ) )
				message = Message.Done;
			else if( curChars.equals( CONTENT_Cancel ) )
                message = Message.Cancel;
			
			tagContext = TagContext.NONE;
		}
		else if( qName.equals( TAG_ContentPath ) && tagContext == TagContext.IN_CONTENT_PATH )
		{
			// The path stays null when no ContentPath element appears.
			filePath = curChars;
			tagContext = TagContext.NONE;
		}
		
		// The buffer is cleared after every element end, so trailing text from one element never
		// carries into the next.
		curChars = "";
	}
	
	@Override
	public void characters( char ch[], int start, int length ) throws SAXException
	{
		super.characters( ch, start, length );
		
		String charStr = new String( ch, start, length );
		
		// SAX may deliver one element's text in several chunks, and appending joins them; for
		// example "Do" and "ne" give "Done".
		curChars += charStr;
	}
	
	private boolean isValid = false;
	private Message message;
	private String filePath;
	
	private String curChars;
}
