package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

/**
 * Lets the artboard ask per item whether automatic deletion is allowed right now.
 */
public interface IArtBoardAutoDeleteManager
{
    /**
     * An interface used to determine if a particular IMXMLItem is deleteable
     * given the XML that is currently being edited in the IDE.
     * @param item - the element that would be deleted if it can be deleted.
     * @return boolean- true if the element can be deleted.
     */    
    boolean canAutoDeleteFromCurrentState(IMXMLItem item);
}
