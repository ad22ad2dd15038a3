/*
 * Parses the single-element XML status message that Photoshop sends about a file opened for
 * editing, using SAX with this object as the content handler. The constructor runs the parse.
 * startElement reads the message, path and identifier attributes of the PSFileStatusChange
 * element, and the getters then report them. isValid is true only when that element was seen with
 * a recognised message attribute and the parse finished without error.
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
 * The message we receive from Photoshop when a file opened for edit in CS gets saved or closed.
 * It looks like this:
 * 
 * <PSFileStatusChange version='1' message='FileClosed' app='Adobe Photoshop CS5' path='/tmp/ThermoFFxp_1314071640692_0.psd' identifier='1314103165509'/>
 * 
 */
public class PhotoshopBTMessage extends DefaultHandler 
{
	public enum Message
	{
		FileSaved,
		FileClosed 
	}
	
	public PhotoshopBTMessage( String messageStr )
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
	
	public String getIdentifier()
	{
		return identifier;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////
	
	// Tags in the XML
	private static final String TAG_PSFileSTatusChange = "PSFileStatusChange";
	
	private static final String ATTR_message           = "message";
	private static final String   ATTR_VAL_FileClosed  = "FileClosed";
	private static final String   ATTR_VAL_FileSaved   = "FileSaved";
	private static final String ATTR_path              = "path";
	private static final String ATTR_identifier        = "identifier";
	
	private void parseMessage( String messageStr )
	{
		try
		{
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			xmlReader.setFeature( "http://xml.org/sax/features/namespaces", true );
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
				"PhotoshopBTMessage.parseMessage: can't parse roundtrip message from Photoshop: " +
					messageStr );
			
			// A parse error marks the message invalid even if the status element was already read.
			isValid = false;
		}
	}
	
	/** 
	 * To decode a message with an XML parser, we need nontrivial state
	 */
	@Override
	public void startElement( String uri, String localName, String qName, Attributes attrs )
		throws SAXException
	{
		super.startElement( uri, localName, qName, attrs );
		
		// Other elements are ignored; each occurrence of this element sets isValid again and
		// overwrites the path and identifier.
		if( qName.equals( TAG_PSFileSTatusChange ) )
		{
			isValid = true;
			
			String messageTypeStr = attrs.getValue( ATTR_message );
			// The message value is trimmed before comparison, so ' FileSaved ' counts as
			// FileSaved; a missing or unknown value, such as 'FileOpened', makes the message
			// invalid.
			if( messageTypeStr == null )
				isValid = false;
			else if(  messageTypeStr.trim().equals( ATTR_VAL_FileSaved ) )
				message = Message.FileSaved;
			else if(  messageTypeStr.trim().equals( ATTR_VAL_FileClosed ) )
				message = Message.FileClosed;
			else
				isValid = false;
			
			// Path and identifier are read even when the message is invalid, and they are null
			// when their attributes are absent.
			filePath   = attrs.getValue( ATTR_path );
			identifier = attrs.getValue( ATTR_identifier );
		}
	}

	/**
	 * This stays false when no PSFileStatusChange element is found.
	 */
	private boolean isValid = false;
	private Message message;
	private String filePath;
	private String identifier;
}
