/*
 * Estimates how large an imported file is by streaming it once with SAX and tallying selected
 * elements. countStats creates a fresh ImportStats, registers this handler to receive parse events
 * and resolve entities, and parses the file. startElement updates the counters as each matching
 * element starts. Object-like elements add to an object count, MediaBits adds width times height
 * to a pixel total, and path commands add to a segment count. The segment count is folded into the
 * object count only when the result is read.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.thermo.importfxg.IImportStats;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class FlaxImportStatsCounter extends DefaultHandler {
    
    
    
    /**
     * Makes sure the shared tag set exists before parsing, because isCountableObjectTag depends on
     * it. Each call replaces currentEstimate, so a stats object returned earlier keeps its own
     * totals. Parse errors come out as SAXException, and a missing file as FileNotFoundException.
     */
    public IImportStats countStats( IPath filePath ) throws FileNotFoundException, IOException, SAXException
    {
        setupCountableTags();
        
        currentEstimate = new ImportStats();
        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        xmlReader.setContentHandler( this );
        xmlReader.setEntityResolver( this );
        try( FileInputStream fileStream = new FileInputStream( filePath.toFile() ) )
        {
            InputSource inputSource = new InputSource( fileStream );
            xmlReader.parse( inputSource );
        }
        
        return currentEstimate;
    }
    
    
    
    
    //---------------------------------------------------------------------
    //
    // Overridden Methods
    //
    //---------------------------------------------------------------------

    @Override
    public void startElement( String uri, String localName, String name, Attributes atts ) throws SAXException 
    {
        // Elements are matched by local name. Any element not in COUNTABLE_TAGS is skipped, and
        // every tag in the set is handled by one of the branches below.
        if( isCountableObjectTag( localName ) )
        {
            if( localName.equals( "LayerGroup" ) 
                    || localName.equals( "ItemInstance" ) 
                    || localName.equals( "Text" ) )
            {
                currentEstimate.totalObjectCount++;
            }
            else if( localName.equals( "MediaBits" ) )
            {
                String width = atts.getValue( "width" );
                String height = atts.getValue( "height" );
                
                // Both attributes are needed: an image 100 wide and 50 high adds 5000. A
                // non-numeric value makes parseInt throw NumberFormatException, which stops the
                // parse.
                if( width != null && height != null )
                {
                    currentEstimate.totalImagePixels += ( Integer.parseInt( width ) * Integer.parseInt( height ) );
                }
            }
            else if( localName.equals( "MoveTo" ) 
                    || localName.equals( "Cubic" ) )
            {
                currentEstimate.totalPathSegmentCount++;
            }
        }
    }

    /**
     * Every external reference is given an empty input source, so parsing never reads any other
     * file or URL.
     */
    @Override
    public InputSource resolveEntity( String publicId, String systemId ) throws IOException, SAXException
    {
        // External entities and DTDs are never loaded.
        return new InputSource( new StringReader( "" ) );
    }

    //---------------------------------------------------------------------
    //
    // Private Methods
    //
    //---------------------------------------------------------------------
    
    private static void setupCountableTags()
    {
        // Built lazily once and kept in a static field, so all instances share it.
        if( countableTagSet == null )
        {
            countableTagSet = new HashSet<String>();
            
            for( String tag : COUNTABLE_TAGS )
            {
                countableTagSet.add( tag );
            }
        }
    }
    
    /**
     * Precondition: setupCountableTags has already run, otherwise countableTagSet is null.
     */
    private boolean isCountableObjectTag( String localName ) 
    {
        return countableTagSet.contains( localName );
    }

    //---------------------------------------------------------------------
    //
    // Inner Classes
    //
    //---------------------------------------------------------------------
    
    private class ImportStats implements IImportStats {

        @Override
        public int getTotalObjectCount()
        {
            // Every five path segments count as one object, and integer division drops any
            // remainder. For example, 3 objects and 12 segments give 3 + 12/5 = 5.
            return ( totalObjectCount + totalPathSegmentCount / SIMPLE_PATH_SEGMENT_COUNT );
        }

        @Override
        public int getTotalImagePixels()
        {
            return totalImagePixels;
        }
        
        @Override
        public void printStats( String label )
        {
            System.out.println( label );
            System.out.println( "    Total object count: " + getTotalObjectCount() );
            System.out.println( "    Total image pixels: " + getTotalImagePixels() );
        }
        
        /**
         * Updated directly by the enclosing handler during parsing.
         */
        private int totalObjectCount = 0;
        private int totalImagePixels = 0;
        private int totalPathSegmentCount = 0;
        private final int SIMPLE_PATH_SEGMENT_COUNT = 5;
    }
    
    //---------------------------------------------------------------------
    //
    // Class Variables
    //
    //---------------------------------------------------------------------
    
    private static String[] COUNTABLE_TAGS = { 
        "LayerGroup", 
        "ItemInstance", 
        "Text", 
        "MediaBits", 
        "MoveTo", 
        "Cubic" 
    };    
    
    private static Set<String> countableTagSet = null;

    //---------------------------------------------------------------------
    //
    // Instance Variables
    //
    //---------------------------------------------------------------------
    
    private ImportStats currentEstimate = null;

}
