/*
 * Describes the entries of the Convert to Component and Convert to Part menus as ConvertOption
 * lists wrapped in MenuInfo. getComponentOptions builds a fixed list of Spark component classes
 * with separators. It adds a developer-dialog entry when the current project has custom skinnable
 * components. getPartOptions reads the host component of the current skin and lists its skin
 * parts, in a friendly order when one is known. Labels are produced through ILabelFunction, so the
 * text is looked up when a menu shows it rather than when the list is built.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateComponentMenus
{
    //--------------------------------------
    // Get/Make Component

    public static class MenuInfo
    {
        /**
         * Label text for the parent menu; the menu classes shown here read only items.
         */
        public String topMenuLabel;
        public List<ConvertOption> items;
    }

    /**
     * One menu entry: a separator, the developer-dialog entry, a component class, or a skin part
     * when partId is set.
     */
    public static class ConvertOption
    {
        /**
         * Supplies label text on demand, so a label is resolved each time a menu refreshes it.
         */
        public static interface ILabelFunction
        {
            String getLabel();
        }

        public final boolean isSeparator;
        public final boolean isDeveloperDialog;

        /**
         * Set only for the Group entry built in getComponentOptions.
         */
        public final boolean isCustomComponent;

        /**
         * Qualified class that the selection is converted to; it is null for the separator and
         * developer entries.
         */
        public final String asClass;
        public final String partId; // not null for skin part options

        private final ILabelFunction labelFunc;

        /**
         * One shared separator instance, added in several places of the same list. It has no label
         * function, so getLabel must not be called on it.
         */
        static ConvertOption separator = new ConvertOption(null, null, null, false, true, false);
        /**
         * Shared developer entry with no class, so its action opens the developer dialog instead
         * of converting.
         */
        static ConvertOption devComponent = new ConvertOption(new ILabelFunction()
        {
            public String getLabel()
            {
                return ThermoMessages.getString("Layers.mnuConvert.Developer");
            }
        }, null, null, false, false, true);

        /**
         * The full constructor is private, so only this class builds separator and developer
         * options; the public constructor always passes false for both flags.
         */
        private ConvertOption(ILabelFunction labelFunc, String partClass, String partId, boolean isCustomComponent, boolean isSeparator, boolean isDeveloperDialog)
        {
            this.labelFunc = labelFunc;
            this.asClass = partClass;
            this.partId = partId;
            this.isSeparator = isSeparator;
            this.isDeveloperDialog = isDeveloperDialog;
            this.isCustomComponent = isCustomComponent;
        }

        public ConvertOption(ILabelFunction labelFunc, String partClass, String partId, boolean isCustomComponent)
        {
            this(labelFunc, partClass, partId, isCustomComponent, false, false);
        }

        public String getLabel()
        {
            return labelFunc.getLabel();
        }

        /**
         * Only meaningful for part options, whose asClass and partId come from the skin part.
         */
        public boolean canConvertToPart()
        {
            return CreateComponentCommands.getInstance().canConvertSelectionToPart(asClass, partId);
        }
    }

    /**
     * Builds a fresh list on each call, and appends the developer entry after a separator only
     * when custom skinnable components exist.
     */
    public static MenuInfo getComponentOptions()
    {
        MenuInfo result = new MenuInfo();
        result.topMenuLabel = ThermoMessages.getString("Layers.mnuConvert");
        // null entries become separators
        String[] componentNames =
            {
                "spark.components.Button",
                "spark.components.CheckBox",
                "spark.components.RadioButton",
                "spark.components.ToggleButton",
                null,
                "spark.components.TextInput",
                "spark.components.HSlider",
                "spark.components.VSlider",
                null,
                "spark.components.SkinnableContainer",
                "spark.components.HScrollBar",
                "spark.components.VScrollBar",
                null,
                "spark.components.List",
                null,
                "spark.components.Group",
            };
        result.items = new ArrayList<ConvertOption>();
        // Example: the array yields 12 class options and 4 separators, so 16 items come before the
        // optional separator and developer entry, or 18 in all with them.
        for (final String qname : componentNames)
        {
            if (qname == null)
                result.items.add(ConvertOption.separator);
            else
            {
                // The local class keeps its own copy of the class name; the label is looked up
                // again each time getLabel runs.
                class MyLabelFunction implements ConvertOption.ILabelFunction
                {
                    private final String qname;
                    public MyLabelFunction(String qname)
                    {
                        this.qname = qname;
                    }
                    public String getLabel()
                    {
                        // Group is shown with the custom-component label instead of a class-based
                        // friendly name.
                        if ("spark.components.Group".equals(qname))
                            return ThermoMessages.getString("Layers.mnuConvert.Custom");

                        return NameUtilsInterface.getInstance().friendlySkinnableComponentName(qname);
                    }
                }
                // Group is the only class flagged as custom, so its action runs the
                // custom-component conversion.
                result.items.add(new ConvertOption(new MyLabelFunction(qname), qname, null, "spark.components.Group".equals(qname)));
            }
        }

        // Visibility check is based off of whether we found any customSkinnableComponents
        List<String> cscList = SkinnableComponentManager.getInstance()
                .getCustomSkinnableComponents(UIModel.getInstance().getCurrentActionScriptProject());
        boolean doShowCSC = cscList.size() > 0;

        if (doShowCSC)
        {
            result.items.add(ConvertOption.separator);
            result.items.add(ConvertOption.devComponent);
        }

        return result;
    }

    /**
     * Returns null when the current skin has no host component class, or when that class has no
     * skin parts.
     */
    public static MenuInfo getPartOptions()
    {
        String hostComponentClass;
        ModelUtils.SkinPartsInfo partsInfo = null;
        // The host class lookup and the part lookup both run while holding CMFactory's lock
        // object.
        synchronized (CMFactory.getLockObject())
        {
            hostComponentClass = ModelUtils.getHostComponentClass(UIModel.getInstance().getCurrentMXMLModel());
            if (hostComponentClass != null)
            {
                partsInfo = SkinnableComponentManager.getInstance().getSkinPartsForType(
                        UIModel.getInstance().getCurrentProject(), hostComponentClass);
            }
        }

        if (partsInfo == null || partsInfo.parts.size() == 0)
            return null;

        final String hostComponentFriendlyName = NameUtilsInterface.getInstance()
                .friendlySkinnableComponentName(hostComponentClass);
        final MenuInfo result = new MenuInfo();
        result.topMenuLabel = ThermoMessages.format("Layers.mnuConvert.ConvertToPart", hostComponentFriendlyName);
        result.items = new ArrayList<ConvertOption>();

        List<String> partsFriendlyOrder = NameUtilsInterface.getInstance().friendlySkinPartOrder(hostComponentClass);
        // Without a friendly order, parts appear in the order that getSkinPartsForType returned
        // them.
        if (partsFriendlyOrder == null)
        {
            for (ModelUtils.SkinPartInfo partInfo : partsInfo.parts)
            {
                result.items.add(createPartOption(hostComponentClass, partInfo));
            }
        }
        else
        {
            // Parts are indexed by name, so the friendly order, a list of part names, can pick
            // them out.
            Map<String, ModelUtils.SkinPartInfo> partsInfoByName = CollectionsUtil.createIndex(partsInfo.parts,
                    new CollectionsUtil.IMapFunction<ModelUtils.SkinPartInfo, String>()
                    {
                        @Override
                        public String apply(ModelUtils.SkinPartInfo in)
                        {
                            return in.name;
                        }
                    });
            // Options follow the friendly order, and parts whose names are not in it get no
            // option.
            for (String part : partsFriendlyOrder)
            {
                ModelUtils.SkinPartInfo partInfo = partsInfoByName.get(part);
                result.items.add(createPartOption(hostComponentClass, partInfo));
            }
        }
        return result;
    }

    /**
     * The label reads part.required at display time. Required parts use the PartRequired message
     * and others use PartNotRequired, each filled with the friendly part name.
     */
    private static ConvertOption createPartOption(final String hostComponentClass, final ModelUtils.SkinPartInfo part)
    {
        class MyLabelFunction implements ConvertOption.ILabelFunction
        {
            public String getLabel()
            {
                final String friendlyPartName = NameUtilsInterface.getInstance().friendlySkinPartName(
                        hostComponentClass, part.name);
                return ThermoMessages.format(part.required ? "Layers.mnuConvert.PartRequired"
                        : "Layers.mnuConvert.PartNotRequired", friendlyPartName);
            }
        }
        // Part options are never custom; partId carries the part name that convertSelectionToPart
        // receives.
        return new ConvertOption(new MyLabelFunction(), part.asClass, part.name, false);
    }
}
