package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.DefaultPartSpecificHelper;
import com.adobe.thermo.createcomponent.IPartSpecificHelper;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public class TextHelpers {
    static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";

    /**
     * Simple helper (a base class, suitable for subclassing) for the case
     * where text is proxied through from somewhere else.
     */
    public static class ProxiedRichTextHelper extends DefaultPartSpecificHelper {
        /**
         * fromProperty is the part's property; toProperty is the property on host component
         * instances that receives the text.
         */
        private final String fromProperty;
        private final String toProperty;
        /**
         * This is set by beforeAssignPart and read by afterAssignPart. If beforeAssignPart returns
         * early, it keeps its previous value, or null.
         */
        private String extractedText;

        public ProxiedRichTextHelper(String partProperty, String instanceProperty) {
            this.fromProperty = partProperty;
            this.toProperty = instanceProperty;
        }

        @Override
        public void beforeAssignPart(IStatefulMXMLModel skin, List<? extends IInstance> selection) throws ModelEditException, CreateComponentCommands.CreateComponentException {
            // Before assigning as a part, we want to extract the text.
            if (selection.size() != 1) {
                return;
            }
            IInstance item = selection.get(0);
            if (!(item instanceof IComponentInstance)) {
                return;
            }
            IComponentInstance ci = (IComponentInstance) item;

            // Save the text value, which we will want to apply later.
            IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(skin);
            try {
                // The onscreen helper is disposed even if extraction throws.
                extractedText = ComponentSpecificHelpersUtils.getSingleLineText(ci, fromProperty, gh);
            } finally {
                gh.dispose();
            }
        }

        @Override
        public void afterAssignPart(IStatefulMXMLModel skin, IStatefulComponentInstance part) throws ModelEditException {
            // After assigning as part, move the extracted text to the
            // instances of the host component, and clear the text and
            // content from the part.
            String hostComponent = ModelUtils.getHostComponentClass(skin);
            // Text is copied to host instances before it is cleared from the part, so the value is
            // not lost.
            ComponentSpecificHelpersUtils.extractTextToInstances(skin.getBaseModel(), extractedText, hostComponent, toProperty);
            part.setPropertyInAllStates("text", (String) null);
            part.setPropertyInAllStates("content", (String) null);
        }

        @Override
        public Object unassignPartLater(IComponentInstance part, GeometryHelperCache ghc) {
            // When unassigning the part, we want to take the text that is
            // coming from the instance, and set that in the part.
            // Save that here, and use it later.
            IGeometryHelper gh = ghc.getGeometryHelper(part.getModel());
            // The text is captured here and passed back as the token to unassignPartNow.
            String textProxiedFromInstance = (String) gh.getDesignCommander().getItemProperty(part, fromProperty);
            return textProxiedFromInstance;
        }

        @Override
        public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token, GeometryHelperCache ghc, EnumSet<IPartSpecificHelper.UnassignFlag> flags) throws ModelEditException, CreateComponentCommands.CreateComponentException {
            // The token is whatever unassignPartLater returned: a String or null.
            String textProxiedFromInstance = (String) token;
            if (!flags.contains(IPartSpecificHelper.UnassignFlag.SKIP_AUTO_DELETE)) {
                // If there is no text, remove the effective states to ensure that
                // the part is auto-recreatable.
                if (textProxiedFromInstance == null || textProxiedFromInstance.length() == 0) {
                    // Empty included states remove the part from every state, and the empty list
                    // returns no surviving item. SKIP_AUTO_DELETE bypasses this and keeps the part
                    // even without text.
                    StatefulMXMLModelFactory.getBaseItem(possiblePart).setIncludedStates(new HashSet<String>(), null, true);
                    return new ArrayList<IMXMLItem>();
                }
            }
            // Set the proxied property, which will restore the text.
            DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems((IStatefulMXMLModel) possiblePart.getModel(), CollectionsUtil.singletonList(possiblePart), GeometryBatch.States.all, "Unassign label part", DocumentEditWrapper.UIUpdates.normal, GeometryBatch.RemoveItemConstraints.yes, DocumentEditWrapper.EditBatch.no);   // TODO: Why not do edit batch?
            // The wrapper is ended in finally after the return value is computed, normalizing
            // groups whether or not the property set succeeds.
            try {
                possiblePart.setPropertyInAllStates(fromProperty, textProxiedFromInstance);
                return CollectionsUtil.singletonList(possiblePart);
            } finally {
                documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
            }
        }

    }

}
