package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.artboard.ArtBoardSettingsApplier;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportOptionsDialog implements IWorkbenchWindowActionDelegate
{
	/**
	 * Used as the dialog name passed to doModal, so each file type opens its own Flex dialog.
	 */
	public static final String ImportOptionsAi = "ImportOptionsAi";
	public static final String ImportOptionsFw = "ImportOptionsFw";
	public static final String ImportOptionsPs = "ImportOptionsPs";

	// AI and PS properties:
	public static final String isNewProjectOption = "isNewProject";
	public static final String isPasteOption = "isPaste";
	// AI properties:
	public static final String filterOptions = "filterOptions";
	public static final String gradientOptions = "gradientOptions";
	public static final String blendOptions = "blendOptions";
	public static final String textOptions = "textOptions";
	public static final String nonVisLayersOption = "nonVisLayers";
	public static final String clipToArtboardOption = "clipToArtboard";
	public static final String unusedSymbolsOption = "unusedSymbols";
	// PS properties:
	public static final String imageLayerOptions = "imageLayerOptions";
	public static final String shapeLayerOptions = "shapeLayerOptions";
	public static final String layerCompsOption = "layerComps";
	public static final String stateCountOption = "stateCount";
	public static final String advancedMode = "advancedMode"; // HTML only
	// general project dimensions
	public static final String widthData = "widthData";
	public static final String heightData = "heightData";
	public static final String isResizable = "isResizable";
	/**
	 * The stored key is "bgcolor". Both default setups store the colour as the hex string
	 * "0xffffff".
	 */
	public static final String backgroundColor = "bgcolor";
	public static final String alphaValue = "alphaValue";

	private String m_importDialogType;
	private Map<String, Object> m_initialOptions;
	private Map<String, Object> m_resultOptions;
	private String m_dismisser;

	/**
	 * Static Factory for ImportOptionsDialog.
	 * 
	 * @return an ImportOptionsDialog with default options for the file type, or null if fileExtension is not supported.
	 * 
	 */
	public static ImportOptionsDialog createOptionsDialog(String fileExtension, boolean isNewProject, boolean isPaste)
	{
		ImportOptionsDialog optionsDialog = null;
		// The extension match ignores case, and fileExtension must not be null. "fxg" and every
		// other extension give null here even though setDefaultFwOptions exists.
		if(fileExtension.equalsIgnoreCase("ai")){
			optionsDialog = new ImportOptionsDialog();
			optionsDialog.setDefaultAiOptions(isNewProject, isPaste);
		}
		else if(fileExtension.equalsIgnoreCase("psd")){
			optionsDialog = new ImportOptionsDialog();
			optionsDialog.setDefaultPsOptions(isNewProject, isPaste);
		}
		return optionsDialog;
	}
	
	public ImportOptionsDialog()
	{}

	@Override
	public void dispose()
	{
	}

	@Override
	public void init( IWorkbenchWindow window )
	{
	}

	public void setDefaultAiOptions( boolean isNewProject, boolean isPaste )
	{
		m_importDialogType = ImportOptionsAi;

		// Starts from the artboard default settings and puts the AI keys on top, so a default with
		// the same name is overwritten.
		m_initialOptions = ArtBoardSettingsApplier.createDefaultSettings();
		m_initialOptions.put( ImportOptionsDialog.backgroundColor, "0xffffff" );

		m_initialOptions.put( isNewProjectOption, Boolean.valueOf( isNewProject ) );
		m_initialOptions.put( isPasteOption, Boolean.valueOf( isPaste ) );

		/*
		 * filterOptions:
		 * 
		 * enum values: 0 - keepFilters 1 - removeFilterChain 2 - flattenFilters
		 * 
		 * notRemovableFilters: FourDGradientFilter ImageMapCondenseFilter ProtectColorFilter ProtectEPSFilter
		 */
		m_initialOptions.put( filterOptions, Integer.valueOf( 0 ) );

		/*
		 * gradientOptions:
		 * 
		 * enum values: 0 - gradientAppearance 1 - bestMatchGradientAppearance 2 - flattenGradients
		 */
		m_initialOptions.put( gradientOptions, Integer.valueOf( 0 ) );

		/*
		 * blendOptions:
		 * 
		 * enum values: 0 - flattenTransparent 1 - flattenChildren 2 - removeChildTransparency 3 - pushToParent
		 */
		m_initialOptions.put( blendOptions, Integer.valueOf( 0 ) );

		/*
		 * textOptions:
		 * 
		 * enum values: 0 - importTextAsAdvanceEditable 1 - importTextAsPlainText 2 - vectorizeText 3 - importTextAsEditable
		 * (AI only)
		 */
		m_initialOptions.put( textOptions, Integer.valueOf( 0 ) );

		/*
		 * nonVisLayers:
		 * 
		 * enum values: 1 (visible layers only) 0 (visible and invisible layers)
		 */
		int nonVisLayers = 0;
		if( isPaste )
		{
			/*
			 * Display all layers being pasted, regardless of isVisible and hideTemplateLayer
			 */
			nonVisLayers = 0;
		}
		else
		{
			/*
			 * Only show non-visible layers if the original layer is not hidden. (and isTemplate is "don't care")
			 */
			nonVisLayers = 1;
		}
		m_initialOptions.put( nonVisLayersOption, Integer.valueOf( nonVisLayers ) );

		/*
		 * clipToArtboard: clipped by default
		 */
		m_initialOptions.put( clipToArtboardOption, Integer.valueOf( 1 ) );

		/*
		 * unusedSymbols:
		 * 
		 * enum values: 0 = don't import unused symbols 1 = import all symbols
		 */
		m_initialOptions.put( unusedSymbolsOption, Integer.valueOf( 0 ) );
	}

	/**
	 * Starts from an empty map, so the Fw dialog gets none of the artboard defaults and no
	 * isNewProject or isPaste keys.
	 */
	public void setDefaultFwOptions( boolean isNewProject )
	{
		m_importDialogType = ImportOptionsFw;
		m_initialOptions = new HashMap<String, Object>();
	}

	public void setDefaultPsOptions( boolean isNewProject, boolean isPaste )
	{
		m_importDialogType = ImportOptionsPs;

		// Same base as AI. Unlike AI, nonVisLayers below is always 1 whether or not the import is
		// a paste.
		m_initialOptions = ArtBoardSettingsApplier.createDefaultSettings();
		m_initialOptions.put( ImportOptionsDialog.backgroundColor, "0xffffff");

		m_initialOptions.put( isNewProjectOption, Boolean.valueOf( isNewProject ) );
		m_initialOptions.put( isPasteOption, Boolean.valueOf( isPaste ) );

		/*
		 * imageLayerOptions:
		 * 
		 * enum values: 0 - pixelLayers 1 - flattenLayers 2 - supressPixelLayers
		 */
		m_initialOptions.put( imageLayerOptions, Integer.valueOf( 0 ) );

		/*
		 * shapeLayerOptions:
		 * 
		 * enum values: 0 - filterFX 1 - fills 2 - alphas
		 */
		m_initialOptions.put( shapeLayerOptions, Integer.valueOf( 0 ) );

		/*
		 * textOptions:
		 * 
		 * enum values: 0 - importTextAsAdvanceEditable 1 - importTextAsPlainText 2 - vectorizeText
		 */
		m_initialOptions.put( textOptions, Integer.valueOf( 0 ) );

		/*
		 * nonVisLayers:
		 * 
		 * enum values: 1 (visible layers only) 0 (visible and invisible layers)
		 */
		m_initialOptions.put( nonVisLayersOption, Integer.valueOf( 1 ) );

		/*
		 * layerComps:
		 * 
		 * enum values: 0 (normal) 1 (steps) 2 (nostates)
		 */
		m_initialOptions.put( layerCompsOption, Integer.valueOf( 0 ) );
		/*
		 * advanced mode (HTML only):
		 * hide all options
		 */
		m_initialOptions.put( advancedMode, Integer.valueOf( 0 ) );
	}

	/**
	 * Call only after a setDefault*Options or setOptions call, because m_initialOptions is null
	 * before then and put would throw. The ints are stored autoboxed as Integer.
	 */
	public void setProjectInfoOptions( int width, int height, int statecount )
	{
		m_initialOptions.put( widthData, width );
		m_initialOptions.put( heightData, height );
		m_initialOptions.put( stateCountOption, statecount );
	}
	
	/**
	 * Replaces the whole initial map, defaults included. The field holds the caller's map object,
	 * so the caller's later changes reach the dialog.
	 */
	public void setOptions( Map<String, Object> transcodeOptions)
	{
		m_initialOptions = transcodeOptions;
	}

	@Override
	public void run( IAction action )
	{
		// m_importDialogType is set only by the setDefault*Options methods, so with setOptions
		// alone it stays null.
		FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal(m_importDialogType, m_initialOptions);
		m_dismisser = resultHandler.getDismisser();
		// The dialog's data comes back as the result map. getImportOptions() returns null until
		// run() has finished.
		m_resultOptions = resultHandler.getData();
	}

	@Override
	public void selectionChanged( IAction action, ISelection selection )
	{
	}

	public Map<String, Object> getImportOptions()
	{
		return m_resultOptions;
	}

	public String getDismisser()
	{
		return m_dismisser;
	}

	/**
	 * Returns the map held in the field, so changes through it change what run() sends.
	 */
	public Map<String, Object> getInitialOptions()
	{
		return m_initialOptions;
	}
}
