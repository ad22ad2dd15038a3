package com.adobe.thermo.fonts;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.CoolTypeManager;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.fonts.MXMLFontManager;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.fonts.ThermoFontEmbeddingPrefs;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fonts.ThermoFontPrefs;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Class which opens the Flex Font Embedding Dialog.
 *
 */
public class FontEmbeddingDialog implements IWorkbenchWindowActionDelegate
{
	
	/**
	 * A map which contains the data that needs to be sent to the flex dialog.
	 */
	private Map<String, Object> initialData;
	
	/** the font manager instance of the class ThermoFontManager*/
	private ThermoFontManager fontManager;
	
	/**Calss which gets the saved font preferences*/
	private ThermoFontEmbeddingPrefs fontEmbedPrefs;
	
	/** The name of the field for setting the list of fonts*/
	private static final String FONT_LIST = "fontList";
	
	/**the field name for copyright text*/
	private static final String COPYRIGHT = "copyright";
	/**the field name for vendorID text*/
	private static final String VENDOR_ID = "vendorID";

	
	/**
	 * Constructor. Gets the initial data by instantiating the font manager and preferences.
	 * This data is then used when opening the font embedding dialog
	 */
	public FontEmbeddingDialog()
	{
		// If no font manager can be created, fontManager stays null and initialData has no
		// fontList, but the dialog can still be run. Any other failure is logged and leaves
		// initialData partly filled.
		try{
			initialData = new HashMap<String, Object>();
			
			fontEmbedPrefs = new ThermoFontEmbeddingPrefs();
			
			IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
			
			if (!ThermoFontManager.canCreateFontManager(project.getProject()))
				return;
			
			fontManager = new ThermoFontManager(project.getProject());
			assert(fontManager != null);
			
			List<Object> fontList = getFontList();
			initialData.put(FONT_LIST, fontList);
		}catch(Exception e)
		{
			GlobalLog.log("Unable to create font embedding dialog.", e);
		}
	}
	
	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * Runs the dialog for font embedding. Calls the Flex dialog using the FlexDialogManagerInterface.
	 * It also gets the result from the dialog and calls the applyResults() function to save in the
	 * embed preferences.
	 */
	@Override
	public void run(IAction action) 
	{
		FlexDialogManagerInterface flexDialogs = FlexDialogManagerInterface.getInstance();
		// Results are applied only when the dialog is dismissed with ID_OK and returned data. Any
		// other dismissal leaves the preferences untouched.
		FlexDialogResultHandler resultHandler = flexDialogs.doModal("FontEmbeddingDialog", initialData);
		Map<String, Object> result = resultHandler.getData();
		String dismiss = resultHandler.getDismisser();
		
		if (dismiss.equals("ID_OK") && result != null)
		{
			applyResults(result);
		}
	}


	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	/**
	 * Returns the list of fonts in the current project.
	 * 
	 * @return list of all the fonts which will be used to show using the Font embedding dialog
	 */
	private List<Object> getFontList() 
	{
		// create map of fonts -> font-info (family, weight, style, url, etc)
		List<Object> fontList = new ArrayList<Object>();
		
		try{
			// TreeSet keeps entries in FontMapEntry's natural ordering, which sets the order of
			// the dialog list. It needs FontMapEntry to be comparable.
			Set<FontMapEntry> fontEntriesInUse = new TreeSet<FontMapEntry>();
			Set<FontMapEntry> allFontEntries = new TreeSet<FontMapEntry>();
			fontManager.findFonts(fontEntriesInUse, allFontEntries);

			for (FontMapEntry fontEntry : fontEntriesInUse)
			{
				// lookup URL via postscript name so we can access into list that came from manager.
				fontEntry.setURL(CoolTypeManager.getFontPath( fontEntry.getPostScriptName()));
				// verify the font is installed and that it is not a device font or from a non-embeddable location
				if (fontEntry.isResolved() && MXMLFontManager.isFontEmbeddable(fontEntry))
				{

					// build properties for font
					Map<String, Object> fontProperties = new HashMap<String, Object>();
					// These keys must match the ones read back in applyResults.
					fontProperties.put("fontFamily", fontEntry.getFontFamily());
					fontProperties.put("fontWeight", fontEntry.getFontWeight());
					fontProperties.put("fontStyle", fontEntry.getFontStyle());
					fontProperties.put("postScriptName", fontEntry.getPostScriptName());
					fontProperties.put("url", fontEntry.getURL());

					String vendorID = CoolTypeManager.getVendorID(fontEntry.getPostScriptName());
					fontProperties.put(VENDOR_ID, vendorID);
					String copyright = CoolTypeManager.getCopyrightString(fontEntry.getPostScriptName());
					fontProperties.put(COPYRIGHT, copyright);

					// is the font embedded?  Check the user's preferences for this font.
					ThermoFontPrefs fontPrefs = fontEmbedPrefs.getFontPrefs(fontEntry);
					// Fonts with no saved preferences are sent without the embedFont, extraChars
					// and charRangeIdArray keys.
					if (fontPrefs != null)
					{
						fontProperties.put("embedFont", fontPrefs.isEmbedEnabled());
						// do we have extra characters saved?
						if (fontPrefs.getAdditionalEmbedChars() != null)
							fontProperties.put("extraChars", fontPrefs.getAdditionalEmbedChars());
						if (fontPrefs.getUnicodeRangeIDs() != null)
							fontProperties.put("charRangeIdArray", fontPrefs.getUnicodeRangeIDs());
					}

					// add font to list
					fontList.add(fontProperties);
				}		
			}
		}catch(Exception e)
		{
			GlobalLog.log("Unable to build font list.", e);
		}
		return fontList;
	}
	
	/**
	 * Applies the results from the user interface.
	 * This function saves the preferences to the current project and updates the metadata.
	 * 
	 * @param resultMap
	 * 				the map containing the results sent from the Flex dialog which contain the updated values.
	 */
	private void applyResults(Map<String, Object> resultMap)
	{
		if (resultMap != null)
		{
			Set<FontMapEntry> fontEntrySet = new HashSet<FontMapEntry>();
			List<?> fontList = (List<?>) resultMap.get(FONT_LIST);

			for (Object font : fontList)
			{
				Map<?, ?> fontInfo = (Map<?, ?>) font;

				String psFontName = (String) fontInfo.get("postScriptName");
				ArrayList<?> rangeIDs = (ArrayList<?>)fontInfo.get("charRangeIdArray");
				String additionalChars = (String) fontInfo.get("extraChars");
				
				String cssUnicodeRangeStr = (String) fontInfo.get("cssStr");
				
				Boolean embedFont = (Boolean)fontInfo.get("embedFont");
				// if no range bits checked, turn off font embedding
				if (rangeIDs == null || rangeIDs.size() == 0)
				{
					embedFont = false;
				}

				// save off preferences
				ThermoFontPrefs fontPrefs = new ThermoFontPrefs(psFontName);
				fontPrefs.setAdditionalEmbedChars(additionalChars);
				fontPrefs.setUnicodeRangeIDs(rangeIDs);
				fontPrefs.setCssUnicodeRangeStr(cssUnicodeRangeStr);
				fontPrefs.setEmbedEnabled(embedFont);

				fontEmbedPrefs.putFontPrefs(fontPrefs);

				if (embedFont) {
					// build fontMap
					String fontFamily = (String) fontInfo.get("fontFamily");
					String fontWeight = (String) fontInfo.get("fontWeight");
					String fontStyle = (String) fontInfo.get("fontStyle");

					FontMapEntry fontEntry = new FontMapEntry(fontFamily, fontWeight, fontStyle, psFontName);
					String fontPath = (String) fontInfo.get("url");
					fontEntry.setURL(fontPath);

					fontEntry.setUnicodeRange(cssUnicodeRangeStr);
					fontEntrySet.add(fontEntry);
				}
			}

			// Preferences are flushed before the metadata is rewritten, so they persist even if
			// updating the rules fails.
			fontEmbedPrefs.flush();

			// second pass for updating metadata
			updateFontRules(fontEntrySet);
		}
	}
	
	/**
	 * Updates the metadata file(s) with the updated embedding information specified by the passed set of FontMapEntries.
	 * 
	 * @param fontEntrySet
	 * 				the set of FontMapEntries that provide information for which fonts to embed and which not to.
	 */
	private void updateFontRules(Set<FontMapEntry> fontEntrySet)
	{
		// All existing rules are removed first and only the current set is added back, so an empty
		// set leaves no @font-face rules. A failure in either step is logged.
		try{
			// get rid of existing @font-face rules from metadata
			fontManager.removeAllFontFaceRules();

			// add new/updated versions of @font-face rules for fonts that need to be embedded.
			fontManager.addFontFaceRules(fontEntrySet);
		}catch(Exception e)
		{
			GlobalLog.log("Unable to build font list.", e);
		}
	}
}
