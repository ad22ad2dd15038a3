/*
 * Default IPartSpecificHelper whose hooks make no model changes. unassignPartLater returns a null
 * token. unassignPartNow reports only the given instance as affected, wrapped in a one-element
 * list; the overload that takes flags ignores them and delegates to the three-argument form.
 * beforeAssignPart and afterAssignPart do nothing, and computeConvertToPartMethod returns null.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.geometry.GeometryHelperCache;

import java.util.EnumSet;
import java.util.List;

public class DefaultPartSpecificHelper implements IPartSpecificHelper
{
    @Override
    public Object unassignPartLater(IComponentInstance possiblePart, GeometryHelperCache ghc)
    {
        return null;
    }

    public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token, GeometryHelperCache ghc)
            throws ModelEditException, CreateComponentCommands.CreateComponentException
    {
        // The token and the geometry cache are ignored, so the null token from unassignPartLater
        // works here.
        return CollectionsUtil.singletonList(possiblePart);
    }

    @Override
    public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token,
            GeometryHelperCache ghc, EnumSet<IPartSpecificHelper.UnassignFlag> flags) throws ModelEditException, CreateComponentCommands.CreateComponentException
    {
        // Flags are dropped, so a subclass that overrides the three-argument form changes the
        // behaviour of both overloads.
        return unassignPartNow(possiblePart, token, ghc);
    }

    @Override
    public void beforeAssignPart(IStatefulMXMLModel skin, List<? extends IInstance> selection)
            throws ModelEditException, CreateComponentCommands.CreateComponentException
    {}

    @Override
    public CreateComponentCommands.ConvertToPartMethod computeConvertToPartMethod(IStatefulMXMLModel skin,
            List<? extends IInstance> selection)
    {
        // No method is chosen here; the selection and skin are not examined.
        return null;
    }

    @Override
    public void afterAssignPart(IStatefulMXMLModel skin, IStatefulComponentInstance part) throws ModelEditException,
            CreateComponentCommands.CreateComponentException
    {}
}
