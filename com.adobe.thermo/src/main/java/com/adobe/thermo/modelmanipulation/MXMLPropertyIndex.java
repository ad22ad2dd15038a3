/*
 * Maintains an index of item values for one property name over an MXML model and keeps it in step
 * with edits. The constructor registers the index as a model listener and walks the existing items
 * through handleAdded. Later events are routed to the base class: deletions are handled before a
 * change is applied, while adds and modifications are handled after it. dispose must be called to
 * unregister the listener, since the model keeps a reference to this index until then.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.AbstractMXMLPropertyIndex;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

public class MXMLPropertyIndex extends AbstractMXMLPropertyIndex
    implements IDesignModelListener
{

    public MXMLPropertyIndex(IMXMLModel model, String prop)
    {
        super(model, prop);
        model.addModelListener(this);
        // Kept only so dispose can remove the listener from the same model it was added to.
        _model = model;

        // Seeds the index with every item already in the model, so values present before
        // construction are indexed as well as later additions.
        model.visit(new AddingVisitor());
    }

    public void dispose()
    {
        _model.removeModelListener(this);
        _model = null;
    }

    private class AddingVisitor
        implements IDesignModel.IDesignModelVisitor
    {

        public void preVisit(IDesignItem item)
        {
        }

        public void postVisit(IDesignItem item)
        {
            // Assumes every visited item is an IMXMLItem; any other item type throws
            // ClassCastException.
            handleAdded((IMXMLItem)item);
        }
    }

    protected void notifyValueAdded(Object listener, AbstractMXMLPropertyIndex.PropertyEventInfo info)
    {
        ((IMXMLPropertyListener)listener).valueAdded(info);
    }

    /**
     * Listeners are told valueRemoved at the about-to-be-removed stage, so they react before the
     * item leaves the model.
     */
    protected void notifyValueAboutToBeRemoved(Object listener, AbstractMXMLPropertyIndex.PropertyEventInfo info)
    {
        ((IMXMLPropertyListener)listener).valueRemoved(info);
    }

    /**
     * Runs before the change is applied, so only DELETE events are handled here, while the item
     * can still be inspected; other event types wait for modelChanged.
     */
    public void modelAboutToBeChanged(DesignModelEvent event)
    {
        DesignModelEvent.ItemEvent items[];
        int length = (items = event.getItems()).length;
        for(int i = 0; i < length; i++)
        {
            DesignModelEvent.ItemEvent e = items[i];
            if(e.type != DesignModelEvent.Type.DELETE)
            {
                continue;
            }
            handleAboutToDeleted((IMXMLItem)e.item);
        }
    }

    /**
     * Handles ADD and MODIFY after the change; DELETE was already handled in modelAboutToBeChanged
     * and any other type is ignored.
     */
    public void modelChanged(DesignModelEvent event)
    {
        DesignModelEvent.ItemEvent items[];
        int length = (items = event.getItems()).length;
        for(int i = 0; i < length; i++)
        {
            DesignModelEvent.ItemEvent e = items[i];
            if(e.type == DesignModelEvent.Type.ADD)
            {
                handleAdded((IMXMLItem)e.item);
                continue;
            }
            if(e.type == DesignModelEvent.Type.MODIFY)
            {
                handleModified((IMXMLItem)e.item);
            }
        }
    }

    private IMXMLModel _model;
}
