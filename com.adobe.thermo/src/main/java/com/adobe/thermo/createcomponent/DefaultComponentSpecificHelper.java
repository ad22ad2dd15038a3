/*
 * No-op implementation of IComponentSpecificHelper. Its three hooks, before, afterCreateSkin and
 * afterCreateInstance, do nothing and throw nothing, which suits component types that need no
 * special handling around conversion.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

import java.util.List;

public class DefaultComponentSpecificHelper implements IComponentSpecificHelper
{
    @Override
    public void before(IStatefulMXMLModel sourceModel, List<? extends IInstance> validSelectionTopLevel)
            throws ModelEditException, CreateComponentCommands.CreateComponentException
    {
        // do nothing
    }

    @Override
    public void afterCreateSkin(IStatefulMXMLModel newDefStModel) throws ModelEditException, CreateComponentCommands.CreateComponentException
    {
        // do nothing
    }

    @Override
    public void afterCreateInstance(IStatefulMXMLModel sourceModel, IComponentInstance newComp)
            throws ModelEditException, CreateComponentCommands.CreateComponentException
    {
        // do nothing
    }
}
