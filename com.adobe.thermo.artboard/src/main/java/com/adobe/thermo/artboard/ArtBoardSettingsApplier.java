package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Modifies the settings of the ArtBoard.
 *
 */
public class ArtBoardSettingsApplier
{
	
	/**
	 * Keys of the map built by createSettings; applySettings and modifySettings read all four.
	 */
	public interface Setting
	{
		public static String width = "widthData";
		public static String height = "heightData";
		public static String isResizable = "isResizable";
		public static String backgroundColor = "bgcolor";
	}

	
	/**
     * Apply settings in a (new) ArtBoard.
     *  - Stamps properties (width,height) with ArtBoard settings, based on the state
     *    of the isResizable property.
     *  - Stamps private attributes (flash:previewWidth, flash:previewHeight) with the
     *    ArtBoard resize settings.
	 *  - Stamps the background of the Applciation with the ArtBoard color.
	 * 
	 * @param inAppRoot root application element.
	 * @param inSettings new Artboard settings
	 * @throws ModelEditException document edit error.
	 */
	public static void applySettings(Map<String, Object> inSettings, IComponentInstance inAppRoot)
			throws ModelEditException
    { 	
		
		//assert that we are working on an Application node
		assert inAppRoot.isInstanceOf("spark.components.Application");
		
		// Width and height may be any object, since toString is used. A missing width or height
		// key throws NullPointerException, as does a missing isResizable on unboxing.
		String width = inSettings.get(Setting.width).toString();
		String height = inSettings.get(Setting.height).toString();
		boolean isResizable = (Boolean) inSettings.get(Setting.isResizable);
		String bgColor = (String) inSettings.get(Setting.backgroundColor);

		//if we're resizable, stamp width and height of Application to 100%
		if (isResizable)
		{
			//setProperties 
			inAppRoot.setProperty("width", "100%");
			// When resizable, the Application fills its container, and the chosen size is kept
			// only as preview attributes.
			inAppRoot.setProperty("height", "100%");
			//setPrivateAttributes
			inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewWidth", width);
			inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewHeight", height);
		}
		
		else //set properties, but not private attrs
		{
			// When fixed, the size is written directly, e.g. "800" and "600"; the preview
			// attributes are left as they are.
			inAppRoot.setProperty("width",width);
			inAppRoot.setProperty("height",height);
		}
		
		//stamp the background color
		CodeModelUtils.setApplicationBackgroundColor(inAppRoot,bgColor);

    } //applySettings

	
	/**
	 * Adjust properties from an existing ArtBoard.
	 *  - Stamps properties (width,height) with ArtBoard settings, based on the state
	 *    of the isResizable property. Stamps private attributes (flash:previewWidth, flash:previewHeight).
	 *  - Sets private attrs to null if isResizable == false.
	 *  - Unconstrain all if isResizable state changed from true to false.
	 *  - Stamps the background of the Application with the ArtBoard color.
	 * @param inOrigSettings The ArtBoard settings before the adjustments were applied.
	 * @param inSettings new ArtBoard settings.
	 * @param inAppRoot root application element.
     * @throws ModelEditException document edit error.
	 */
	public static void modifySettings(Map<String, Object> inOrigSettings, Map<String, Object> inSettings, IComponentInstance inAppRoot)
	throws ModelEditException
    {
		//assert that there are no other levels in the design stack
		assert(WorkspaceManager.getInstance().getDesignStack().size() == 1);
		
		//assert that we are working on an Application node
		assert inAppRoot.isInstanceOf("spark.components.Application");
		
		
		//assert that no batch is already in progress
		assert (inAppRoot.getModel() instanceof IBaseMXMLModel);
		// Needs the model to implement IDesignModelPrivate; these checks run only with assertions
		// enabled.
		assert (!((IDesignModelPrivate) (inAppRoot.getModel())).inNotificationBatch());
		
		//constrain the application properly if the resize state changed
		boolean isResizable = (Boolean) inSettings.get(Setting.isResizable);
		boolean wasResizable = (Boolean) inOrigSettings.get(Setting.isResizable);
		if (wasResizable && !isResizable)
		{
			// Runs only on a switch from resizable to fixed, and before the edit batch opens.
			GeometryCommands.getInstance().unconstrainAll();
		}
		

		// All edits form one batch; finally closes it even when an edit throws ModelEditException.
		inAppRoot.getModel().beginEditBatch();
		try
		{
			String width = inSettings.get(Setting.width).toString();
			String height = inSettings.get(Setting.height).toString();

			//if we're resizable, stamp width and height of Application to 100%
			if (isResizable)
			{
				//setProperties 
				inAppRoot.setProperty("width", "100%");
				inAppRoot.setProperty("height", "100%");
				//setPrivateAttributes
				inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewWidth", width);
				inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewHeight", height);
			}

			else
			{
				//unwind the above... by stamping attributes with null.
				inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewWidth",null);
				// Clears the preview attributes that were written while the artboard was
				// resizable.
				inAppRoot.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "previewHeight",null);

				//do the GeometryManager thing
				GeometryManager.setWidthHeight(inAppRoot, Double.valueOf(width), Double.valueOf(height), false);
			}

			//stamp the background color
			String bgColor = (String) inSettings.get(Setting.backgroundColor);
			CodeModelUtils.setApplicationBackgroundColor(inAppRoot,bgColor);

		}
		finally
		{
			inAppRoot.getModel().endEditBatch();
		}
    } //modifySettings

	
	
	/**
	 * Construct a java Map containing ArtBoard settings.
	 * @param inWidth Width setting of artboard.
	 * @param inHeight Height setting of the artboard.
	 * @param inIsResizable State of the isResizable property for the artboard.
	 * @param inBgColor Background color setting of the artboard.
	 * @return Java Map containing ArtBoard settings.
	 */
	public static Map<String, Object> createSettings(String inWidth,
			String inHeight, boolean inIsResizable, String inBgColor) 
	{
		Map<String,Object> toReturn = new HashMap<String,Object>();
		toReturn.put(Setting.width, inWidth);
		toReturn.put(Setting.height, inHeight);
		toReturn.put(Setting.isResizable, inIsResizable);
		toReturn.put(Setting.backgroundColor,inBgColor);
		return toReturn;
	} //createSettings
	
	/**
	 * Creates the default settings for the ArtBoard.
	 * @return Map containing default settings.
	 */
	public static Map<String, Object> createDefaultSettings()
	{
		// Defaults: 800 x 600, resizable, white background.
		return createSettings("800","600",true,"#FFFFFF");
	} //createDefaultSettings
	
	
	private static final String PERCENT_100 = "100%";
}
