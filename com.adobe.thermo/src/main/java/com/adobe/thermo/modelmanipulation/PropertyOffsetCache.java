/*
 * Records the text offset of every IMXMLProperty in a model once, at construction, so later
 * lookups return those snapshot offsets even after the model is edited. Properties that were not
 * present at construction report -1.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;

import java.util.HashMap;
import java.util.Map;

public class PropertyOffsetCache
{
    public PropertyOffsetCache(IBaseMXMLModel model)
    {
        model.visit(new IDesignModel.IDesignModelVisitor()
        {
            public void postVisit(IDesignItem item)
            {
            }

            public void preVisit(IDesignItem item)
            {
                if (!(item instanceof IMXMLProperty))
                    return;
                // Each property is expected to be visited once; checked only when assertions are
                // enabled.
                assert !propsToOffsets.containsKey(item);
                propsToOffsets.put((IMXMLProperty)item, item.getOffset());
            }

        });
    }

    public int getOffset(IMXMLProperty prop)
    {
        // Returns -1 for properties not seen at construction, which callers must treat as unknown
        // rather than as a real offset.
        if(propsToOffsets.containsKey(prop))
            return ((Integer)propsToOffsets.get(prop)).intValue();
        else
            return -1;
    }

    private Map<IMXMLProperty, Integer> propsToOffsets;

    {
        // The instance initializer runs before the constructor body, so the map exists when the
        // visitor starts filling it.
        propsToOffsets = new HashMap<IMXMLProperty, Integer>();
    }

}
