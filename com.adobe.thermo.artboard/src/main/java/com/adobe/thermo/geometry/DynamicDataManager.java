/*
 * Puts sample text into the text parts of a skin, taking it from a component instance that uses
 * that skin. While at least one instance is registered as active, a provider is installed on
 * DesignVisitor. For each visited item, the provider finds an active instance whose skinClass is
 * defined by the item's file and returns the attribute and value to show. assignDynamicData
 * instead walks a whole skin model offscreen, pokes the values through the design commander, then
 * waits for the update. The registry is one static set shared by every caller.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexide.designitems.surface.DesignVisitor;
import com.adobe.thermo.artboard.ArtBoardMessages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public class DynamicDataManager
{
	public static void assignDynamicData( IGeometryHelper geometryHelper, IComponentInstance skinInstance )
	{
		// Both preconditions are checked only when assertions are enabled: the commander must be
		// offscreen, and the model's file must be the one that defines the instance's skin class.
		assert geometryHelper.getDesignCommander().myIsOffscreen;

		assert isDefiningFile( geometryHelper.getModel(), skinInstance.getPropertyStringValue( "skinClass" ) ); //$NON-NLS-1$

	    DynamicDataAssigner.assignDynamicData( geometryHelper, skinInstance );
	}


	public static void addActiveInstance( IComponentInstance instance )
	{
		// Adding an instance twice trips the assert, and with assertions off the set ignores the
		// duplicate. The provider is created on the first add and reused after that.
		assert !activeInstances.contains( instance );
		activeInstances.add( instance );
		if ( DesignVisitor.dynamicDataProvider == null )
			DesignVisitor.dynamicDataProvider = new MyDynamicDataProvider();
	}


	public static void removeActiveInstance( IComponentInstance instance )
	{
		assert activeInstances.contains( instance );
		activeInstances.remove( instance );
		// The provider is dropped only when the set becomes empty, so it stays installed while any
		// instance is still active.
		if ( activeInstances.size() == 0 )
			DesignVisitor.dynamicDataProvider = null;
	}


	public static void clearActiveInstances()
	{
		// Callers are expected to have removed every instance already, but the clear and the
		// provider reset still run when assertions are off.
		assert activeInstances.size() == 0;
		activeInstances.clear();
		DesignVisitor.dynamicDataProvider = null;
	}


	/**
	 * Maps a skin part id to a host property: labelDisplay to label, textDisplay to text,
	 * promptDisplay to prompt, always written as the "text" attribute. For example, id
	 * "textDisplay" with an empty host text gives ("text", the TextDummyText message). A null
	 * skinInstance, a missing id or any other id gives a pair of two nulls, never null itself.
	 */
	public static Pair<String, String> getDynamicDataForItem( IMXMLItem item, IComponentInstance skinInstance )
	{
		String attrToAdd = null;
		String valueToAdd = null;

		if ( skinInstance != null )
		{
			IProperty idProp = item.getChildProperty( "id" ); //$NON-NLS-1$
			if( idProp != null )
			{
				String id = idProp.getStringValue();
				if ( id.equals( "labelDisplay" ) ) //$NON-NLS-1$
				{
					attrToAdd = "text"; //$NON-NLS-1$
					valueToAdd = skinInstance.getPropertyStringValue( "label" ); //$NON-NLS-1$
					if ( valueToAdd == null || valueToAdd.equals( "" ) ) //$NON-NLS-1$
						valueToAdd = ArtBoardMessages.getString("DynamicDataManager.LabelDummyText"); //$NON-NLS-1$
				}
				else if ( id.equals( "textDisplay" ) ) //$NON-NLS-1$
				{
					attrToAdd = "text"; //$NON-NLS-1$
					valueToAdd = skinInstance.getPropertyStringValue( "text" ); //$NON-NLS-1$
					if ( valueToAdd == null || valueToAdd.equals( "" ) ) //$NON-NLS-1$
						valueToAdd = ArtBoardMessages.getString("DynamicDataManager.TextDummyText"); //$NON-NLS-1$
				}
				else if ( id.equals( "promptDisplay" ) ) //$NON-NLS-1$
				{
					attrToAdd = "text"; //$NON-NLS-1$
					valueToAdd = skinInstance.getPropertyStringValue( "prompt" ); //$NON-NLS-1$
					if ( valueToAdd == null || valueToAdd.equals( "" ) ) //$NON-NLS-1$
						valueToAdd = ArtBoardMessages.getString("DynamicDataManager.PromptDummyText"); //$NON-NLS-1$
				}
			}
		}

		return new Pair<String, String>( attrToAdd, valueToAdd );
	}


	private static class MyDynamicDataProvider implements DesignVisitor.IDynamicDataProvider
	{
		@Override
		public Pair<String, String> getDynamicData( IMXMLItem item )
		{
			// HashSet order is unspecified, so if several active instances use the same skin
			// class, which one supplies the text is not fixed. Unlike getDynamicDataForItem, this
			// returns null when nothing matches.
			for ( IComponentInstance originalInstance : activeInstances )
			{
				String skinClass = originalInstance.getPropertyStringValue( "skinClass" ); //$NON-NLS-1$
				if ( skinClass == null )
					continue;

				if ( ! isDefiningFile( item.getModel(), skinClass ) )
					continue;

				return getDynamicDataForItem( item, originalInstance );
			}

			return null;
		}
	}


	private static class DynamicDataAssigner implements IDesignModel.IDesignModelVisitor
	{
		public static void assignDynamicData( IGeometryHelper geometryHelper, IComponentInstance skinInstance )
		{
			IDesignItem rootItem = geometryHelper.getModel().getRoot();
			IDesignModel.IDesignModelVisitor visitor = new DynamicDataAssigner ( geometryHelper, skinInstance );
			ModelUtils.visit( rootItem, visitor );

		    // Blocks until the pokes from the visit are processed before returning.
		    geometryHelper.waitForUpdateComplete();
		}


		private DynamicDataAssigner( IGeometryHelper geometryHelper, IComponentInstance skinInstance )
		{
			helper = geometryHelper;
			this.skinInstance = skinInstance;
		}


		@Override
		public void preVisit( IDesignItem item )
		{
			if ( ! (item instanceof IMXMLItem) )
				return;

			IMXMLItem mxmlItem = (IMXMLItem) item;
			Pair<String, String> dynamicData = getDynamicDataForItem( mxmlItem, skinInstance );
			// Only items whose id matched get a poke, and the value is typed as a String.
			if ( dynamicData.getLeft() != null )
			{
				String attrToAdd = dynamicData.getLeft();
				String valueToAdd = dynamicData.getRight();

				if ( attrToAdd != null )
					helper.getDesignCommander().pokeItemProperty( mxmlItem, attrToAdd, valueToAdd, ITypeConstants.String );
			}
		}

		@Override
		public void postVisit( IDesignItem item )
		{
			// Do nothing here
		}

		// ------------

		private IGeometryHelper helper;
		private IComponentInstance skinInstance;

	}


	private static boolean isDefiningFile( IMXMLModel model, String className )
	{
		IFile fileOfModel = model.getTextProvider().getFile();

		IFile fileOfClass = ModelUtils.getDefinitionFile( model.getContext(), className );

		// Yields false when the class's definition file differs from the model's file, including
		// when no definition file is found.
		return fileOfModel.equals( fileOfClass );
	}

	private static Set<IComponentInstance> activeInstances = new HashSet<IComponentInstance>();
}
