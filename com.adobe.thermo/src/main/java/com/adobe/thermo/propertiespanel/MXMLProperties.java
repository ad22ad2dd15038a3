/*
 * Computes which MXML properties the properties panel offers for one or more selected design
 * items. Attributes come from each component's tag information in the code model. Each attribute
 * becomes a PropertyInfo that FCPropertiesInfo fills in and that determineExposure then flags from
 * the i14Expose table. For a multi-selection, getCommonAttributes narrows the set item by item,
 * keeping only attributes whose value lists match. Fake actualWidth, actualHeight, actualX and
 * actualY entries are added whenever width, height, x or y remain. The static initializer fills
 * the exposure tables and seeds a per-class cache of text-support answers.
 */
package com.adobe.thermo.propertiespanel;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCPropertiesInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

@SuppressWarnings("restriction")
public class MXMLProperties {

    /**
     * The actual width property name
     *
     */
    public static final String actualWidth = "actualWidth";
    /**
     * The actual height property name
     *
     */
    public static final String actualHeight = "actualHeight";
    /**
     * Fake position names, given bounds of -4000 and 4000 by createFakePropInfo.
     */
    public static final String actualX = "actualX";
    public static final String actualY = "actualY";

    /**
     * Retrieve a Map of the properties common to all the selected items, plus the fake properties.
     * 
     * @param selection
     * @return Map<String, PropertyInfo>
     */
    public static Map<String, PropertyInfo> getCommonAttributes(List<? extends IDesignItem> selection) {
	// The first item seeds the map and each later item narrows it, with the code model lock held
	// for the whole loop.
	Map<String, PropertyInfo> properties = null;
	synchronized(CMFactory.getLockObject()) {
		for (IDesignItem item : selection) {
			if (properties == null) {
				properties = getAttributesForItem(item);
			} else {
				// Returns a new map, so properties dropped by one item cannot reappear for a later
				// one.
				properties = intersectAttributes(properties, item);
			}
		}
	}
	// An empty selection yields the immutable empty map; addFakeProperties finds no width, height,
	// x or y in it, so it never tries to put into that map.
	if (properties == null) properties = Collections.emptyMap();
	addFakeProperties(properties);
	return properties;
    }

    /**
     * Items that are not component instances get an empty map, and so does a component with no tag
     * information, which also gets no fake entries.
     */
    public static Map<String, PropertyInfo> getAttributesForItem(IDesignItem item) {
		HashMap<String, PropertyInfo> result = new HashMap<String, PropertyInfo>();
		if (item instanceof IComponentInstance) {
			ITagAttribute[] attributes = getAttributesFromCodeModel((IComponentInstance)item);
			if (attributes == null) return result;
			for (ITagAttribute attr : attributes) {
				PropertyInfo propInfo = createPropInfo(item, attr);
				result.put(attr.getName(), propInfo);
			}
			// The root item has no parent, and its id attribute is dropped.
			if (item.getParentItem() == null) {
				result.remove("id");
			}
			addFakeProperties(result);
		}
		return result;
	}
    
    
	/**
	 * A fake id counts only when its real partner exists: getAttribute(item, "actualWidth") calls
	 * getAttribute(item, "width"), which returns non-null only if the tag has a width attribute.
	 * The recursion ends because "width" is not a fake id.
	 */
	public static PropertyInfo getAttribute(IDesignItem item, String id)  {
		// We scan twice, once for normal properties, and this time for "fake" properties
		// We also need to validate the fake props to make sure they include the right non-fake props
		if (
				(id.equals(MXMLProperties.actualWidth) && getAttribute(item, "width") != null)
				|| (id.equals(MXMLProperties.actualHeight) && getAttribute(item, "height") != null)
				|| (id.equals(MXMLProperties.actualX) && getAttribute(item, "x") != null)
				|| (id.equals(MXMLProperties.actualY) && getAttribute(item, "y") != null)
		) {
			return createFakePropInfo(id, ITypeConstants.Number);
		}
		if (item instanceof IComponentInstance) {
			ITagInformation info = ((IComponentInstance)item).getTagInformation();
			if (info != null) {
				ITagAttribute attr = info.getTagAttribute(id);
				if (attr !=null) {
					return createPropInfo(item, attr);
				}
			}
		}
		return null;
	}
    
	
	
	
	/**
	 * The item is cast without a check, so callers pass only component instances.
	 */
	private static PropertyInfo createPropInfo(IDesignItem item, ITagAttribute attr) {
	    PropertyInfo propInfo = new PropertyInfo();
	    IComponentInstance ci = (IComponentInstance)item;
	    FCPropertiesInfo.populatePropertyInfo(ci, attr, propInfo);
	    determineExposure(ci, attr, propInfo);
	    return propInfo;
	}
	
	
    /**
     * Keeps the earlier item's PropertyInfo for each attribute that this item also has with
     * matching values; id is always removed, and a non-component item or missing tag information
     * empties the result.
     */
    private static HashMap<String, PropertyInfo> intersectAttributes(Map<String, PropertyInfo> properties, IDesignItem item) {
    	HashMap<String, PropertyInfo> commonProperties = new HashMap<String, PropertyInfo>();
    	if (item instanceof IComponentInstance) {
			ITagAttribute[] attributes = getAttributesFromCodeModel((IComponentInstance)item);
			if (attributes == null) return commonProperties;
			for (ITagAttribute attr : attributes) {
				PropertyInfo property = properties.get(attr.getName());
				if (property != null) {
					PropertyInfo match = propertiesMatch(property, item, attr);
					if (match != null) {
						commonProperties.put(attr.getName(), property);
						// The property stays exposed only if every item so far wants it: true and
						// false give false.
						property.setWantToExpose(property.wantToExpose() && match.wantToExpose());
					}
				}
			}
			commonProperties.remove("id");
    	}
    	return commonProperties;
    }	
    
    
    /**
     * Two null value lists match, and exactly one null list fails; otherwise each existing value
     * must equal the new value at the same index. Existing [a,b] matches new [a,b,c], but new [a]
     * fails at index 1.
     */
    private static PropertyInfo propertiesMatch(PropertyInfo existing, IDesignItem newItem, ITagAttribute newAttr) {
    	PropertyInfo newProp = createPropInfo(newItem, newAttr);
    	List<String> existingVals = existing.getValues();
    	List<String> newVals = newProp.getValues();
    	if (existingVals != null || newVals != null) {
    		if (existingVals != null && newVals != null) {
				for (int i = 0; i < existingVals.size(); i++) {
					if (i >= newVals.size()) return null;
					if (!newVals.get(i).equals(existingVals.get(i))) return null;
				}
    		} else return null;
		}
		return newProp;
    }
    
    

    
    /**
     * Only names listed in i14Expose are ever flagged. Each early return leaves wantToExpose
     * unset, which reads as false, and a null category leaves the category unset.
     */
    private static void determineExposure(IComponentInstance item, ITagAttribute attr, PropertyInfo propInfo) {
		String propertyName = attr.getName();
		if (i14Expose.containsKey(propertyName)) {
			String category = i14Expose.get(propertyName);
			// The list of properties to include came without the reasons for including them, so they are
			// exposed conditionally. This only comes into play for the short-list on the left-side of the panel.
			// Every property where PropertyInfo.wantToExpose() returns true is exposed if the user presses
			// the ">>" button, so most anything can be included there.
			if (propertyName.equals("layout")) {
				// layout shows only where the constraint checker allows a managed layout.
				if (!FCConstraintChecker.allowsManagedLayout(item)) return;
			} else if (CAT_TEXT.equals(category)) {
				// Text-category properties need a component that is, or has a skin part that is,
				// rich text.
				if (!componentSupportsTextProperties(item)) return;
				// textAlpha is hidden on RichText and RichEditableText, while lineHeight and
				// trackingRight are shown only on those two classes.
				if (propertyName.equals("textAlpha")) {
					String asClass = item.getAsClass();
					if (asClass.equals("spark.components.RichText") || asClass.equals("spark.components.RichEditableText")) {
						return;
					}
				} else if (propertyName.equals("lineHeight") || propertyName.equals("trackingRight")) {
					String asClass = item.getAsClass();
					if (!asClass.equals("spark.components.RichText") && !asClass.equals("spark.components.RichEditableText")) {
						return;
					}
				}
			} else if (propertyName.equals("value")) {
				// value is hidden for RadioButton.
				if (item.getAsClass().equals("spark.components.RadioButton") ) return;
			} else if (focusProperties.contains(propertyName)) {
				// Focus properties show only on classes that implement
				// mx.managers.IFocusManagerComponent, checked under the code model lock.
				synchronized(CMFactory.getLockObject()) {
					IClass cmClass = item.getCodeModelClass();
					if (!cmClass.isInstanceOf("mx.managers.IFocusManagerComponent")) return;
				}
			}
			propInfo.setWantToExpose(true);
			if (category != null) {
				propInfo.setCategory(category);
			}
		}
   	}
    

    
    /**
     * The answer is cached per class, including false results. It is true when RichText or
     * RichEditableText is an instance of some skin part's declared class, so a part typed as a
     * base of those classes counts.
     */
    private static boolean componentSupportsTextProperties(IComponentInstance item) {
    	String asClass = item.getAsClass();
    	Boolean cachedValue = componentSupportsTextProperties.get(asClass);
    	if (cachedValue != null) return cachedValue;
    	boolean hasTextPart = false;
    	IProject eclipseProject = item.getModel().getContext().getProject();
		ModelUtils.SkinPartsInfo skinParts = ModelUtils.getSkinPartsForType(eclipseProject, asClass);

    	synchronized(CMFactory.getLockObject()) {
			IClass clRichText = ModelUtils.getCodeModelClass(eclipseProject, "spark.components.RichText");
			IClass clRichEditableText = ModelUtils.getCodeModelClass(eclipseProject, "spark.components.RichEditableText");
			for (ModelUtils.SkinPartInfo part : skinParts.parts) {
				if (clRichText.isInstanceOf(part.asClass) || clRichEditableText.isInstanceOf(part.asClass)) {
					hasTextPart = true;
					break;
				}
			}
		}
		componentSupportsTextProperties.put(asClass, hasTextPart);
		return hasTextPart;
	}

    /**
     * Property name to panel category; a null category still exposes the property, just without
     * setting a category.
     */
    private final static HashMap<String, String> i14Expose = new HashMap<String,String>();
    private final static HashSet<String> focusProperties;
    /**
     * Cache filled by componentSupportsTextProperties, keyed by qualified class name.
     */
    private final static HashMap<String, Boolean> componentSupportsTextProperties;

    private static final String CAT_LAYOUT = "layout";
    private static final String CAT_APPEARANCE = "appearance";
    private static final String CAT_TEXT = "text";
    private static final String CAT_FILTERS = "filters";

    static {

    	i14Expose.put("blendMode",CAT_APPEARANCE);
    	i14Expose.put("mouseEnabled",null);
    	i14Expose.put("tabFocusEnabled",null);
    	i14Expose.put("tabIndex",null);
    	i14Expose.put("toolTip",null);
    	i14Expose.put("buttonMode",CAT_APPEARANCE);

    	// special handling of this for Layoutable Text components
    	i14Expose.put("color",CAT_TEXT);

    	i14Expose.put("fontSize",CAT_TEXT);
    	i14Expose.put("fontStyle",CAT_TEXT);
    	i14Expose.put("fontWeight",CAT_TEXT);
    	i14Expose.put("lineThrough",CAT_TEXT);
    	i14Expose.put("textAlpha",CAT_TEXT);
    	i14Expose.put("textDecoration",CAT_TEXT);

    	// special handling of tracking and lineheight
    	i14Expose.put("lineHeight",CAT_TEXT);
    	i14Expose.put("trackingRight",CAT_TEXT);


    	i14Expose.put("focusColor",CAT_APPEARANCE);
    	i14Expose.put("displayAsPassword",null);
    	i14Expose.put("editable",null);
    	i14Expose.put("maxChars",null);
    	i14Expose.put("widthInChars",CAT_APPEARANCE);

    	i14Expose.put("value",null);
		i14Expose.put("maximum",null);
		i14Expose.put("minimum",null);
		i14Expose.put("pageSize",null);
		i14Expose.put("stepSize",null);
		i14Expose.put("snapInterval",null);
		i14Expose.put("groupName",null);

		i14Expose.put("showDataTip",null);
		i14Expose.put("selectedIndex",null);

		// There's some special logic used in determining if you expose the public layout property
		i14Expose.put("layout", CAT_LAYOUT);
		i14Expose.put("filters", CAT_FILTERS);

		i14Expose.put("mouseEnabledWhereTransparent", null);

		i14Expose.put("volume", null);

		// Properties exposed only for components that are focus manager components (see determineExposure)
		focusProperties = new HashSet<String>();
		focusProperties.add("tabFocusEnabled");
		focusProperties.add("tabEnabled");
		focusProperties.add("tabIndex");
		focusProperties.add("focusColor");

		componentSupportsTextProperties = new HashMap<String, Boolean>();
		// Seeded as true, so these classes never trigger a skin-part lookup.
		componentSupportsTextProperties.put("spark.components.RichText", true);
		componentSupportsTextProperties.put("spark.components.RichEditableText", true);
		componentSupportsTextProperties.put("spark.components.List", true);
	}




    /**
     * Adds the fake actual* properties for whichever of width, height, x and y are in the Map of attributes
     * 
     * @param properties
     */
    private static void addFakeProperties(Map<String, PropertyInfo> properties) {
    	// Any existing entry under a fake name is overwritten.
    	if (properties.containsKey("width")) {
    		properties.put(actualWidth, createFakePropInfo(actualWidth, ITypeConstants.Number));
    	}
    	if (properties.containsKey("height")) {
    		properties.put(actualHeight, createFakePropInfo(actualHeight, ITypeConstants.Number));
    	}
    	if (properties.containsKey("x")) {
    		properties.put(actualX, createFakePropInfo(actualX, ITypeConstants.Number));
    	}
    	if (properties.containsKey("y")) {
    		properties.put(actualY, createFakePropInfo(actualY, ITypeConstants.Number));
    	}
    }

    /**
     * Fake properties are typed properties; x and y get bounds of -4000 and 4000, and width and
     * height get 0 and 4000, while any other name gets only its type.
     */
    private static PropertyInfo createFakePropInfo(String fakeAttrName, String vtype) {
    	PropertyInfo propInfo = new PropertyInfo();
    	propInfo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		propInfo.setValueType(vtype);
		if (fakeAttrName.equals(actualX) || fakeAttrName.equals(actualY)) {
			propInfo.setMinValue("-4000", true);
			propInfo.setMaxValue("4000", true);
		} else if (fakeAttrName.equals(actualWidth) || fakeAttrName.equals(actualHeight)) {
			propInfo.setMinValue("0", false);
			propInfo.setMaxValue("4000", true);
		}
		return propInfo;
    }

    
    /**
     * Return the attributes associated with the passed-in tag from the Code Model
     * 
     * @param tag
     * @return
     */
    private static ITagAttribute[] getAttributesFromCodeModel(
			IComponentInstance tag) {

		// A null return means no tag information, and both callers then return an empty map.
		final ITagInformation info = tag.getTagInformation();
		if (info != null) {
			return info.getTagAttributes();
		}

		return null;
	}



}
