package com.adobe.thermo.editincs;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.externaledit.Reimporter;
import com.adobe.thermo.importnativeartwork.importer.ImportAsset;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.DSMASettingPrefs;

import java.util.List;

import org.eclipse.core.resources.IFolder;

/**
 * This menu item handles exporting the current selection to an FXG file in the assets subfolder.
 */
public class ExportAsFXGMenuItem extends UpdatableMenuItem
{
	/**
	 * Singleton support
	 */
	public static ExportAsFXGMenuItem getInstance()
	{
		return instance;
	}
	
	private static ExportAsFXGMenuItem instance = new ExportAsFXGMenuItem();
	
	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean computeEnabled()
	{
		// Reuses the Illustrator CS5 export rules, so a selection that cannot go to Illustrator
		// CS5 cannot be exported to FXG either.
		if( Reimporter.checkExportList( Reimporter.Target.ILLUSTRATOR_CS5_BT ) == null )
			return true;
				
		return false;
	}
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	public void execute()
	{	
		// Created outside the try so dispose below still runs when the export throws; exceptions
		// are only printed.
		FXGExporter fxgExporter = new FXGExporter();

		try
		{
			IFolder assetsFolder =
				ImportAsset.getAssetsFolder( UIModel.getInstance().getCurrentProject() );
			// With no assets folder for the current project, nothing is exported and no dialog
			// appears.
			if( assetsFolder != null )
			{
				// Warn the user when the selection contains components with skins (proxied)
				// and let them decide whether to go on with the export.
				List<? extends IMXMLItem> items =
					FXGExporter.determineExportList( FXGExporter.ExportMode.EXPORT_TO_FXG );
				// The proxy warning is only considered when more than one item is exported; a
				// single item goes straight to export.
				if( items.size() > 1 )
				{
					String key = null;

					// The loop does not stop at the first match; any skinned component sets the
					// same key.
					for( IMXMLItem item : items )
						if( item instanceof IComponentInstance
								&& ((IComponentInstance)item).hasProperty( "skinClass" ) )
						{
							key = "thermo.pref.dsma.exportcomponentproxy";
						}

					// A warning the user asked not to see again is skipped.
					if( key != null && !DSMASettingPrefs.getInstance().getDsmaSettingForKey( key ) )
					{
						FlexAlert.DontShowAgainResult result =
							new FlexAlert( ThermoMessages.getString( "ExportAsFxg.dlgProxyTitle" ),
								ThermoMessages.getString(
									"ExportAsFXG.dlgHasProxiedComponentsBody" ),
								FlexAlert.DismisserSet.OK_CANCEL ).showModalWithDontShowAgain();
						// Any dismissal other than OK cancels the export; the "don't show again"
						// choice is stored only when OK was chosen.
						if( result.dismisserId != FlexAlert.DismisserId.OK )
							return;
						else if( result.dontShowAgainChecked )
							DSMASettingPrefs.getInstance().setDsmaSettingForKey( key, true );
					}
				}

				fxgExporter.exportSelection( assetsFolder );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		fxgExporter.dispose();
	}
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public String getCommandName()
	{
		// Fixed rather than derived from the class name, so the id is
		// "com.adobe.thermo.editincs.ExportToFXG".
		final String BASE_PATH_NAME = "com.adobe.thermo.editincs." + "ExportToFXG" ;
		
		return BASE_PATH_NAME;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Singleton support
	 */
	private ExportAsFXGMenuItem()
	{
	}
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public boolean wantsUpdateOnDesignStackChange()
	{
		return true;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public boolean wantsUpdateOnCurrentDocumentChange()
	{
		return true;
	}
}
