/*
 * Makes one SAX pass over an FXG document to gather two facts before import: whether the root
 * holds more than one page group, and the font map entries listed under Private. A four-state
 * machine drives it. startElement and endElement share the state and a nesting counter, so both
 * must see the same balanced event stream. Results accumulate in the public fields
 * hasMultiplePages and fontMap.
 */
package com.adobe.thermo.importfxg;

import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.fxg.FXGUtils;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FXGPreparser extends DefaultHandler {
    // Defaults
    public boolean hasMultiplePages = false;
    /**
     * Gets one add per Map element met inside a FontMap under Private.
     */
    public Set<FontMapEntry> fontMap = new HashSet<FontMapEntry>();
    
    /**
     * LOOKING scans the root's direct children, SKIPPING ignores a subtree, IN_PRIVATE waits for a
     * FontMap, and IN_FONT_MAP collects Map entries until the FontMap closes.
     */
    private static enum State {
        LOOKING,
        SKIPPING,
        IN_PRIVATE,
        IN_FONT_MAP,
    }
    
    private State state = State.LOOKING;
    /**
     * Depth inside the skipped subtree, counting that subtree's own root. A Library start tag sets
     * it to 1, and its closing tag brings it back to 0 and the state back to LOOKING.
     */
    private int skipTagNesting = 0;
    private boolean foundOnePage = false;
    
    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        switch (this.state) {
        case LOOKING:
            assert(this.skipTagNesting == 0);
            
            boolean isFXGTag = FXGUtils.isFXGNamespace(uri);
            if (isFXGTag && Defs.Graphic.equals(localName)) {
                // The root. Continue searching.
            } else if (isFXGTag && Defs.Library.equals(localName)) {
                // Library stuff. Ignore for our purposes, skip-count all children.
                this.state = State.SKIPPING;
                this.skipTagNesting += 1;
            } else if (isFXGTag && Defs.Private.equals(localName)) {
                // At private tag, continue search for font map.
                this.state = State.IN_PRIVATE;
            } else {
                // Any other tag: note pages, then skip it and its children.
                if (isFXGTag && Defs.Group.equals(localName) && "page".equals(attributes.getValue(Defs.COMMON_NAMESPACE, "layerType"))) {
                    // Only direct children of Graphic reach this test, because anything deeper is
                    // skipped. With two page groups, the first sets foundOnePage and the second
                    // sets hasMultiplePages.
                    if (this.foundOnePage) {
                        // There is more than one page. Flag this fxg for later use.
                        this.hasMultiplePages = true;
                    } else {
                        this.foundOnePage = true;
                    }
                }
                this.state = State.SKIPPING;
                this.skipTagNesting += 1;
            }
            break;
        case SKIPPING:
            assert(this.skipTagNesting > 0);
            this.skipTagNesting += 1;
            break;
        case IN_PRIVATE:
            // Other elements inside Private are ignored without any nesting count, so their end
            // tags also leave the state unchanged.
            if (Defs.COMMON_NAMESPACE.equals(uri) && "FontMap".equals(localName)) {
                this.state = State.IN_FONT_MAP;
            }
            break;
        case IN_FONT_MAP:
            if (Defs.COMMON_NAMESPACE.equals(uri) && "Map".equals(localName)) {
                FontMapEntry newEntry = new FontMapEntry(
                        attributes.getValue("fontFamily"),
                        attributes.getValue("fontWeight"),
                        attributes.getValue("fontStyle"),
                        attributes.getValue("postScriptName"));
                this.fontMap.add(newEntry);
            }
            break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        switch (this.state) {
        case SKIPPING:
            assert(this.skipTagNesting > 0);
            this.skipTagNesting -= 1;
            if (this.skipTagNesting == 0) {
                this.state = State.LOOKING;
            }
            break;
        case IN_PRIVATE:
            // IN_FONT_MAP returns here, so a Private holding several FontMaps goes back to LOOKING
            // only at its own end tag.
            if (FXGUtils.isFXGNamespace(uri) && Defs.Private.equals(localName)) {
                // private didn't have font map, resume searching for Library or normal <Graphic>
                this.state = State.LOOKING;
            }
            break;
        case IN_FONT_MAP:
            if (Defs.COMMON_NAMESPACE.equals(uri) && "FontMap".equals(localName)) {
                // found font map, look to see if theres others
                this.state = State.IN_PRIVATE;
            }
            break;
        default:
            break;
        }
    }
}
